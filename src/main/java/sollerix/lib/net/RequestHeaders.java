/*
 * Wraps a HeaderList that callers fill through getHeaders; WebClient sends every entry.
 */
package sollerix.lib.net;

public class RequestHeaders {
    private HeaderList headers = new HeaderList();

    public HeaderList getHeaders() { return this.headers; }
}
