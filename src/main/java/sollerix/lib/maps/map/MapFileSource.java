package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.map.source.MapSource;
import sollerix.lib.maps.map.source.MapTileList;
import sollerix.lib.settings.Preferences;

import android.content.Context;

import java.io.File;

/**
 * Map source that offers the vector map files found in the vector map directory.
 */
public class MapFileSource extends MapSource
{
    /**
     * Read once when the class is initialised; later changes to the preference do not reach this
     * field.
     */
    static String mapDir = Preferences.getVectorMapPath();
    private String label;

    public MapFileSource(Context context)
    {
        this.label = context.getString(R.string.label_vector);
    }

    /**
     * find corresponding adc file
     *
     * @param mapFile path of a .map file
     * @return the .adc file next to it, or null if there is none
     */
    public static File findAdcFile(final String mapFile)
    {
        if (mapFile != null && mapFile.endsWith(".map"))
        {
            // Only the trailing ".map" is replaced, so "/maps/a.map" becomes "/maps/a.adc"; the
            // result is null when that file does not exist.
            File file = new File(mapFile.substring(0, mapFile.length() - ".map".length()) + ".adc");
            if (file.exists())
            {
                return file;
            }
        }
        return null;
    }

    private void addFile(MapTileList list, File child)
    {
        // Missing entries and subdirectories are ignored, so the scan does not recurse.
        if (!child.exists() || child.isDirectory())
        {
            return;
        }
        // only .map files are loaded here; .adm and .adc files are skipped
        if (child.getName().endsWith(".map"))
        {
            loadMapFile(list, child);
        }
        else if (child.getName().endsWith(".adm"))
        {
        }
        else if (child.getName().endsWith(".adc"))
        {
        }
    }

    private void loadMapFile(MapTileList layers, File child)
    {
        org.oscim.tiling.source.mapfile.MapFileTileSource mapDatabase = new org.oscim.tiling.source.mapfile.MapFileTileSource();
        mapDatabase.setMapFile(child.getAbsolutePath());
        // A layer is added only when this check on the opened file succeeds; otherwise the file is
        // skipped.
        if(mapDatabase.open().isSuccess())
        {
            layers.add(new MapsForgeFileSource(AppBase.getAppContext(), child.getName(), child.getAbsolutePath(), mapDatabase.getZoomLevelMin(), mapDatabase.getZoomLevelMax()));
        }
        mapDatabase.close();
    }

    public static String getMapDir()
    {
        return mapDir;
    }

    @Override
    public String getName()
    {
        return label;
    }

    /**
     * Collects the vector map files in the map directory,
     * creating the directory if it is missing.
     *
     * @return list of map file sources
     */
    @Override
    protected MapTileList loadSources()
    {
        MapTileList list = new MapTileList();
        final File mapdir = new File(mapDir);
        // Continues when the path is missing or is a directory; a plain file at this path gives an
        // empty list.
        if (!mapdir.exists() || mapdir.isDirectory())
        {
            if (!mapdir.exists())
            {
                mapdir.mkdirs();
                mapdir.mkdir();
            }
            if (!mapdir.exists())
            {
                // The directory could not be created, so there is nothing to list.
                return list;
            }
            File files[] = mapdir.listFiles();
            for (File child : files != null ? files : new File[0])
            {
                addFile(list, child);
            }
        }
        return list;
    }
}
