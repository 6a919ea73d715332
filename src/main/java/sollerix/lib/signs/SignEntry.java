/*
 * Holds one entry of the grouped signs summary: an id, a display name, a group type, visible and
 * selected flags, and how many sign rows it stands for.
 */
package sollerix.lib.signs;

public class SignEntry {

    private long id;
    private String name;
    private SignContainer.ContainerType type = SignContainer.ContainerType.Alone;
    private boolean visible, selected;
    private int count;

    {
        name = "";
        visible = true;
        selected = false;
        count = 1;
    }

    public SignContainer.ContainerType getType() { return this.type; }

    public void setId(long advId) {
        this.id = advId;
    }

    public void setType(SignContainer.ContainerType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getId() { return this.id; }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return this.name;
    }

    public boolean isVisible() { return this.visible; }

    public boolean isSelected() { return this.selected; }

    public void increment() { this.count++; }

    public int getCount() { return this.count; }
}
