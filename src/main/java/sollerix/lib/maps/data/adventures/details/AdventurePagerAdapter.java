package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pages are the entries of fragments in index order and the page count is its size, so every index
 * below the count must hold a fragment.
 */
public class AdventurePagerAdapter extends FragmentStatePagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction = null;
	private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	private Fragment currentFragment = null;
	private StatisticsFragment compassFragment;
	private PoisFragment trackFragment;
	private DetailsFragment poiFragment;
	private ActivityAdventureDetails activity;
	private OnPoiSelectedListener poiListener;

	public AdventurePagerAdapter(FragmentManager fragmentManager, ActivityAdventureDetails activity) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.activity = activity;

		poiFragment = new DetailsFragment(this.activity);
		poiFragment.setPoiListener(new DetailsFragment.PoiListener() {
			@Override
			public void onPoiSelected(Poi poi) {
				dispatchPoiSelected(poi);
			}
		});
		compassFragment = new StatisticsFragment(this.activity);
		trackFragment = new PoisFragment(this.activity);
		// Insertion order fixes the page order: statistics at 0, details at 1, pois at 2.
		fragments.add(compassFragment);
		fragments.add(poiFragment);
		fragments.add(trackFragment);
	}

	/**
	 * Does nothing until setPoiListener has been called, so earlier selections are dropped.
	 */
	private void dispatchPoiSelected(Poi poi) {
		if (poiListener != null) {
			poiListener.onPoiSelected(poi);
		}
	}

	public DetailsFragment.PhotoInfo getPoiSortOrder() {
		return poiFragment.getPreviousInfo();
	}

	// returns the fragment of the given page
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	// creates the page at the given position
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// One transaction is opened lazily and shared by all page creations and removals until
		// finishUpdate commits it and sets it back to null.
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		// The saved states may be shorter than the page list or hold nulls, so a state is applied
		// only if a non-null one is stored for this index.
		if (savedStates.size() > position) {
			Fragment.SavedState fss = savedStates.get(position);
			if (fss != null) {
				// A state that fails to apply is dropped, and the page is still added without it.
				try {
					fragment.setInitialSavedState(fss);
				} catch (Exception e) {
					// silently drop the exception
				}
			}
		}

		// Pad with nulls so set(position) stays in bounds; the cast means only BaseFragment pages
		// are supported.
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragments.set(position, (BaseFragment) fragment);
		if (!fragment.isAdded()) {
			transaction.add(container.getId(), fragment);
		}

		return fragment;
	}

	public void setBearing(float bearing) {
		if (trackFragment != null) {
			trackFragment.setRadius(bearing);
		}
	}

	/**
	 * Every slot must hold a fragment here, because a null padding slot would throw.
	 */
	public void setAdventure(Adventure adventure) {
		for (BaseFragment fragment : fragments) {
			fragment.bind(adventure);
		}
	}

	public void setPoiListener(OnPoiSelectedListener listener) {
		poiListener = listener;
	}

	public void setTrackPoint(TrackPoint location) {
		if (trackFragment != null) {
			trackFragment.setPosition(location);
		}
	}

	// restores the saved fragment states
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		// A null state means saveState had nothing to save, so the pages built in the constructor stay
		// in place.
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);

			Parcelable[] states = bundle.getParcelableArray("states");
			// Both lists are rebuilt from the bundle, and the recovered pages replace the ones
			// from the constructor.
			savedStates.clear();
			fragments.clear();
			if (states != null) {
				for (int i = 0; i < states.length; i++) {
					savedStates.add((Fragment.SavedState) states[i]);
				}
			}

			Iterator<String> keys = bundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// saveState writes fragment keys as "f" plus the page index, e.g. "f2" restores page 2;
				// the "states" key does not start with "f".
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment f = fragmentManager.getFragment(bundle, key);

					if (f != null) {
						while (fragments.size() <= index) {
							fragments.add(null);
						}
						// Restored pages get setMenuVisibility(false), the same as a page that stops being
						// current.
						f.setMenuVisibility(false);
						fragments.set(index, (BaseFragment) f);
						if (f instanceof StatisticsFragment) {
							compassFragment = (StatisticsFragment) f;
						} else if (f instanceof DetailsFragment) {
							poiFragment = (DetailsFragment) f;
						} else if (f instanceof PoisFragment) {
							trackFragment = (PoisFragment) f;
						}
					}
				}
			}
		}
	}

	public interface OnPoiSelectedListener {
		public void onPoiSelected(Poi poi);
	}

	// commits the pending transaction
	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	// removes the page's fragment
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.remove(fragment);
	}

	// checks whether the view belongs to the given fragment
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	// number of pages
	@Override
	public int getCount() {
		return fragments.size();
	}

	// title of the given page
	@Override
	public CharSequence getPageTitle(int position) {
		// Throws if the slot at position holds null.
		return activity.getString(fragments.get(position).getTitleResId());
	}

	// marks the given page as the current one
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		BaseFragment fragment = (BaseFragment) object;
		// Repeated calls for the same page do nothing; on a change the old page gets setMenuVisibility(false)
		// before the new one gets setMenuVisibility(true).
		if (fragment != currentFragment) {
			if (currentFragment != null) {
				currentFragment.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			currentFragment = fragment;
		}
	}

	public DetailsFragment.PhotoInfo getTrackSortOrder() {
		return poiFragment.getNextInfo();
	}

	public boolean hasPoiFilter() {
		return poiFragment.hasPreviousPhoto();
	}

	public boolean hasTrackFilter() {
		return poiFragment.hasNextPhoto();
	}

	// saves the fragment states
	@Override
	public Parcelable saveState() {
		Bundle state = null;

		// Returns null when there are no saved states and no fragments, which restoreState(Parcelable,
		// ClassLoader) treats as nothing to restore.
		if (savedStates.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
			savedStates.toArray(fss);
			state.putParcelableArray("states", fss);
		}

		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = fragments.get(i);
			if (f != null) {
				if (state == null) {
					state = new Bundle();
				}
				// The key format must match the parsing in restoreState(Parcelable, ClassLoader).
				String key = "f" + i;
				// If one fragment fails to save, the others are still saved.
				try {
					fragmentManager.putFragment(state, key, f);
				} catch (Exception e) {
					// silently drop the exception
				}
			}
		}
		return state;
	}
}
