/*
 * Pages three fixed data fragments in a view pager and funnels their events into one
 * PagerListener. The constructor creates the pages once and wires each one's
 * BaseDataFragment.Listener to the adapter's dispatch methods, so a position always maps to the
 * same instance. instantiateItem and destroyItem queue adds and removals in one shared pending
 * transaction, which finishUpdate commits. saveState and restoreState keep per-position saved
 * states and fragment references under "f" plus position keys, so that fragments restored with the
 * activity can be replaced by the adapter's own pages.
 */
package sollerix.lib.maps.data.lists;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DataPagerAdapter extends FragmentStatePagerAdapter {
    public interface PagerListener {
        public void onVisibilityChanged();
        public void onCheckChanged();
        public void onSeekOne(long seek);
        public void onSeekTwo(long seek);
        public void onSeekThree(long seek);
        public void onDataChanged();
        public void onReload();
    }

    /**
     * Fixed array of three pages; its length is the page count, and positions index it directly,
     * so a position outside 0..2 throws.
     */
    private BaseDataFragment[]         pages;
    private final FragmentManager      fragmentManager;
    /**
     * Pending transaction shared by instantiateItem and destroyItem; created lazily, then
     * committed and reset to null in finishUpdate.
     */
    private FragmentTransaction        transaction = null;
    private Fragment                   currentFragment = null;
    private PagerListener              listener;
    /**
     * Per-position saved states read back in restoreState and applied in instantiateItem; each
     * index equals a pager position.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    /**
     * Fragment held at each pager position, padded with nulls; used to replace restored fragments
     * and to write saveState.
     */
    private ArrayList<Fragment>            fragments   = new ArrayList<Fragment>();

    private void dispatchSeekOne(long seek) {
        if (listener != null)
            listener.onSeekTwo(seek);
    }

    private void dispatchSeekTwo(long seek) {
        if (listener != null)
            listener.onSeekOne(seek);
    }

    private void dispatchSeekThree(long seek) {
        if (listener != null)
            listener.onSeekThree(seek);
    }

    private void dispatchVisibilityChanged() {
        if (listener != null)
            listener.onVisibilityChanged();
    }

    private void dispatchCheckChanged() {
        if (listener != null)
            listener.onCheckChanged();
    }

    private void dispatchDataChanged() {
        if (listener != null)
            listener.onDataChanged();
    }

    private void dispatchReload() {
        if (listener != null)
            listener.onReload();
    }

    public DataPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        fragmentManager = fm;

        pages = new BaseDataFragment[3];
        pages[0] = new PointsFragment(context);
        // Page 0 forwards its visibility, seek and data changes, and reports its check changes as
        // a reload.
        pages[0].setListener (new BaseDataFragment.Listener() {
            @Override
            public void onVisibilityChanged() {
                dispatchVisibilityChanged();
            }

            @Override
            public void onCheckChanged() {
                dispatchReload();
            }

            @Override
            public void onSeek(long seek) {
                dispatchSeekOne(seek);
            }

            @Override
            public void onDataChanged() {
                dispatchDataChanged();
            }
        });

        pages[1] = new TrackListFragment(context);
        // Page 1 reports its visibility changes through onCheckChanged and its check changes as a
        // reload.
        pages[1].setListener (new BaseDataFragment.Listener() {
            @Override
            public void onVisibilityChanged() {
                dispatchCheckChanged();
            }

            @Override
            public void onCheckChanged() {
                dispatchReload();
            }

            @Override
            public void onSeek(long seek) {
                dispatchSeekTwo(seek);
            }

            @Override
            public void onDataChanged() {
                dispatchDataChanged();
            }
        });

        pages[2] = new RoutesFragment(context);
        // Page 2 forwards only seek events; its visibility, check and data changes reach no
        // PagerListener callback.
        pages[2].setListener(new BaseDataFragment.Listener() {
            @Override
            public void onVisibilityChanged() {

            }

            @Override
            public void onCheckChanged() {

            }

            @Override
            public void onSeek(long seek) {
                dispatchSeekThree (seek);
            }

            @Override
            public void onDataChanged() {

            }
        });
    }

    @Override
    public Fragment getItem (int i) {
        // Returns the prebuilt instance instead of creating one, so repeated calls for a position
        // give the same fragment object.
        return pages[i];
    }

    // Moves the flag from the previously shown page fragment to the given one.
    @Override
    public void setPrimaryItem (ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Acts only when the page changes, so repeated calls for the same fragment change nothing;
        // only the shown page has its options menu visible.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility (false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility (true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem (position);
        // A saved state is applied only when restoreState supplied one for this position;
        // setInitialSavedState has to precede the transaction.add below, because it only applies
        // to a fragment that is not yet added.
        if (savedStates.size() > position) {
            Fragment.SavedState st = savedStates.get (position);
            if (st != null) {
                try {
                    fragment.setInitialSavedState (st);
                }   catch (Exception ex) {
                    ;
                }
            }
        }

        // Pads with nulls so that set(position) cannot go out of bounds; for example, size 1 and
        // position 2 adds two nulls.
        while (fragments.size() <= position)
            fragments.add (null);

        // A fragment restored with the activity gives way to this adapter's own page.
        if (fragments.get (position) != null && fragments.get (position) != fragment)
            transaction.remove (fragments.get (position));

        fragments.set (position, fragment);
        // The add is only queued here and takes effect when finishUpdate commits the transaction.
        transaction.add (container.getId(), fragment);

        return fragment;
    }

    public void setListener (PagerListener l) {
        this.listener = l;
    }

    @Override
    public void restoreState (Parcelable state, ClassLoader loader) {
        if (state != null) {
            // Expects the Bundle built by saveState; the class loader has to be set before the
            // parcelable SavedState entries are read.
            Bundle bundle = (Bundle)state;
            bundle.setClassLoader (loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();

            if (fss != null) {
                for (int i = 0; i < fss.length; ++i)
                    savedStates.add ((Fragment.SavedState)fss[i]);
            }

            // Keys "f0", "f1" and so on hold fragments that the manager stored; the number after
            // "f" is the pager position, so "f2" fills index 2 after padding.
            for (String key : bundle.keySet()) {
                if (key.startsWith ("f")) {
                    int index = Integer.parseInt (key.substring(1));
                    Fragment fr = fragmentManager.getFragment (bundle, key);
                    if (fr != null) {
                        while (fragments.size() <= index)
                            fragments.add (null);

                        // Restored fragments start with their menu hidden, and setPrimaryItem
                        // turns it on for the page that is shown.
                        fr.setMenuVisibility (false);
                        fragments.set (index, fr);
                    }
                }
            }
        }
    }

    // Finishes the pending transaction, if any.
    @Override
    public void finishUpdate (ViewGroup container) {
        if (transaction != null) {
            // Committing with state loss allowed means a page change after the activity has saved
            // its state does not throw; the pending transactions are then run at once so the
            // fragments' views exist when isViewFromObject compares them.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    // Hands the page fragment to the pending transaction.
    @Override
    public void destroyItem (ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();

        // Queues the removal in the same pending transaction as any adds; the entry in the
        // fragments list is left as it is.
        transaction.remove (fragment);
    }

    @Override
    public boolean isViewFromObject (View view, Object object) {
        // A page view belongs to the fragment whose getView returns that exact view instance.
        return ((Fragment)object).getView() == view;
    }

    public BaseDataFragment[] getPages () {
        return pages;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle (int position)  {
        return pages[position].getTitle();
    }

    public int getStartPage() {
        // The pager opens on position 1, the second page.
        return 1;
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = null;
        // Returns null when there are neither saved states nor fragments, and restoreState then
        // does nothing.
        if (savedStates.size() > 0) {
            bundle = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray (fss);
            bundle.putParcelableArray ("states", fss);
        }

        for (int i = 0; i < fragments.size(); ++i) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (bundle == null)
                    bundle = new Bundle();

                // The key format must match the "f" prefix that restoreState parses; for example,
                // index 1 is stored under "f1".
                String key = "f" + i;
                try {
                    fragmentManager.putFragment (bundle, key, f);
                }   catch (Exception ex) {
                    ;
                }
            }
        }

        return bundle;
    }
}
