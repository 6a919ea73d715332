/*
 * Holds a GPX email split into id and domain, both empty until set.
 */
package sollerix.lib.exchange.gpx;

public class Email
{
    protected String id = "";
    protected String domain = "";

    public void setId(String id)
    {
        this.id = id;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }
}
