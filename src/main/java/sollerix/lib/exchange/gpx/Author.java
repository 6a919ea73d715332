/*
 * Holds a GPX author's name, email and link. The email and link are created empty on their first
 * get, so those getters never return null.
 */
package sollerix.lib.exchange.gpx;

public class Author
{
    protected Email email;
    protected String name = "";
    protected Link link;

    public Email getEmail()
    {
        if (this.email == null) this.email = new Email();
        return this.email;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public Link getLink()
    {
        if (this.link == null) this.link = new Link();
        return this.link;
    }
}
