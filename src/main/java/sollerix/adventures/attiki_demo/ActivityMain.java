/*
 * Entry activity whose only override names ActivityMap as the activity the base class moves on to.
 */
package sollerix.adventures.attiki_demo;

import sollerix.lib.activities.ActivityMainBase;
import sollerix.lib.activities.ActivityMap;

public class ActivityMain extends ActivityMainBase {
	@Override
	public Class<?> getNextActivity() {
		return ActivityMap.class;
	}
}
