package sollerix.lib.exchange.gpx;

public class Metadata
{
    protected Author author;
    protected String name = "";
    protected Copyright copyright;
    protected String description = "";
    protected Link link;
    /**
     * time is kept as a plain string; nothing here parses or checks it.
     */
    protected String time = "";
    protected String keywords = "";
    protected Bounds bounds;
    /**
     * Extensions are kept as one raw string and printed unchanged inside the extensions element.
     */
    protected String extensions = "";

    public Author getAuthor()
    {
        if (this.author == null) this.author = new Author();
        return this.author;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Copyright getCopyright()
    {
        if (this.copyright == null) this.copyright = new Copyright();
        return copyright;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Link getLink()
    {
        if (this.link == null) this.link = new Link();
        return link;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public Bounds getBounds()
    {
        if (this.bounds == null) this.bounds = new Bounds();
        return bounds;
    }

    public void setExtensions(String extensions)
    {
        this.extensions = extensions;
    }
    
    /**
     * Calling toString creates any missing nested object as a side effect of the getters it uses.
     * Values are concatenated raw, and an unset bound prints as the word null because the
     * BigDecimal fields have no default.
     */
    @Override
    public String toString()
    {
        // this.author is used directly further down; it is non-null there only because getAuthor()
        // appears earlier in the same expression, and Java evaluates the concatenation left to
        // right.
        return new String(
            "<metadata>\n" + 
                "   <name>" + this.name + "</name>\n" +
                "   <desc>" + this.description + "</desc>\n" +
                "   <author>\n" + 
                "      <name>" + this.getAuthor().name + "</name>\n" +
                "      <email\n" + 
                "          id='" + this.getAuthor().getEmail().id + "'\n" + 
                "          domain='" + this.getAuthor().getEmail().domain + "'\n" + 
                "      />\n" + 
                "      <link href='" + this.author.getLink().href + "'>\n" + 
                "          <text>" + this.author.getLink().text + "</text>\n" + 
                "          <type>" + this.author.getLink().type + "</type>\n" + 
                "      </link>\n" + 
                "   </author>\n" + 
                "   <copyright author='" + this.getCopyright().author + "'>\n" + 
                "       <year>" + this.getCopyright().year + "</year>\n" + 
                "       <license>" + this.getCopyright().license + "</license>\n" + 
                "   </copyright>\n" +
                "   <link href='" + this.getLink().href + "'>\n" +  
                "       <text>" + this.getLink().text + "</text>\n" +  
                "       <type>" + this.getLink().type + "</type>\n" +  
                "   </link>\n" + 
                "   <time>" + this.time + "</time>\n" + 
                "   <keywords>" + this.keywords + "</keywords>\n" + 
                "   <bounds\n" + 
                "       minlat='" + this.getBounds().minLat + "'\n" +  
                "       minlon='" + this.getBounds().minLon + "'\n" +  
                "       maxlat='" + this.getBounds().maxLat + "'\n" +  
                "       maxlon='" + this.getBounds().maxLon + "'/>\n" +  
                "   <extensions>" + this.extensions + "</extensions>\n" +  
            "</metadata>\n"
        );
    }
}
