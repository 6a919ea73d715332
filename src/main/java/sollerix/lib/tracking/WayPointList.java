/*
 * Loads waypoints from the adventures database into a list and can order them by their last
 * computed distance. The public constructors select from the wpoints table with optional visible
 * and favorite filters, build a WayPoint from each row and close the database. loadChecked reads
 * checked waypoints through a database the caller keeps open, and createEmpty runs no query.
 * sortByDistance orders by distance only after updateBearingDistance has been called on the
 * waypoints; otherwise every distance is 0 and the order is by name.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WayPointList extends ArrayList<WayPoint>
{
    public WayPointList()
    {
        this(false, false);
    }

    /**
     * The int argument only selects this overload, which runs no query.
     */
    private WayPointList(int n) {} // Empty

    public WayPointList(boolean onlyVisible)
    {
        this(onlyVisible,  false);
    }

    private WayPointList(boolean onlyVisible, boolean onlyFavorites)
    {
        WayPoint waypoint;
        // Tells the favorites filter whether to join with "and" or to start the where clause; e.g.
        // favorites alone give "select * from wpoints where favorite = 1".
        boolean hasWhere = false;

        SQLiteDatabase db = Databases.adventuresReadable();

        String waypointsWhereClause = "select * from wpoints";

        if (onlyVisible)
        {
            waypointsWhereClause += " where visible = 1";
            hasWhere = true;
        }

        if (onlyFavorites)
        {
            waypointsWhereClause += (hasWhere) ? " and " : " where ";
            waypointsWhereClause += "favorite = 1";
        }

        Cursor c = db.rawQuery(waypointsWhereClause, null);
        while (c.moveToNext())
        {
            waypoint = new WayPoint(c);
            super.add(waypoint);
        }
        c.close();

        db.close();
    }

    public static WayPointList loadFavorites()
    {
        return new WayPointList(false, true);
    }

    public static WayPointList loadChecked(SQLiteDatabase db)
    {
        WayPointList list = new WayPointList(0); // Empty

        // A null database yields an empty list.
        if (db != null)
        {
            Cursor c = db.rawQuery("select * from wpoints where checked = 1",
                    null);

            while (c.moveToNext())
            {
                list.add(new WayPoint(c));
            }

            c.close();
        }

        return list;
    }

    public static WayPointList createEmpty()
    {
        return new WayPointList(0);
    }

    public void sortByDistance()
    {
        Collections.sort(this, new WayPointComparator());
    }

    private static class WayPointComparator implements Comparator
    {
        // The waypoints are sorted by distance asc (except if a distance = 0)
        // Waypoints with distance = 0 come last, sorted by name

        public int compareWayPoints(WayPoint o1, WayPoint o2)
        {
            // A zero distance is treated as unknown. Unknown distances sort after known ones; two
            // unknown distances are compared by name only, ignoring case.
            if (o1.getDistance() == 0 && o2.getDistance() == 0)
            {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            if (o1.getDistance() == 0)
            {
                return 1;
            }
            if (o2.getDistance() == 0)
            {
                return -1;
            }

            // When both distances are known the order is ascending, e.g. 45 before 120, and equal
            // distances tie.
            return (o1.getDistance() < o2.getDistance()) ? -1 : (o1.getDistance() > o2.getDistance()) ? 1 : 0;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareWayPoints((WayPoint)o1, (WayPoint)o2);
        }
    }
}
