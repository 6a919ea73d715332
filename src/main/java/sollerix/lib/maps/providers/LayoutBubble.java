/*
 * Bubble whose views come from a layout resource. Binding a marker only records it in the marker
 * field for subclasses to read, without changing any view.
 */
package sollerix.lib.maps.providers;

import android.view.View;

import org.oscim.android.MapView;

/**
 * Bubble built from a layout resource. The marker it is shown on is kept until the next one.
 */
public class LayoutBubble extends InfoBubble
{
    protected View      view;
    protected MapMarker marker;

    public LayoutBubble(int layoutResId, MapView mapView)
    {
        super(layoutResId, mapView);
        view = contentView;
    }

    public View getContentView() { return contentView; }

    public void setMarker(MapMarker marker) { this.marker = marker; }

    @Override
    public void bindMarker(MapMarker marker)
    {
        setMarker(marker);
    }

    @Override
    public void onHide()
    {
    }

    /**
     * Close the bubble.
     */
    public void close()
    {
        // close only calls hide; the stored marker is kept.
        hide();
    }
}
