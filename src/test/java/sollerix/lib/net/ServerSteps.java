/*
 * Helpers the server tests share: app setup through Host, a URL on which nothing listens, small
 * queries on the adventures database, and a loop that waits for background work. Each query helper
 * opens its own database and closes it before returning.
 */
package sollerix.lib.net;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import sollerix.Host;
import sollerix.lib.database.Databases;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the server tests share: the launcher's setup with the stand-in running, a closed port for
 * "server down", the adventures table's ids, and waiting for background work.
 */
public final class ServerSteps {

	private ServerSteps() {}

	/**
	 * Prepares the app as on install through Host and returns it for tests that need the
	 * Application.
	 */
	public static Application prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepareInstall(app);
		return app;
	}

	/** A local address nobody listens on. */
	public static String closedPort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, so connections to
		// that address are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/** tn_id of every row of the adventures table. */
	public static TreeSet<Long> adventureIds() {
		// A TreeSet keeps the ids sorted and drops any repeats.
		TreeSet<Long> ids = new TreeSet<>();
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor c = db.rawQuery("select tn_id from adventures", null);
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		db.close();
		return ids;
	}

	public static int count(String sql) {
		SQLiteDatabase db = Databases.adventuresWritable();
		Cursor c = db.rawQuery(sql, null);
		// The query must return at least one row, and only the first column of that row is read,
		// so the helper suits count(*) queries.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	public static void clearAdventures() {
		SQLiteDatabase db = Databases.adventuresReadable();
		db.execSQL("delete from adventures");
		db.close();
	}

	/** Runs the main looper until the condition holds, background tasks taking their time. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so posted
		// callbacks run, then sleeps to give background threads time; the test fails if the
		// condition never holds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
