package sollerix.lib.maps.providers;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.oscim.android.MapView;

/**
 * Provide bubble  for markers
 */
public abstract class InfoBubble
{
    /**
     * Keeps all open bubbles so that they can be closed together.
     */
    private static ArrayList<InfoBubble>    openBubbles = new ArrayList<>();
    protected RelativeLayout container;
    protected boolean       shown       = false;
    protected MapView       mapView;
    protected View          contentView;
    private RelativeLayout.LayoutParams layoutParams;

    public InfoBubble(int layoutResId, MapView mapView)
    {
        this.mapView = mapView;
        shown = false;
        // inflate the content view and wrap it in a hidden container layout
        ViewGroup parent    = (ViewGroup) mapView.getParent();
        Context   context   = mapView.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the view layout params without
        // attaching it.
        contentView         = inflater.inflate(layoutResId, parent, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container   = new RelativeLayout(context);
        container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container.setLayoutParams(layoutParams);
        this.layoutParams = layoutParams;
        contentView.setDrawingCacheEnabled(true);
        // The container draws nothing itself; its child view still draws.
        container.setWillNotDraw(true);
        container.addView(this.contentView);
        shown = false;
        // Starts hidden and detached; show() makes it visible and adds it to the map's parent.
        container.setVisibility(View.GONE);
    }

    /**
     * Closes all bubbles shown on the map.
     */
    public static boolean hideAll()
    {
        boolean anythingHidden = false;
        // iterate over a copy, hide() removes the bubble from openBubbles
        for (InfoBubble iw : new ArrayList<>(InfoBubble.openBubbles))
        {
            iw.hide();
            anythingHidden = true;
        }

        // hide() removes only bubbles whose shown flag is set; clear() drops any others still
        // listed.
        InfoBubble.openBubbles.clear();
        // True whenever the list was not empty, even if no bubble was visible.
        return anythingHidden;
    }

    public abstract void bindMarker(MapMarker marker);

    public abstract void onHide();

    /**
     * Positive x moves the bubble right and positive y moves it up; half the map height is added
     * below: y = 10 on an 800 px map gives bottomMargin 410.
     */
    public void setOffset(int x, int y)
    {
        RelativeLayout.LayoutParams lp = layoutParams;
        lp.leftMargin = x;
        lp.rightMargin = -x;
        lp.topMargin = -y;
        lp.bottomMargin = y + (mapView.getHeight() / 2);
        container.setLayoutParams(lp);
        container.requestLayout();
    }

    /**
     * Open the bubble on the given marker.
     *
     * @param item marker to attach the bubble to
     * @param offsetX horizontal offset for the view in pixels
     * @param offsetY vertical offset for the view in pixels
     */
    public void show(MapMarker item, int offsetX, int offsetY)
    {
        // Closes every registered bubble before this one is bound to the new marker.
        hideAll();
        bindMarker(item);
        // hide() removes the container only while shown is true.
        hide();
        if (container.getParent() != null)
            ((ViewGroup) container.getParent()).removeView(container);

        this.contentView.buildDrawingCache();
        container.setVisibility(View.VISIBLE);
        ((ViewGroup) mapView.getParent()).addView(container);

        // The bubble becomes shown and is registered 250 ms later. Until then hide() and hideAll()
        // leave it in place. new Handler() needs a thread with a Looper.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                shown = true;
                InfoBubble.openBubbles.add(InfoBubble.this);
            }
        }, 250);
    }

    public View getView() { return contentView; }

    /**
     * Close the bubble.
     */
    public void hide()
    {
        if (shown)
        {
            shown = false;
            ((ViewGroup)container.getParent()).removeView(container);
            // onHide runs after the container is removed and before the bubble is unregistered.
            onHide();
            InfoBubble.openBubbles.remove(this);
        }
    }
}
