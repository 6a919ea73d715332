/*
 * Shows the first section of the app's help file in a web view and turns custom-scheme links into
 * in-app navigation. onCreate sets up the action bar and a WebViewClient that dispatches on the
 * link's scheme prefix; InfoLoadTask reads the help text in the background, and loadHtml shows it
 * and hides the wait frame. Links can open the map at a POI, the details of an adventure found
 * through a database lookup, the image viewer, or a linked POI screen. Any other URL goes to an
 * external ACTION_VIEW activity.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.Databases;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.HelpSectionList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ActivityStartInfo extends BaseActivity
{
    private TnWebView webView;

    /**
     * Loaded with no base URL as UTF-8 HTML; an empty string when no help file was found.
     */
    private void loadHtml(String html)
    {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
    }

    private void openPage(String title)
    {
    }

    /**
     * The POI string is rebuilt into a key for ActivityMap, and this screen then finishes.
     */
    private void openPoi(String poi)
    {

        Poi loc = new Poi(poi);
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_POI_STRING", loc.toKey());
        super.startActivity(intent);
        super.finish();
    }

    /**
     * Runs on the background thread. It returns an empty string when no help file exists,
     * otherwise the body of section 0 of the parsed file.
     */
    private String loadAppInfoText()
    {
        String text;
        HelpSectionList helpSections;

        File helpFile = ActivityAppInfo.findHelpFile(this, false);
        if(helpFile == null)
        {
            text = "";
        }
        else
        {
            text = ActivityAppInfo.readFileText(helpFile);
            helpSections = new HelpSectionList(text);
            text = helpSections.get(0).getBody();
        }
        return text;
    }

    private void openAdventure(String title)
    {
        long advId = 0;
        SQLiteDatabase db = Databases.adventuresReadable();
        String sql = "select * from adventures where web_path like ?";
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + title});
        if(cursor.moveToFirst())
        {
            advId = cursor.getLong(cursor.getColumnIndex("tn_id"));
        }
        cursor.close();
        db.close();
        if(advId != 0)
        {
            Intent intent = new Intent(this, ActivityAdventureDetails.class);
            intent.putExtra("adventure_id", advId);
            super.startActivity(intent);
            super.finish();
        }
    }

    private void openPaths()
    {
    }

    /**
     * Opens the viewer only if the cached file exists on disk, using the entry's anchor as the
     * title.
     */
    private void openPhoto(String url)
    {
        CacheEntry entry = new CacheEntry(url);
        File photoFile = new File(entry.getFilePath());
        if (photoFile.exists())
        {
            Intent intent = new Intent(this, ActivityImageViewer.class);
            intent.putExtra("image_filename", entry.getFilePath());
            intent.putExtra("image_title", entry.getAnchor());
            intent.putExtra("image_description", "");
            super.startActivity(intent);
        }
    }

    private void openGif(String url)
    {
        String title = "";
        int arrow = url.indexOf("?");
        if(arrow > 0)
        {
            title = url.substring(arrow + 1);
            url = url.substring(0, arrow);

            title = WebClient.urlDecode(title);
        }

        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", url);
        intent.putExtra("image_title", title);
        intent.putExtra("image_description", "");
        super.startActivity(intent);
    }

    private void openPoiText(String url)
    {
        // One trailing slash is trimmed before parsing.
        if(url.endsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }

        HtmlPoi loc = HtmlPoi.parse(url);

        // Nothing opens unless parsing succeeds and the POI has a name.
        if(loc != null && loc.hasName())
        {
            Intent intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("poi_id", loc.getPoiId());
            intent.putExtra("args_lat", loc.getLat());
            intent.putExtra("args_lng", loc.getLon());

            super.startActivity(intent);
        }
    }

    @Override
    protected boolean handlesBack()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_help);

        ActionBar actionBar = super.getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = (TnWebView) super.findViewById(R.id.webViewHelp);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if(url.startsWith("goto://paths/"))
                {
                    openPaths();
                }
                else if(url.startsWith("poi://"))
                {
                    openPoi(url.substring(6));
                }
                else if(url.startsWith("adv://"))
                {
                    openAdventure(url.substring(6));
                }
                else if(url.startsWith("poitext://"))
                {
                    openPoiText(url.substring(10));
                }
                else if(url.startsWith("photo://"))
                {
                    openPhoto(url.substring(8));
                }
                else if(url.startsWith("gif://"))
                {
                    openGif(url);
                }
                else if(url.startsWith("page://"))
                {
                    openPage(url.substring(7));
                }
                else
                {
                    // Any error from starting the external activity is ignored.
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Always returns true, so the web view never loads a link itself.
                return true;
            }
        });

        // The activity is passed as the task argument; doInBackground stores it for onPostExecute.
        new InfoLoadTask().execute(this);
    }

    private class InfoLoadTask extends AsyncTask<ActivityStartInfo ,Void, String>
    {
        private ActivityStartInfo activity;

        @Override
        protected String doInBackground(ActivityStartInfo... activities)
        {
            this.activity = activities[0];
            return activity.loadAppInfoText();
        }

        @Override
        protected void onPostExecute(String text)
        {
           activity.loadHtml(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            return super.finishActivity();
        }
        return super.onOptionsItemSelected(item);
    }
}
