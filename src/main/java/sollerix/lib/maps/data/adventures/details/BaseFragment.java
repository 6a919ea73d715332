/*
 * Base for the adventure detail tabs. Each subclass displays an Adventure passed to bind and
 * supplies a title resource. User actions and content state go back through the single Listener
 * given at construction.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * Callbacks to the hosting screen; getResources lets the host supply the resources a tab
     * renders with.
     */
    public interface Listener {
        void onContentReady();

        void onIndexSelected(int idx);

        void onPoiSelected(Poi poi);

        void onDataChanged();

        Resources getResources();
    }


    public abstract void bind(Adventure adventure);

    public abstract int getTitleResId();

    protected BaseFragment(Listener listener) {
        super();
        this.listener = listener;
    }

    private Listener listener;

    /**
     * Each select and notify helper does nothing while the listener is null, so a fragment built
     * with null drops its events.
     */
    protected void selectIndex(int index) {
        if (listener != null) {
            listener.onIndexSelected(index);
        }
    }

    protected void selectPoi(Poi poi) {
        if (listener != null) {
            listener.onPoiSelected(poi);
        }
    }

    protected void notifyContentReady() {
        if (listener != null) {
            listener.onContentReady();
        }
    }

    protected void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    protected Listener getListener() {
        return listener;
    }


}
