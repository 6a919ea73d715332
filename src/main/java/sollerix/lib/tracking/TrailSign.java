/*
 * Holds one trail sign's name and asset file, and precomputes from them its brace-wrapped tag, its
 * asset URL and a 30 by 30 img element pointing at that URL.
 */
package sollerix.lib.tracking;

public class TrailSign
{
    private String name;
    private String fileName;

    private String tag;
    private String assetUrl;
    private String imageHtml;

    public TrailSign(String name, String fileName)
    {
        this.name = name;
        this.fileName = fileName;

        tag = "{" + this.name +"}";
        assetUrl = "file:///android_asset/trailsigns/" + this.fileName;
        imageHtml = "<img src=\"" + assetUrl + "\" width=\"30\" height=\"30\"/>";
    }

    public String getTag(){ return tag; }

    public String getName(){ return name; }

    public String getImageHtml(){ return imageHtml; }
}
