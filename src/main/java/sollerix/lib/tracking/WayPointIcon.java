/*
 * Value object pairing a way point icon id with its drawable resource and name. All three are set
 * once in the constructor and only read afterwards.
 */
package sollerix.lib.tracking;

/**
 * One entry of WayPointIcons: the icon id stored with a way point, the drawable that shows it and
 * its display name.
 */
public class WayPointIcon
{
    private int id;
    private int iconResId;
    private String name;

    public WayPointIcon(int id, int iconResId, String name)
    {
        this.id = id;
        this.iconResId = iconResId;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public int getIconResId()
    {
        return iconResId;
    }

    public String getName()
    {
        return name;
    }
}
