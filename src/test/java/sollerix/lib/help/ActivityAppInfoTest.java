/*
 * Drives the help and app-info screens under Robolectric, with AsyncTasks run inline. One test
 * goes through a first run: once setup has downloaded the info file and the manual, it checks the
 * info pages and then the help pages opened from the map's drawer, both by their pager titles. The
 * other tests write an info file in the app's encoded form, open the start-info and what's-new
 * screens and read what their WebViews load, and call HelpLoader's page builders directly.
 */
package sollerix.lib.help;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import sollerix.adventures.attiki_demo.ActivityMain;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.net.ServerSteps;
import sollerix.lib.settings.Preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help from the map's drawer: the app-info pages read from the info file, the help pages built
 * from the assets, and what's new.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAppInfoTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		// map_path is pointed at the app's files directory, with a trailing slash, before AppBase
		// initialises.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();
		// AsyncTasks then run at once on the calling thread, so background loading ends before the
		// next statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The info file as the app reads it: four key bytes, then the text xor-ed with them. */
	private static void writeInfoFile(File file, String html) throws Exception {
		byte[] key = { 7, 21, 42, 99 };
		byte[] text = html.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[text.length + 4];
		System.arraycopy(key, 0, data, 0, 4);
		// Each text byte is xor-ed with the key byte at its index modulo 4, so text byte 5 uses
		// key[1].
		for (int i = 0; i < text.length; i++)
			data[i + 4] = (byte) (text[i] ^ key[i % 4]);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private static String[] titles(Intent intent) {
		ActivityAppInfo info = Robolectric.buildActivity(ActivityAppInfo.class, intent).setup().get();
		// Idling the main looper for a second also runs posts delayed by up to that long, so the
		// pager's adapter is set before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		return ((HelpPagerAdapter) ((ViewPager) info.findViewById(R.id.pager)).getAdapter()).getTitles();
	}

	/**
	 * The first run's download brings the info file and the user manual from the server; the start
	 * screen's app info shows the first, the map drawer's Help the second, with their page titles.
	 * Setup is then done: the launcher opens the map.
	 */
	@Test
	public void firstRunDownloadGivesTheInfoAndHelpPages() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
		sollerix.Host.allowOverlays();
		Intent next = shadowOf(Robolectric.buildActivity(ActivityMain.class).setup().get()).getNextStartedActivity();
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The launcher sends a first run to the start screen, and app info has its file only once
		// that screen's setup is done.
		ServerSteps.waitFor(() -> Preferences.getInstance().isSetupDone());

		start.onMenuItemClick(R.id.action_app_info);
		assertArrayEquals(new String[] { "Kaisariani to Hymettus ridge", "Parnitha loop by Bafi refuge", "Penteli monastery to Pyrgari" },
				titles(shadowOf(start).getNextStartedActivity()));

		// With setup done, the launcher now starts the map instead of the start screen.
		next = shadowOf(Robolectric.buildActivity(ActivityMain.class).setup().get()).getNextStartedActivity();
		assertEquals(ActivityMap.class.getName(), next.getComponent().getClassName());
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, next).setup().get();
		ListView menu = (ListView) map.findViewById(R.id.list_slidermenu);
		// The drawer entry is found by its item id 9, not by its position.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == 9)
				shadowOf(menu).performItemClick(i);
		Intent help = shadowOf(map).getNextStartedActivity();
		// Other activities may have been started from the map first; they are skipped until the
		// ActivityAppInfo intent comes up.
		while (!help.getComponent().getClassName().equals(ActivityAppInfo.class.getName()))
			help = shadowOf(map).getNextStartedActivity();
		assertArrayEquals(new String[] { "Map", "Adventures", "Routes" }, titles(help));
	}

	@Test
	public void startInfoAndWhatsNewShowTheirPages() throws Exception {
		writeInfoFile(ActivityAppInfo.findInfoFile(app, false),
				"<div class=\"divHeader\" id=\"cover\">Attiki</div><p>Walks around Athens</p>");
		sollerix.lib.activities.ActivityStartInfo start = Robolectric.buildActivity(sollerix.lib.activities.ActivityStartInfo.class)
				.setup().get();
		ShadowLooper.idleMainLooper();
		android.webkit.WebView page = (android.webkit.WebView) start.findViewById(R.id.webViewHelp);
		// Only the paragraph reaches the WebView; the divHeader cover block is left out of the
		// loaded data.
		assertEquals("<p>Walks around Athens</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

		// a Greek device gets the English list when no Greek one ships
		Locale.setDefault(new Locale("el"));
		ActivityWhatsNew news = Robolectric.buildActivity(ActivityWhatsNew.class).setup().get();
		String html = shadowOf((android.webkit.WebView) news.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
		// Both the English list items and the app's version name must appear in the page shown.
		assertTrue(html, html.contains("<li>Offline maps of the visible area</li><li>Trail signs with export</li>"));
		assertTrue(html, html.contains(AppBase.getAppInfo().getVersionName()));
	}

	@Test
	public void helpPagesFallBackToEnglishAndWrapTheBody() {
		// With a Greek default locale, the legend_roads page is still found in English and wrapped
		// between an <html> start and a </body></html> end.
		Locale.setDefault(new Locale("el"));
		String page = HelpLoader.buildHelpPage(app, "legend_roads");
		assertTrue(page, page.contains("<h2>Roads</h2>"));
		assertTrue(page.startsWith("<html>"));
		assertTrue(page.endsWith("</body></html>"));
		// no page at all gives the bare template
		assertEquals(HelpLoader.loadDefaultHelp(app.getAssets()) + "</body></html>", HelpLoader.buildHelpPage(app, "none"));
		// the theme colour goes into the template for wrapped bodies
		String wrapped = HelpLoader.loadHelpHtml(app, "<p>x</p>");
		assertTrue(wrapped, !wrapped.contains("theme_color") && wrapped.contains("<p>x</p></body></html>"));
		// replaceAll takes '$' literally rather than as a regex group reference, so every '$'
		// becomes '-'.
		assertEquals("a-b-", HelpLoader.replaceAll("a$b$", "-", "$"));
	}
}
