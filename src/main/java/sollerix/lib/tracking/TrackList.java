/*
 * Loads tracks from the adventures database into a list. The public constructors query the tracks
 * table and keep only closed tracks, newest first. Each Track is built from its row and loads its
 * points before the database is closed. loadChecked instead reads checked, closed tracks through a
 * database the caller owns and loads no points, and createEmpty skips the database entirely.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.Databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TrackList extends ArrayList<Track>
{
    public TrackList()
    {
        this(false, false);
    }

    /**
     * The int argument only selects this overload, which runs no query, so the list starts empty.
     */
    private TrackList(int n) {} // Empty

    public TrackList(boolean only_visible)
    {
        this(only_visible,  false);
    }

    private TrackList(boolean only_visible, boolean only_favorites)
    {
        Track track;

        SQLiteDatabase db = Databases.adventuresReadable();

        String where_clause = "select * from tracks";

        if (only_visible)
        {
            where_clause += " where "
                      + "visible = 1"
                      + " AND "
                      + "closed = 1";
        }
        else
        {
            where_clause += " where "
                      + "closed = 1";
        }

        // The query always has a where clause by this point, so the favorites filter is appended
        // with "and".
        if (only_favorites)
        {
            where_clause += " and favorite = 1";
        }

        Cursor c = db.rawQuery(where_clause + " order by time desc", null);
        while (c.moveToNext())
        {
            track = new Track(c);
            track.loadPoints(db);
            super.add(track);
        }
        c.close();

        db.close();
    }

    public static TrackList loadFavorites()
    {
        return new TrackList(false, true);
    }

    /**
     * A null database yields an empty list. The caller's database is left open, and the rows are
     * neither ordered nor given their points.
     */
    public static TrackList loadChecked(SQLiteDatabase db)
    {
        TrackList list = new TrackList(0); // Empty

        if (db != null)
        {
            Cursor c = db.rawQuery("select * from tracks where checked = 1 AND closed = 1",
                    null);

            while (c.moveToNext())
            {
                list.add(new Track(c));
            }

            c.close();
        }

        return list;
    }

    public static TrackList createEmpty()
    {
        return new TrackList(0);
    }

    public boolean containsTrack(long trackId)
    {
        for(Track track : this)
        {
            if(track.getId() == trackId)
            {
                return true;
            }
        }

        return false;
    }
}
