/*
 * Reads optional debug switches from debug.txt in the app storage folder into static fields.
 * load() passes each line to parseLine, which splits it at "=" and lowercases both sides, and
 * applySetting matches the known names. Unknown names, lines without "=" and unparsable numbers
 * are ignored, so those settings keep their current values. The fields live for the process, and a
 * later load overwrites only the settings present in the file.
 */
package sollerix.lib;

import sollerix.lib.storage.StoragePaths;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DebugConfig {

	private static boolean debug = false;
	private static boolean fakeGps = false;	
	private static long trackId = 0;
	private static boolean trackReverse;
	private static boolean tileComplete;
	private static int gpsStep = 1000;
	
	public static void load() {

		// A missing file leaves every setting at its default.
		File file = new File(StoragePaths.getAppStoragePath() + File.separator + "debug.txt");
		if (!file.exists()) {
			return;
		}
		
		// An IOException stops reading, but settings applied from earlier lines stay in effect.
		try {
			BufferedReader br;
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				parseLine(line);
			}
			br.close();			
		} catch (IOException ex) {
			
		}
		
	}
	
	@SuppressLint("DefaultLocale")
	private static void parseLine(String line) {
		// The split is at the first "=", so "trackid=12=3" gives the value "12=3". That fails to
		// parse and leaves trackId unchanged.
		int pos = line.indexOf("=");
		if (pos < 0) {
			return;
		}
		String name = line.substring(0, pos).trim().toLowerCase();
		String value = line.substring(pos+1).trim().toLowerCase();
				
		applySetting(name, value);
		
	}
	
	private static void applySetting(String name, String value) {
		if (name.equals("debug")) {
			// The value is lowercased first, so "TRUE" counts as true; any other text sets the
			// flag false.
			debug = value.equals("true");
		}
		if (name.equals("fakegps")) {
			fakeGps = value.equals("true");
		}
		if (name.equals("trackid")) {
			try {
				// The value is parsed as an int and widened to long, so values beyond the int
				// range fail and are ignored.
				trackId = Integer.parseInt(value);
			} catch (Exception ex) {
				
			}
		}
		if (name.equals("trackreverse")) {
			try {
				trackReverse = value.equals("true");
			} catch (Exception ex) {
				
			}
		}
		if (name.equals("gpsstep")) {
			try {
				gpsStep = Integer.parseInt(value);
			} catch (Exception ex) {
				
			}
		}
		if (name.equals("tilecomplete")) {
			try {
				tileComplete = value.equals("true");
			} catch (Exception ex) {
				
			}
		}
		
	}
	
	public static boolean isDebug() {
		return debug;
	}

	public static boolean isFakeGps() {
		// Fake GPS takes effect only when debug is also on, so "fakegps=true" alone returns false.
		return (debug ? fakeGps : false);
	}

	public static long getTrackId() {
		return trackId;
	}

	public static boolean isTrackReverse() {
		return trackReverse;
	}

	public static int getGpsStep() {
		return gpsStep;
	}

	public static boolean isTileComplete() {
		return tileComplete;
	}

}
