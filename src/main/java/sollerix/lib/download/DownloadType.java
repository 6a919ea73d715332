/*
 * Mutable record for one download; every field is public and set directly. The constructor fills
 * all fields except url, which stays null until assigned.
 */
package sollerix.lib.download;

/**
 * Describes one file download: what is loaded, the dialog title, where the file is written and
 * the URL it comes from.
 */
public class DownloadType {

    public enum Type {
        Adventures,
        Adventure
    }

    public Type type;
    public String title;
    public String filePath;
    public long adventureId;
    public String lang;
    public String url;

    public DownloadType(Type type, String title, String filePath, long adventureId, String lang) {
        this.type = type;
        this.title = title;
        this.filePath = filePath;
        this.adventureId = adventureId;
        this.lang = lang;
    }
}
