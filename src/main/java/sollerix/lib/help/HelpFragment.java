/*
 * Shows one help page, either as HTML in a TnWebView or, when its type is "paths", as a sectioned
 * list of adventures. The content is loaded off the UI thread by one of two AsyncTasks, which call
 * back into the fragment when they finish, and setLoading swaps a wait frame with the content
 * while that runs. Custom link schemes clicked in the HTML become calls on the HelpListener set by
 * the owner, except point texts and adventure paths, which are handled here. Title, type and
 * content are kept both in fields and in the arguments bundle, so a fragment recreated through the
 * empty constructor can restore them in onCreate.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.Databases;
import sollerix.lib.database.HtmlPoi;
import sollerix.lib.maps.data.adapters.AdventureSectionAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroups;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class HelpFragment extends Fragment implements AdventureSectionAdapter.SectionListener {

    private FrameLayout waitFrame;
    private View darkFrame;
    private TnWebView helpWebView;
    private String title;
    private String type;
    private String content;
    /**
     * Set by the owner through setListener. Each dispatch method checks it for null, so link
     * events are dropped while it is unset.
     */
    private HelpListener listener;
    private AdventureSectionAdapter adapter;
    private ListView pathList;
    /**
     * Comes from the constructor, or from getActivity() when restored in onCreate. It is used to
     * build the list adapter and to load asset help pages.
     */
    private Context context;

    public interface HelpListener {
        void onPathsRequested();

        void onPhotoRequested(CacheEntry entry);
        void onAdventureRequested(Adventure adventure);

        void onPoiRequested(Poi poi);

        void onGifRequested(String url);

        void onPageRequested(String page);

        void onPanoramaRequested(String url);
    }


    /**
     * Receives the fragment as its execute argument and keeps it in a field during doInBackground,
     * so onPostExecute, which runs later on the UI thread, can pass the loaded HTML to showHtml.
     */
    private class HelpContentLoader extends AsyncTask<HelpFragment, Void, String> {
        private HelpFragment fragment;

        @Override
        protected String doInBackground(HelpFragment... fragments) {
            fragment = fragments[0];
            return loadContent();
        }

        protected String loadContent() {
            return fragment.loadContent();
        }

        @Override
        protected void onPostExecute(String s) {
            showContent(s);
        }

        protected void showContent(String contentText) {
            fragment.showHtml(contentText);
        }

    }


    /**
     * Builds the region-sorted adventure groups in the background. Its constructor already
     * switches the fragment to the loading state, on the creating thread, before execute is
     * called.
     */
    private class AdventureListLoader extends AsyncTask<Void, Void, AdventureGroups> {
        private HelpFragment fragment;

        public AdventureListLoader(HelpFragment fragment) {
            this.fragment = fragment;
            this.fragment.setLoading(true);
        }

        @Override
        protected AdventureGroups doInBackground(Void... params) {
            return loadAdventures(params);
        }

        protected AdventureGroups loadAdventures(Void[] params) {
            return new AdventureGroups(Adventure.SortType.Region);
        }

        @Override
        protected void onPostExecute(AdventureGroups adventureGroups) {
            showAdventureGroups(adventureGroups);
        }

        protected void showAdventureGroups(AdventureGroups adventureGroups) {
            fragment.showAdventureGroups(adventureGroups);
            // Loading ends only after the adapter is set, so the list becomes visible together
            // with its rows.
            fragment.setLoading(false);
        }
    }


    /**
     * Used by the system when it restores the fragment; onCreate takes the texts back from the
     * arguments.
     */
    public HelpFragment() {
    }

    /**
     * Keeps the texts in fields for immediate use and in the arguments bundle so they survive
     * recreation. type picks the layout in onCreateView, where it is compared with equals, so it
     * must not be null.
     */
    public HelpFragment(Context context, String title, String type, String content) {
        this.context = context;
        this.title = title;
        this.type = type;
        this.content = content;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("type", type);
        arguments.putString("content", content);
        super.setArguments(arguments);
    }

    private void onListItemClick(int itemIndex) {
        // The clicked position maps straight to the adapter item, and the cast requires every row
        // the adapter returns to be an AdventureListItem.
        AdventureListItem item = (AdventureListItem) adapter.getItem(itemIndex);
        dispatchAdventure(item.getAdventure());
    }

    private void dispatchAdventure(Adventure adventure) {
        if (listener != null) {
            listener.onAdventureRequested(adventure);
        }
    }

    private void showAdventureGroups(AdventureGroups adventureGroups) {
        // A null result leaves the list without an adapter.
        if (adventureGroups != null) {
            adapter = new AdventureSectionAdapter(context, adventureGroups);
            adapter.setSectionListener(this);
            pathList.setAdapter(adapter);
        }
    }

    private void showHtml(String htmlString) {
        // The string is loaded directly as UTF-8 HTML rather than fetched from a URL.
        helpWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        setLoading(false);
    }

    /**
     * Needs waitFrame, which onCreateView sets in both layouts. pathList and darkFrame each exist
     * in only one layout, so they are null-checked. The dark frame is toggled only while
     * AppBase.isSelfGuidedReady() is false: it is hidden while loading and shown when loading
     * ends.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            if (pathList != null) {
                pathList.setVisibility(View.INVISIBLE);
            }
            waitFrame.setVisibility(View.VISIBLE);
            if (!AppBase.isSelfGuidedReady()) {
                if (darkFrame != null) {
                    darkFrame.setVisibility(View.GONE);
                }
            }
        } else {
            waitFrame.setVisibility(View.GONE);
            if (pathList != null) {
                pathList.setVisibility(View.VISIBLE);
            }
            if (!AppBase.isSelfGuidedReady()) {
                if (darkFrame != null) {
                    darkFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void dispatchPage(String page) {
        if (listener != null) {
            listener.onPageRequested(page);
        }
    }

    private String loadContent() {
        // An explicit content string takes priority. Null or empty content falls back to the asset
        // page named by type, which is how pages created by setPagesFromNames with empty content
        // get their HTML.
        String contentText = content;
        if (contentText == null || contentText.length() == 0) {
            String pageType = type;
            contentText = HelpLoader.buildHelpPage(context, pageType);
        }
        return contentText;
    }

    private void openAdventureByPath(String path) {
        if (listener != null) {
            SQLiteDatabase db = Databases.adventuresReadable();
            // The leading % makes LIKE match any web_path ending in the given path; for example,
            // the path "trail" matches "a/b/trail". Only the first row is used.
            Cursor c = db.rawQuery("select * from adventures where web_path like ?", new String[]{"%" + path});
            long adventureId = 0;
            if (c.moveToFirst()) {
                adventureId = c.getLong(c.getColumnIndex("tn_id"));
            }
            c.close();
            // Both the cursor and the database are closed before the listener runs.
            db.close();

            // An id of 0 means no row matched, and then no adventure is requested.
            if (adventureId != 0) {
                listener.onAdventureRequested(new Adventure(adventureId));
            }
        }
    }


    private void dispatchPaths() {
        if (listener != null) {
            listener.onPathsRequested();
        }
    }

    private void dispatchPoi(String poiId) {
        if (listener != null) {
            listener.onPoiRequested(new Poi(poiId));
        }
    }

    private void dispatchPhoto(String imageUrl) {
        if (listener != null) {
            listener.onPhotoRequested(new CacheEntry(imageUrl));
        }
    }

    private void dispatchGif(String url) {
        if (listener != null) {
            listener.onGifRequested(url);
        }
    }

    private void dispatchPanorama(String url) {
        if (listener != null) {
            listener.onPanoramaRequested(url);
        }
    }

    private void openPoiText(String url) {
        // One trailing slash is removed before parsing, so "abc/" becomes "abc".
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        HtmlPoi poi = HtmlPoi.parse(url);
        // Only a parsed point that has a name opens ActivityLinkPoi. The activity is null-checked
        // because getActivity() returns null while the fragment is detached.
        if (poi != null && poi.hasName()) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, ActivityLinkPoi.class);
                intent.putExtra("poi_id", poi.getPoiId());
                intent.putExtra("args_lat", poi.getLat());
                intent.putExtra("args_lng", poi.getLon());
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView;
        // type decides the whole layout: "paths" gives the adventure list, and any other value
        // gives the help web view.
        if (type.equals("paths")) {
            fragmentView = inflater.inflate(R.layout.fragment_data, container, false);
            waitFrame = (FrameLayout) fragmentView.findViewById(R.id.frameWait);

            pathList = (ListView) fragmentView.findViewById(R.id.list);
            pathList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(position);
                }
            });
            // waitFrame and pathList must be assigned before this line, because the task's
            // constructor calls setLoading(true), which uses them.
            new AdventureListLoader(this).execute();

        } else {
            fragmentView = inflater.inflate(R.layout.activity_help, container, false);
            waitFrame = (FrameLayout) fragmentView.findViewById(R.id.frameWait);
            darkFrame = fragmentView.findViewById(R.id.frameDark);
            helpWebView = (TnWebView) fragmentView.findViewById(R.id.webViewHelp);
            helpWebView.setWebChromeClient(new WebChromeClient());
            helpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    helpWebView.setVisibility(View.VISIBLE);
                    waitFrame.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    if (url.startsWith("goto://paths/")) {
                        dispatchPaths();
                    } else if (url.startsWith("poi://")) {
                        dispatchPoi(url.substring(6));
                    } else if (url.startsWith("poitext://")) {
                        openPoiText(url.substring(10));
                    } else if (url.startsWith("photo://")) {
                        dispatchPhoto(url.substring(8));
                    } else if (url.startsWith("gif://")) {
                        dispatchGif(url);
                    } else if (url.startsWith("panorama://")) {
                        dispatchPanorama(url.substring(11));
                    } else if (url.startsWith("page://")) {
                        dispatchPage(url.substring(7));
                    } else if (url.startsWith("adv://")) {
                        openAdventureByPath(url.substring(6));
                    } else {
                        try {
                            // Any other URL goes to an external viewer through ACTION_VIEW. A
                            // failure to start one, such as when no app can handle it, is ignored.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                    // Returning true for every URL stops the web view from navigating itself, so
                    // the help page stays loaded.
                    return true;
                }
            });
            int fontSize = Preferences.getInstance().getWebFontSize();
            // A value of 0 keeps the default size. 1 scales it by 1.25 and any other positive
            // value by 1.5; for example, a default of 16 becomes 20 or 24, with the product
            // truncated to int.
            if (fontSize > 0) {
                WebSettings webSettings = helpWebView.getSettings();
                double factor = (fontSize == 1) ? 1.25 : 1.5;
                int sizeNow = webSettings.getDefaultFontSize();
                webSettings.setDefaultFontSize((int)(sizeNow * factor));
            }
            // Starts the background load, and showHtml later ends the loading state.
            new HelpContentLoader().execute(this);
        }
        return fragmentView;
    }

    public void setListener(HelpListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes. type is null only
        // after the empty constructor, so only then are the arguments read back.
        super.setRetainInstance(true);
        if (type == null && getArguments() != null) {
            context = getActivity();
            title = getArguments().getString("title");
            type = getArguments().getString("type");
            content = getArguments().getString("content");
        }
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
