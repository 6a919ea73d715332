package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List adapter for import data dialog.
 */
public class ImportFileAdapter extends BaseAdapter {

    //
    // Inner classes

    public enum ImportType {
        /**
         * Codes must equal declaration positions, because ImportFileDialog lists values() in order
         * in its spinner and passes the selected position to fromCode.
         */
        KML(0, R.string.label_import_file_type_kml, ".kml", "KML"),
        GPX(1, R.string.label_import_file_type_gpx, ".gpx", "GPX");

        //
        // Members

        private int code;
        private int titleRes;
        private String extension;
        private String label;

        //
        // Constructor

        ImportType(int code, int titleRes, String extension, String label) {
            this.code = code;
            this.titleRes = titleRes;
            this.extension = extension;
            this.label = label;
        }

        //
        // Statics

        public static ImportType fromCode(int code) {
            for (ImportType item : ImportType.values()) {
                if (item.code == code)
                    return item;
            }

            // Any code without a match falls back to KML, so callers never get null.
            return KML;
        }

        //
        // Setters & getters

        public int getTitleRes() {
            return titleRes;
        }

        public String getExtension() {
            return extension;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * View holder.
     */
    private class ViewHolder {
        TextView label;
        /**
         * Position the view was first inflated for; getView reuses a recycled view only when this
         * matches.
         */
        long position;
    }

    //
    // Members

    private LayoutInflater inflater;

    private ArrayList<File> files;
    private String informDirsHeader;
    private String noFilesText;
    private String scanLog = "";

    //
    // Constructor

    public ImportFileAdapter(Context context) {
        // Prepare inflater
        inflater = LayoutInflater.from(context);
        // Other resources
        informDirsHeader = context.getString(R.string.action_import_inform_dirs);
        noFilesText = context.getString(R.string.action_import_no_files);
        // Prepare storage
        files = new ArrayList<>();
    }

    //

    private void scanDirectory(File dir, String mask, boolean descend) {
        // Append path
        scanLog += "\n" + dir.getAbsolutePath();
        // Process directory
        if (dir.exists() && dir.isDirectory()) {
            Locale l = Locale.getDefault();
            File[] children = dir.listFiles();
            // Unreadable directories yield no listing
            if (children == null)
                return;
            // Subdirectories are scanned too, at every depth, and their matching files join the
            // same flat list.
            for (File f : children) {
                if (f.isDirectory()) {
                    scanDirectory(f, mask, false);
                } else {
                    // Check file name
                    String name = f.getName();
                    // Only the last dot counts. "trip.backup.KML" yields ".kml" after lowercasing
                    // and matches mask ".kml". Names without a dot are skipped, and a bare
                    // trailing dot yields "." which never matches.
                    int extDot = name.lastIndexOf(".");
                    if (extDot >= 0) {
                        // Extract extension and convert to lowercase
                        String ext = name.substring(extDot).toLowerCase(l);
                        // Check extension
                        if (mask.endsWith(ext))
                            files.add(f);
                    }
                }
            }
        }
    }

    //
    // Getters & setters

    public String getScanLog() {
        return scanLog;
    }

    //
    // Interface

    /**
     * Reload the list of files.
     *
     * @param selectedType Import file type.
     */
    public void reload(ImportType selectedType) {
        // Clear scan log
        scanLog = "";

        // Clear files
        files.clear();
        // Get extension mask
        String ext = selectedType.getExtension();

        // Scan the application directory first
        File appDir = new File(StoragePaths.getAppRootPath() + File.separator + selectedType.getLabel());
        // The application directory is the app root plus the type label, so GPX files are looked
        // up in a subdirectory named GPX.
        scanDirectory(appDir, ext, true);
        // Scan the downloads directory
        File downloadsDir = new File(StoragePaths.getDownloadsPath());
        // Every scanned path is logged even when it is missing, so after both scans the log is
        // never empty and the header is always prepended.
        scanDirectory(downloadsDir, ext, true);

        // Display non-empty path log below
        if (scanLog.length() > 0)
            scanLog = informDirsHeader + scanLog;

        // Display no files text if no files are present
        if (files.size() == 0)
            files.add(null);
        else {
            // Sort the list otherwise
            FileUtils.sortFiles(files, false);
        }

        // Notify changes
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Never zero after reload. An empty scan leaves one null entry so the list shows the
        // no-files row, and getItem then returns null, which callers must check.
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Extract user otject
        File file = files.get(position);

        // Try reusing the view
        ViewHolder h = null;
        if (convertView != null) {
            h = (ViewHolder) convertView.getTag();
            // A recycled view from another position is discarded and a fresh one inflated, so the
            // holder always belongs to this row.
            if (h.position != position)
                convertView = null;
        }

        // Create view if needed
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_simple, null);
            // Create view holder
            h = new ViewHolder();
            h.position = position;
            h.label = (TextView) convertView.findViewById(R.id.txtValue);
            // Tag the view
            convertView.setTag(h);
        }

        // A null entry stands for an empty list
        if (file == null) {
            // Display no files message
            h.label.setText(noFilesText);
        } else {
            // Display file name
            h.label.setText(file.getName());
        }

        // Finish
        return convertView;
    }
}
