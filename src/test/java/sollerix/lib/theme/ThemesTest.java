/*
 * Checks that the theme key stored under vectorMapTheme comes back from Preferences as the
 * matching Themes constant, and that VTM's ThemeLoader can build a render theme from it and from
 * every other constant. The loaded theme is probed for its background and for the styles of a
 * primary highway line at zoom 14. Keys are then tried that match no constant exactly, and they
 * must give Themes.DEFAULT.
 */
package sollerix.lib.theme;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeometryBuffer;
import org.oscim.core.Tag;
import org.oscim.core.TagSet;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.RenderStyle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.Host;
import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The vector map theme chosen in the settings is read from the app's theme assets.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("map_path", app.getFilesDir().getPath() + "/").commit();
		AppBase.getInstance().initialize();
		// the map view sets up VTM's graphics, which the theme's styles are made with
		new MapView(app);
	}

	@Test
	public void theChosenThemeLoadsFromItsAsset() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vectorMapTheme", "newtron").commit();
		Themes theme = Preferences.getInstance().getVectorMapTheme();
		assertEquals(Themes.NEWTRON, theme);

		IRenderTheme rendered = ThemeLoader.load(theme);
		// The background read from the NEWTRON theme is compared as an ARGB int.
		assertEquals(0xfffafaf5, rendered.getMapBackground());
		TagSet road = new TagSet();
		road.add(new Tag("highway", "primary"));
		// A line geometry tagged highway=primary at zoom 14 must match at least one style, and the
		// first style must be a LineStyle.
		RenderStyle[] styles = rendered.matchElement(GeometryBuffer.GeometryType.LINE, road, 14);
		assertNotNull(styles);
		assertTrue(styles[0] instanceof LineStyle);

		// an empty or unknown key falls back to the default theme, which loads as well
		assertEquals(Themes.DEFAULT, Themes.fromKey(""));
		// Key matching is case sensitive: "Newtron" does not match "newtron" and falls back like
		// an unknown key.
		assertEquals(Themes.DEFAULT, Themes.fromKey("Newtron"));
		// Every constant must load with at least one level; the key serves as the failure message.
		for (Themes each : Themes.values())
			assertTrue(each.getKey(), ThemeLoader.load(each).getLevels() > 0);
	}
}
