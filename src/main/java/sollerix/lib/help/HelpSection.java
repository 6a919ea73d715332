/*
 * Parses a section's opening HTML into an id and a title, and the body is set separately.
 */
package sollerix.lib.help;

public class HelpSection {
    private String id;
    private String title;
    private String body;

    /**
     * id is the text between the first id=" and the next quote, and title is the text between the
     * first > and the next <. For example, <h2 id="maps">Maps</h2> gives maps and Maps. A missing
     * marker stops parsing and leaves the remaining fields empty.
     */
    public HelpSection(String sectionHtml) {
        id = "";
        title = "";
        body = "";
        int n = sectionHtml.indexOf("id=\"");
        if (n < 0) return;
        String sub = sectionHtml.substring(n + 4);
        n = sub.indexOf("\"");
        if (n < 0) return;
        id = sub.substring(0, n);

        n = sectionHtml.indexOf(">");
        if (n < 0) return;
        sub = sectionHtml.substring(n + 1);
        n = sub.indexOf("<");
        if (n < 0) return;

        title = sub.substring(0, n);
    }

    public String getId() {
        return id;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
