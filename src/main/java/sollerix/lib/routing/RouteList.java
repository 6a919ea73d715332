/*
 * Loads saved routes from the adventures database, building one Route per row from the cursor and
 * sorting by name. loadFavorites keeps only rows whose favorite column is 1. Each call opens its
 * own readable database and closes it together with the cursor before returning the list.
 */
package sollerix.lib.routing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sollerix.lib.database.Databases;

import java.util.ArrayList;

public class RouteList extends ArrayList<Route> {
    public static RouteList loadAll() {
        RouteList routes = new RouteList();

        SQLiteDatabase db = Databases.adventuresReadable();

        Cursor cursor = db.rawQuery("select * from routes order by name", null);

        while (cursor.moveToNext()) {
            routes.add(new Route(cursor));
        }

        cursor.close();
        db.close();

        return routes;
    }

    public static RouteList loadFavorites() {
        RouteList favorites = new RouteList();

        SQLiteDatabase db = Databases.adventuresReadable();

        Cursor cursor = db.rawQuery("select * from routes where favorite = 1  order by name", null);

        while (cursor.moveToNext()) {
            favorites.add(new Route(cursor));
        }

        cursor.close();
        db.close();

        return favorites;
    }
}
