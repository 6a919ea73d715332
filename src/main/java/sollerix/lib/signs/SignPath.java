/*
 * Holds one selectable row of sign_paths: its id, number, optional suffix and a checked flag.
 */
package sollerix.lib.signs;

public class SignPath {
    private long id;
    private int number;
    private String sub;
    private boolean checked = false;

    public SignPath(long id, int number, String sub) {
        this.id = id;
        this.number = number;
        this.sub = sub;
    }

    public long getId() {
        return this.id;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean chk) {
        this.checked = chk;
    }

    /**
     * Number and suffix joined and trimmed; for example 12 and "b" give "12b".
     */
    public String getPath() {
        return (number + sub).trim();
    }

    public void toggle() {
        this.checked = !this.checked;
    }
}
