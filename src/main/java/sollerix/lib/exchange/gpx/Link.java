/*
 * Holds a GPX link's text, type and href. Each starts empty, so printing an unset link gives blank
 * values.
 */
package sollerix.lib.exchange.gpx;

public class Link
{
    protected String text = "";
    protected String type = "";
    protected String href = "";

    public void setText(String test)
    {
        this.text = test;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setHref(String href)
    {
        this.href = href;
    }
}
