/*
 * Assembles help pages as HTML strings from app assets: a shared head template read from help.htm,
 * then a body, then a closing "</body></html>". A body either comes from the caller, in which case
 * the template's theme_color placeholder is filled with the theme colour, or comes from a
 * per-language asset file whose trail sign tags are replaced with image HTML.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.utils.ColorUtils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class HelpLoader {
    public static String loadHelpHtml(Context context, String bodyHtml) {
        String wrapped = "";
        String helpHtml = loadDefaultHelp(context.getAssets());
        // A null body returns the template as it is, with no colour substitution and no closing
        // tags.
        if (bodyHtml != null) {
            wrapped = helpHtml;
            // Swaps the placeholder text theme_color for the hex form of the current theme colour.
            wrapped = replaceAll(wrapped, ColorUtils.toHex(ColorUtils.getThemeColor()), "theme_color");
            wrapped = wrapBody(wrapped, bodyHtml);
        } else {
            wrapped = helpHtml;
        }
        return wrapped;
    }

    public static String loadDefaultHelp(AssetManager assets) {
        return readAsset(assets, "help.htm");
    }

    public static String readAsset(AssetManager assets, String fileName) {
        String text = "";
        InputStream inStream = null;
        try {
            // A missing file throws IOException, which is swallowed, so the result is "" rather
            // than an error.
            inStream = assets.open(fileName);
            if (inStream == null) return "";

            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so the lines are joined with no separator between
                // them.
                text += line;
            }

            reader.close();
        } catch (IOException ignored) {
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
            }
        }

        return text;
    }

    private static String readLocalizedAsset(AssetManager assets, String assetName, String suffix) {
        // For example, page "trails" with suffix "de" reads trails_de.htm.
        return readAsset(assets, assetName + "_" + suffix + ".htm");
    }

    public static String loadHelp(String bodyHtml) {
        String helpHtml;
        helpHtml = loadHelpHtml(AppBase.getAppContext(), bodyHtml);
        return helpHtml;
    }

    public static String wrapBody(String headHtml, String bodyHtml) {
        // Closes both the body and html elements after the body, so headHtml must leave them open.
        return headHtml + bodyHtml + "</body></html>";
    }

    // Replaces every occurrence of varName in s with pattern.
    public static String replaceAll(String s, String pattern, String varName) {
        String sub = s;

        while (true) {
            int n = sub.indexOf(varName);
            if (n < 0) break;

            sub = sub.substring(0, n) + pattern + sub.substring(n + varName.length());
        }
        return sub;

    }

    public static String buildHelpPage(Context context, String page) {
        String resultHtml = "";
        String headHtml = "";
        String bodyHtml = "";
        AssetManager assets = context.getAssets();
        // The language code of the default locale serves as the file suffix, and English is used
        // when that file is missing or empty.
        String suffix = Locale.getDefault().getLanguage();

        headHtml = loadDefaultHelp(assets);
        bodyHtml = readLocalizedAsset(assets, page, suffix);
        if (bodyHtml == null || bodyHtml.equals("")) {
            bodyHtml = readLocalizedAsset(assets, page, "en");
        }

        if (bodyHtml == null) {
            bodyHtml = "";
        }

        // Every occurrence of each sign's tag in the body is replaced with that sign's image HTML,
        // one sign at a time in TrailSigns order.
        for (TrailSign sign : TrailSigns.getSigns()) {
            String tag = sign.getTag();
            String imageHtml = sign.getImageHtml();

            while (true) {
                int n = bodyHtml.indexOf(tag);
                if (n <= -1) { break; }
                bodyHtml = bodyHtml.substring(0, n) + imageHtml + bodyHtml.substring(n + tag.length());
            }
        }
        resultHtml = wrapBody(headHtml, bodyHtml);
        return resultHtml;
    }

}
