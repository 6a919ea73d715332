/*
 * Name-value pair for one HTTP header, set in the constructor and only read afterward.
 */
package sollerix.lib.net;

public class HttpHeader {
    private String name;
    private String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return this.name; }
    public String getValue() { return this.value; }
}
