package sollerix.lib.tracking;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/******************************************************************************************************
Usage of tracking signs

 getSigns() returns the list of all tracking signs found as "simansi_" files in the "trailsigns" assets

 The tag of a sign, for example "{cai_simadia}", is built from its name "cai_simadia"

 From a name one can get its associated drawable (default if not found)

 From a sign one can also get the html of its image (with help of "file:///android_asset/trailsigns/")
********************************************************************************************************/

public class TrailSigns
{
    /**
     * Null until loadSigns runs; getSigns returns it as is.
     */
    private static ArrayList<TrailSign> signs;

    /**
     * Set from "no_mark" in loadSigns. Before that it is null, so lookups that fall back to it
     * return null.
     */
    private static Drawable defaultDrawable;

    public static Drawable getDrawable(String name)
    {
        return loadDrawable(name, true);
    }

    // name = "cai_big" --> "trailsigns/simansi_cai_big.png"

    /**
     * Load drawable for a trail sign name
     *
     * @param name  trail sign name
     * @param defaultIfAbsent if no drawable returns the default drawable
     * @return  the loaded drawable, defaultDrawable if name is null, or defaultDrawable if not found and defaultIfAbsent is set
     */
    private static Drawable loadDrawable(String name, boolean defaultIfAbsent)
    {
        Drawable drawable = null;

        if(name == null)
        {
            drawable = defaultDrawable;
        }
        else
        {
            // English locale keeps lowercasing independent of the device language. For example, "
            // CAI_Dots " becomes "cai_simadia" and opens "trailsigns/simansi_cai_simadia.png".
            String trailsign = name.trim().toLowerCase(Locale.ENGLISH).replace("_dots", "_simadia");
            AssetManager assets = AppBase.getInstance().getResources().getAssets();
            try
            {
                // A missing asset throws and is ignored, leaving drawable null.
                drawable = Drawable.createFromStream(assets.open("trailsigns/simansi_" + trailsign + ".png"), null);
            }
            catch (Exception ignore)
            {
            }

            if (drawable == null && defaultIfAbsent)
            {
                drawable = defaultDrawable;
            }
        }

        return drawable;
    }

    public static ArrayList<TrailSign> getSigns()
    {
        return signs;
    }

    public static void loadSigns(Context ctx)
    {
        signs = new ArrayList<>();

        String[] fileNames;

        try
        {
            fileNames = ctx.getResources().getAssets().list("trailsigns");

            for(String fileName : fileNames)
            {
                if(fileName.startsWith("simansi_"))
                {
                    String name = fileName;
                    // The extension is cut at the last dot, e.g. "simansi_cai_big.png" gives
                    // "simansi_cai_big" and then the name "cai_big".
                    int index = fileName.lastIndexOf(".");
                    if(index > 0)
                    {
                        name = fileName.substring(0, index);
                    }

                    signs.add(new TrailSign(name.substring("simansi_".length()), fileName));
                }
            }
        }
        catch (IOException ignore)
        {
        }

        // Passes false so that a missing "no_mark" leaves the default null instead of falling back
        // to itself.
        defaultDrawable = loadDrawable("no_mark", false);

        // Longest names come first and equal lengths sort alphabetically, e.g. "cai_simadia" (11
        // chars) before "cai_big" (7).
        Collections.sort(signs, new TrailSignComparator());
    }

    /**
     * A raw Comparator; compare casts, so only TrailSign elements may be sorted with it.
     */
    private static class TrailSignComparator implements Comparator
    {
        // The signs are sorted by length desc, then by name

        public int compareSigns(TrailSign o1, TrailSign o2)
        {
            final String a = o1.getName();
            final String b = o2.getName();

            if(a.length() > b.length())
            {
                return -1;
            }
            else if(a.length() < b.length())
            {
                return  1;
            }

            return a.compareTo(b);
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareSigns((TrailSign)o1, (TrailSign)o2);
        }
    }
}
