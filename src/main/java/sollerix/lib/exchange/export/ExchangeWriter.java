/*
 * Serializes adventures, tracks and signposts into one XML document with a fixed header, and
 * reports status and per-item progress to an optional listener. export drives the run: it writes
 * the three categories in order through the write helpers, which format coordinates, times and
 * colours as hash-separated fields. For the DBZ exchange type, the XML goes to a derived path, and
 * it and any sign photos are collected in writtenFiles, zipped to the requested path, and then the
 * XML is deleted. Errors are kept as text for getErrors rather than thrown, and export returns
 * false when a step throws or zipping fails.
 */
package sollerix.lib.exchange.export;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignItem;
import sollerix.lib.signs.SignList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.ZipArchiver;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class ExchangeWriter {
    /**
     * Callbacks for export: onStatusChanged gets a string resource id per phase, onProgress runs
     * current from 1 to max within each category, and onFinished is called from notifyFailure when
     * a step throws.
     */
    public interface ProgressListener{
        void onProgress(int max, int current);
        void onStatusChanged(int resId);
        void onFinished();
    }

    /**
     * Accumulates newline-terminated messages across calls, so a second export on the same
     * instance appends to earlier errors.
     */
    private String errors = "";
    /**
     * Created only for DBZ exports; while it is null, registerFile ignores files.
     */
    private ArrayList<String> writtenFiles;
    private Shared.ExchangeFile exchangeFile;
    private CoordinateConverter projector;
    private ProgressListener listener;
    /**
     * Shared by formatDate and formatTime, so every formatted time uses the default time zone of
     * Calendar.getInstance.
     */
    private Calendar calendar;


    public ExchangeWriter(Shared.ExchangeFile eFile) {
        this.exchangeFile = eFile;
        projector = new CoordinateConverter();
        calendar = Calendar.getInstance();
    }

    /**
     * Truncates value times ten to an int and left-pads it to at least three digits, e.g. 1.25
     * gives 12, then "012"; 34.5 gives "345".
     */
    private String formatTenths(double value){
        String s = Integer.toString((int)(value * 10));
        while(s.length() < 3) s = "0" + s;
        return s;
    }

    /**
     * Packs the colour with blue in the high byte and red in the low byte, so pure red gives 255
     * and pure blue gives 255*65536 = 16711680.
     */
    private String colorToBgrString(int iColor){
        int b = Color.blue(iColor);
        int g = Color.green(iColor);
        int r = Color.red(iColor);
        return Integer.toString((b * 65536) + (g * 256) + r);
    }

    /**
     * Adds one leading zero only to single-digit values, so a four-digit year passes through
     * unchanged.
     */
    private String twoDigits(int input){
        String res = Integer.toString(input);
        if(res.length() < 2) res = "0" + res;
        return  res;
    }

    /**
     * Produces dd/MM/yyyy, adding one to the month because Calendar months start at zero; a zero
     * timestamp yields an empty string, so DATE is written empty.
     */
    private String formatDate(long input){
        if(input == 0) return "";
        calendar.setTime(new Date(input));
        String res = "";
        res += twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/";
        res += twoDigits(calendar.get(Calendar.MONTH) + 1) + "/";
        res += twoDigits(calendar.get(Calendar.YEAR));
        return res;
    }

    /**
     * Produces HHmmss on a 24-hour clock, e.g. 9:05:03 gives "090503"; zero maps to "000000"
     * without consulting the calendar.
     */
    private String formatTime(long milliseconds){
        if(milliseconds == 0) return "000000";
        calendar.setTimeInMillis(milliseconds);
        String res = "";
        res += twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
        res += twoDigits(calendar.get(Calendar.MINUTE));
        res += twoDigits(calendar.get(Calendar.SECOND));
        return res;
    }

    /**
     * Projects the WGS84 position to grid x and y when a converter is set; altitude is always
     * followed by two fixed "0" fields where track points carry PDOP and time.
     */
    private String formatVertex(AdventurePoint adventureVertex){
        Formatter formatter = new Formatter();
        double longitude = adventureVertex.getLongitude();
        double latitude = adventureVertex.getLatitude();
        if(projector !=null){
            CoordinateConverter.Cartesian cartesian = projector.wgs84ToGrid(latitude, longitude);
            double y = cartesian.y;
            double x = cartesian.x;
            // Locale.ENGLISH forces a dot as decimal separator whatever the device locale, which
            // keeps the "#" and "," separators unambiguous.
            formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#0#0", x, y, adventureVertex.getAltitude());
        }else{
            formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#0#0", longitude, latitude, adventureVertex.getAltitude());
        }

        String res = formatter.toString();
        formatter.close();
        return res;
    }

    /**
     * Same field layout as formatVertex, but the last two fields hold PDOP in tenths and the
     * HHmmss time, e.g. "…#12.3#015#143000".
     */
    private String formatTrackPoint(TrackPoint trackVertex){
        Formatter formatter = new Formatter();
        double longitude = trackVertex.getLongitude();
        double latitude = trackVertex.getLatitude();
        double altitude = trackVertex.getAltitude();
        String pdop = formatTenths(trackVertex.getPdop());
        String time = formatTime(trackVertex.getTime());
        if(projector !=null){
            CoordinateConverter.Cartesian cartesian = projector.wgs84ToGrid(latitude, longitude);
            double y = cartesian.y;
            double x = cartesian.x;
            formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#%s#%s", x, y, altitude, pdop, time);
        }else{
            formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s", longitude, latitude, altitude, pdop, time);
        }

        String res = formatter.toString();
        formatter.close();
        return res;
    }

    /**
     * Ignores null or empty text and terminates each message with a newline so getErrors reads as
     * one message per line.
     */
    private void appendError(String data){
        if(!TextUtils.isEmpty(data)){
            String str = data;
            if(str.length() > 0) str += "\n";
            errors += str;
        }
    }

    private void notifyStatus(int resId){
        if(listener != null) listener.onStatusChanged(resId);
    }

    private void notifyProgress(int max, int current){
        if(listener != null) listener.onProgress(max, current);
    }

    /**
     * Records a path only during a DBZ export and only if the file exists on disk; the linear
     * duplicate check means a photo shared by several signs is zipped once.
     */
    private void registerFile(File file){
        if((writtenFiles !=null) && (file.exists())){
            String sPath = file.getAbsolutePath();
            boolean bFound = false;
            for (String existingItem : writtenFiles) {
                if (existingItem.equals(sPath)) {
                    bFound = true;
                    break;
                }
            }
            if(!bFound) writtenFiles.add(sPath);
        }
    }

    /**
     * A null value becomes an empty element, and surrounding whitespace is trimmed so it never
     * leaks into the field text.
     */
    private void writeElement(XmlSerializer serializer, String tag, String contents) throws IOException {
        String text = (contents == null) ? "" : contents.trim();
        serializer.startTag(null, tag);
        serializer.text(text);
        serializer.endTag(null, tag);
    }

    /**
     * Emits name and id elements, then all vertices as a single text node inside VERTICES.
     */
    private void writeAdventure(Adventure adventure, XmlSerializer serializer) throws  IOException{
        serializer.startTag(null, "ADVENTURE");
        writeElement(serializer, "NAME", adventure.getLocalizedName(true));
        writeElement(serializer, "ADVENTURE_ID", Long.toString(adventure.getTnId()));
        serializer.startTag(null, "VERTICES");
        // Each vertex sits on its own line with three tabs, lines are comma-separated, and the
        // last is followed by CRLF and two tabs so the end tag lines up; with no points the text
        // is just CRLF and three tabs.
        StringBuilder content = new StringBuilder();
        content.append("\r\n\t\t\t");
        int current = 0;
        int total = adventure.getPoints().size();
        for(AdventurePoint item : adventure.getPoints()){
            content.append(formatVertex(item));
            current ++;
            if(current < total){
                content.append(",\r\n");
                content.append("\t\t\t");
            }else {
                content.append("\r\n\t\t");
            }
        }
        serializer.text(content.toString());
        serializer.endTag(null, "VERTICES");
        serializer.endTag(null, "ADVENTURE");
    }

    /**
     * Writes a POLYLINE that is always marked visible, with the track colour and width in SYMBOL
     * and its start date in DATE.
     */
    private void writeTrack(Track track, XmlSerializer serializer) throws  IOException{
        serializer.startTag(null, "POLYLINE");
        writeElement(serializer, "NAME", track.getName());
        writeElement(serializer, "TRACK_ID", Long.toString(track.getId()));
        writeElement(serializer, "VISIBLE", "1");
        // Only the fifth field (colour as a BGR integer) and seventh (width) vary; the other ten
        // fields are fixed.
        String symbol = String.format("0#0#0#255#%s#0#%s#255#0#0#0#255", colorToBgrString(track.getColor()), track.getWidth());
        writeElement(serializer, "SYMBOL", symbol);
        writeElement(serializer, "DATE", formatDate(track.getTime()));
        serializer.startTag(null, "VERTICES");
        StringBuilder content = new StringBuilder();
        content.append("\r\n\t\t\t");
        int current = 0;
        int total = track.getPoints().size();
        for(TrackPoint item : track.getPoints()){
            content.append(formatTrackPoint(item));
            current ++;
            if(current < total){
                content.append(",\r\n");
                content.append("\t\t\t");
            }else {
                content.append("\r\n\t\t");
            }
        }
        serializer.text(content.toString());
        serializer.endTag(null, "VERTICES");
        serializer.endTag(null, "POLYLINE");
    }

    /**
     * Writes the post position, names, links to adventure and track ids, then one SIDE_ element
     * per child sign holding its SIGN items.
     */
    private void writeSign(Sign sign, XmlSerializer serializer) throws  IOException{
        serializer.startTag(null, "SIGNPOST");
        writeElement(serializer, "POS", formatVertex(new AdventurePoint(sign.getPosition())));
        writeElement(serializer, "NAME", sign.getNameNat());
        writeElement(serializer, "NAME_EN", sign.getNameEn());
        writeElement(serializer, "COMMENT", sign.getComment());
        writeElement(serializer, "HEIGHT", Integer.toString(sign.getHeight()));
        // Only the file name goes into the XML; the full path is registered so the photo travels
        // inside the DBZ archive.
        String photoPath = sign.getPhoto();
        String photoName = "";
        if((photoPath != null) && (photoPath.length() > 0)){
            File file = new File(photoPath);
            photoName = file.getName();
            registerFile(file);
        }
        writeElement(serializer, "PHOTO", photoName);
        writeElement(serializer, "PROJECTED", sign.isProjected() ? "1" : "0");
        writeElement(serializer, "ADVENTURE_ID", Long.toString(sign.getAdvId()));
        writeElement(serializer, "TRACK_ID", Long.toString(sign.getTrackId()));

        for(Sign side : sign.getChildren()){
            // Dec_90, Dec_180 and Dec_270 map to B, C and D; any other direction becomes side A.
            String sideName = "A";
            if(side.getDirection() == Sign.Direction.Dec_90) sideName = "B";
            else if(side.getDirection() == Sign.Direction.Dec_180) sideName = "C";
            else if(side.getDirection() == Sign.Direction.Dec_270) sideName = "D";
            serializer.startTag(null, "SIDE_" + sideName);
            serializer.startTag(null, "SIGNS");
            for(SignItem item : side.getItems()){
                serializer.startTag(null, "SIGN");
                writeElement(serializer, "ARROW", Integer.toString(item.getDirection().getAngle()));
                writeElement(serializer, "NAME", item.getNameNat());
                writeElement(serializer, "NAME_EN", item.getNameEn());
                writeElement(serializer, "COMMENT", item.getComment());
                writeElement(serializer, "ICON", Integer.toString(item.getIcon()));
                writeElement(serializer, "PATHS", item.getPaths());
                writeElement(serializer, "SORT", Integer.toString(item.getSortPos()));
                serializer.endTag(null, "SIGN");
            }
            serializer.endTag(null, "SIGNS");
            serializer.endTag(null, "SIDE_" + sideName);
        }

        serializer.endTag(null, "SIGNPOST");
    }

    /**
     * Zips every registered path into sPath; on failure the archiver log is appended to errors and
     * false is returned.
     */
    private boolean validateFile(String sPath){
        boolean bResult = true;
        ZipArchiver archiver = new ZipArchiver();
        if(!(bResult = archiver.zipFiles(writtenFiles, sPath))){
            appendError(archiver.getLog());
        }
        return bResult;
    }

    /**
     * Invoked only from the catch blocks in export.
     */
    private void notifyFailure(){
        if(listener != null) listener.onFinished();
    }

    public String getErrors(){ return errors; }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true unless writing throws or the archive step fails; a throw anywhere stops the
     * remaining categories.
     */
    public boolean export (File requestedFile, AdventureList adventures, TrackList tracks, SignList signs){
        boolean bSuccess = true;
        notifyStatus(R.string.label_exporting);

        File destFile;
        String sDestPath = requestedFile.getAbsolutePath();
        // For DBZ the XML is written to the requested path with the DBK extension appended, and
        // the requested path itself receives the zip.
        boolean bNeedZip = exchangeFile == Shared.ExchangeFile.DBZ;
        if(bNeedZip){
            destFile = new File(Shared.ExchangeFile.DBK.appendExtension(sDestPath));
            writtenFiles = new ArrayList<>();
        }else{
            destFile = requestedFile;
        }

        // Clears an old file first; otherwise creates missing parent directories so the output
        // stream can open.
        if(destFile.exists()){
            destFile.delete();
        }else{
            destFile.getParentFile().mkdirs();
        }
        FileOutputStream fs = null;
        try{
            fs = new FileOutputStream(destFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fs, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "tml");
            serializer.attribute(null, "xmlns", "http://toponavigator.com/tml/1.0");
            serializer.startTag(null, "Document");
            // TML header
            writeElement(serializer, "type", "SIGNPOST");
            writeElement(serializer, "name", destFile.getName());
            writeElement(serializer, "description", "Toponavigator7 SIGNPOST file");
            writeElement(serializer, "spatialref", "EPSG:2100");
            writeElement(serializer, "linearunits", "Meters");
            writeElement(serializer, "coordinates", "ABS");
            writeElement(serializer, "multiplier", "10");

            // adventures
            notifyStatus(R.string.label_exporting_adventures);
            // Each category restarts its count, so progress reaches total once per category, not
            // once overall.
            int total = adventures.size();
            int current = 0;
            for (Adventure item : adventures){
                writeAdventure(item, serializer);
                notifyProgress(total, ++current);
            }
            // tracks
            notifyStatus(R.string.label_exporting_tracks);
            total = tracks.size();
            current = 0;

            for (Track item : tracks){
                writeTrack(item, serializer);
                notifyProgress(total, ++current);
            }
            // signs
            notifyStatus(R.string.label_exporting_signs);
            total = signs.size();
            current = 0;

            for (Sign item : signs){
                writeSign(item, serializer);
                notifyProgress(total, ++current);
            }

            serializer.endTag(null, "Document");
            serializer.endTag(null, "tml");
            serializer.flush();
            serializer.endDocument();
            // Closing before zipping ensures the archiver reads the complete XML; the close in
            // finally then has no further effect here.
            fs.close();

            if (bNeedZip){
                notifyStatus(R.string.label_exporting_save);
                // Registered last, after any sign photos added during writeSign.
                registerFile(destFile);
                bSuccess = validateFile(sDestPath);
                // a failure while removing the temporary file keeps the archive result
                try{
                    if (destFile.exists()) destFile.delete();
                }catch (Exception e){
                    appendError("Error while saving file\n" + e.getMessage());
                    notifyFailure();
                }
            }

        }catch (Exception e){
            bSuccess = false;
            appendError("Error while saving file\n" + e.getMessage());
            notifyFailure();
        }finally{
            // Guarantees the stream is released when serialization throws before the explicit
            // close.
            if(fs != null) try{ fs.close(); }catch (IOException ignored){}
        }

        return bSuccess;
    }
}
