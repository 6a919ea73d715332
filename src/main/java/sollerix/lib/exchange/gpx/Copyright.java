package sollerix.lib.exchange.gpx;

public class Copyright
{
    /**
     * Empty defaults make Metadata.toString print empty text instead of "null".
     */
    protected String year = "";
    protected String license = "";
    protected String author = "";

    public void setYear(String year)
    {
        this.year = year;
    }

    public void setLicense(String license)
    {
        this.license = license;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }
}
