/*
 * Defines the common base for the list pages: a retained fragment that inflates a list with a wait
 * overlay, asks the subclass to load its data from onCreateView, and forwards list events to one
 * optional Listener. Subclasses implement the check, visibility, delete and title operations and
 * call showLoading around their loads. The notify methods do nothing until setListener has been
 * called.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.R;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

public abstract class BaseDataFragment extends Fragment {
    /**
     * Receives page events; each notify method below forwards to the matching callback only when a
     * listener has been set.
     */
    public interface Listener {
        public void onVisibilityChanged();
        public void onCheckChanged();
        public void onSeek(long id);
        public void onDataChanged();
    }

    private   Listener       listener;
    private   Context        context;
    private   ListView       listView;
    private   FrameLayout    waitView;

    /**
     * Keeps the given context for getAppContext, which subclasses use to resolve their title
     * strings.
     */
    protected BaseDataFragment(Context appContext) {
        this.context = appContext;
    }

    protected void notifySeek(long Id) {
        if (listener != null)
            listener.onSeek (Id);
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public abstract void    invertAllChecked();
    public abstract void    setAllChecked(boolean clear);
    public abstract boolean areAllChecked(boolean checked);
    public abstract boolean hasCheckedItems();

    public abstract void    invertAllVisible();
    public abstract void    setAllVisible(boolean clear);
    public abstract boolean areAllVisible(boolean visible);
    public abstract boolean isVisibilitySupported();

    public abstract String  getTitle();
    public abstract int     getDeleteMessageRes();
    public abstract void    deleteChecked();

    protected abstract void loadData();

    // Fragment callback with the saved state; also turns on a fragment flag.
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the same fragment object, with its listener and loaded
        // adapter, across configuration changes instead of recreating it.
        super.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data, container, false);
        listView  = (ListView)view.findViewById(R.id.list);
        waitView  = (FrameLayout) view.findViewById(R.id.frameWait);
        // loadData runs only after listView and waitView are assigned, because subclasses use
        // getListView and showLoading from it; it runs for every new view, so each recreated view
        // starts a fresh load.
        loadData();
        return view;
    }

    /**
     * Swaps the list and the wait frame; the views are only set once onCreateView has run, so
     * calling this earlier throws a NullPointerException.
     */
    protected void showLoading(boolean visible) {
        if (visible) {
            listView.setVisibility(View.INVISIBLE);
            waitView.setVisibility(View.VISIBLE);
        }
        else {
            // While loading, the list is INVISIBLE and keeps its layout space; afterwards the wait
            // frame is GONE and takes no space at all.
            waitView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public abstract boolean hasItems();

    protected ListView getListView() {
        return listView;
    }

    protected Context getAppContext() {
        return context;
    }

    protected void notifyCheckChanged() {
        if (listener != null)
            listener.onCheckChanged();
    }

    protected void notifyVisibilityChanged() {
        if (listener != null)
            listener.onVisibilityChanged();
    }

    protected void notifyDataChanged() {
        if (listener != null)
            listener.onDataChanged();
    }
}
