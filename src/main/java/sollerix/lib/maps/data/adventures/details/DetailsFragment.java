package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Photo;
import sollerix.lib.maps.data.adventures.PhotoList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.utils.NavigationHistory;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DetailsFragment extends BaseFragment {

    /**
     * Receives points of interest picked from links inside the description, apart from the
     * BaseFragment listener; set through setPoiListener and skipped while unset.
     */
    public interface PoiListener {
        void onPoiSelected(Poi poi);
    }


    private Activity activity;
    private View rootView;

    private WebView webView;
    private View imageContainer;

    private PoiListener poiListener;
    private Adventure adventure;
    /**
     * Holds the photo positions set in bind and the current index; thumbnail taps and the
     * previous/next getters all go through it.
     */
    private NavigationHistory selection;

    /**
     * Title, caption and absolute file path of one photo, handed to callers that browse the
     * photos.
     */
    public class PhotoInfo {
        private String title;
        private String path;
        private String caption;

        public PhotoInfo(String title, String caption, String path) {
            this.title = title;
            this.caption = caption;
            this.path = path;
        }

        public String getTitle() {
            return title;
        }

        public String getPath() {
            return path;
        }

        public String getCaption() {
            return caption;
        }
    }


    private final String baseUrl = "app:adventureDetails";

    private LayoutInflater inflater;
    private ActionBar.LayoutParams thumbParams;

    public DetailsFragment(Listener listener) {
        super(listener);
        selection = new NavigationHistory();
    }


    private void setThumbClickListener(LinearLayout thumb, final int index) {
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onThumbSelected(index);
            }
        });
    }

    private void dispatchPoi(String url) {
        if (poiListener == null) {
            return;
        }
        poiListener.onPoiSelected(new Poi(url));
    }

    private void onThumbSelected(int index) {
        selection.setIndex(index);
        selectIndex(index);
    }


    /**
     * The Handler is bound to the thread that calls this, the WebView callback thread, and fires
     * notifyContentReady 250 ms after onPageFinished.
     */
    private void scheduleContentReady() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyContentReady();
            }
        }, 250);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = super.getActivity();
        this.inflater = inflater;

        // root view
        rootView = inflater.inflate(R.layout.fragment_adventure_main, container, false);

        // webview
        webView = (WebView) rootView.findViewById(R.id.webView);
        imageContainer = rootView.findViewById(R.id.scrollImages);

        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                scheduleContentReady();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("poi://")) {
                    dispatchPoi(url.substring(6));
                }
                return true;
            }
        });


        // Thumbnails are square; the height dimension is used unless it resolves to 0, in which
        // case the width dimension sets both sides.
        Resources res = super.getResources();
        int size = res.getDimensionPixelSize(R.dimen.photo_thumb_height);
        if (size == 0) {
            size = res.getDimensionPixelSize(R.dimen.photo_thumb_width);
        }
        thumbParams = new ActionBar.LayoutParams(size, size);

        // Applies an adventure that bind stored before the views existed.
        bind(adventure);
        return rootView;
    }


    @Override
    public void bind(Adventure adventure) {

        this.adventure = adventure;
        // A null adventure returns early and leaves the previous content in place. Before
        // onCreateView only the adventure is stored; onCreateView binds it again.
        if (adventure == null || rootView == null) {
            return;
        }

        Listener listener = super.getListener();
        // Resources come from the listener, or from this fragment when there is no listener.
        Resources res = listener != null ? listener.getResources() : super.getResources();

        String html = "";

        if (this.adventure != null) {
            html = this.adventure.getHtmlDescription(res);
            // notifyDataChanged fires on each bind that gets this far, before the new HTML is
            // loaded.
            notifyDataChanged();
        }
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);

        long[] ids;
        if (this.adventure == null) {
            ids = new long[0];
            imageContainer.setVisibility(View.GONE);
        } else {
            LinearLayout frame = (LinearLayout) rootView.findViewById(R.id.frameImages);
            // Old thumbnails are removed first, so a rebind does not stack a second strip.
            frame.removeAllViews();


            PhotoList photos = this.adventure.getPhotos();
            // ids gets one entry per photo, holding its position i, including photos without a
            // thumbnail that the loop skips. Next/previous can therefore reach photos that show no
            // thumb.
            ids = new long[photos.size()];
            for (int i = 0; i < photos.size(); i++) {
                ids[i] = i;
                Photo photo = photos.get(i);
                BitmapDrawable d = photo.getThumbnail();
                if (d == null) {
                    continue;
                }

                LinearLayout panel = (LinearLayout) inflater.inflate(R.layout.photo_thumbnail, null);
                panel.setLayoutParams(thumbParams);
                panel.setGravity(Gravity.CENTER);

                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(d);

                panel.addView(image);
                frame.addView(panel);

                // The click reports the photo's position in the list, matching the ids, not the
                // thumb's position in the strip.
                setThumbClickListener(panel, i);
            }

            // Visibility follows the photo count, not the number of thumbs actually added.
            if (ids.length == 0) {
                imageContainer.setVisibility(View.GONE);
            } else {
                imageContainer.setVisibility(View.VISIBLE);
            }

        }
        selection.setIds(ids);

    }


    public void setPoiListener(PoiListener poiListener) {
        this.poiListener = poiListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps adventure and selection across activity recreation.
        super.setRetainInstance(true);
    }


    @Override
    public int getTitleResId() {
        return R.string.nav_adventure_text;
    }


    public PhotoInfo getPreviousInfo() {
        PhotoInfo info;
        if (!selection.hasPrevious()) {
            info = null;
        } else {
            // The id from selection is the photo's list position, because bind stored ids[i] = i;
            // the result is null when there is no previous photo.
            Photo photo = adventure.getPhotos().get((int) selection.previous());
            info = new PhotoInfo(photo.getTitle(), photo.getCaption(), Adventure.photoFile(photo, false).getAbsolutePath());
        }
        return info;
    }


    public PhotoInfo getNextInfo() {
        PhotoInfo info;
        if (!selection.hasNext()) {
            info = null;
        } else {
            // Same lookup as getPreviousInfo, in the forward direction; null when there is no next
            // photo.
            Photo photo = adventure.getPhotos().get((int) selection.next());
            info = new PhotoInfo(photo.getTitle(), photo.getCaption(), Adventure.photoFile(photo, false).getAbsolutePath());
        }
        return info;
    }


    public boolean hasPreviousPhoto() {
        return selection.hasPrevious();
    }


    public boolean hasNextPhoto() {
        return selection.hasNext();
    }


}
