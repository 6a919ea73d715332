/*
 * Supplies HelpFragment pages to a ViewPager through FragmentStatePagerAdapter and funnels each
 * page's HelpListener events into one PagerListener. Pages are built either from parsed
 * HelpSection objects or from parallel title and type arrays. One of the two setters must run
 * before the pager asks for a count or an item, because fragments is null until then. A page link
 * names another page by its type and is turned into a tab selection.
 */
package sollerix.lib.help;

import sollerix.lib.cache.CacheEntry;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class HelpPagerAdapter extends FragmentStatePagerAdapter {

    public interface PagerListener {
        void onPaths();

        void onTabSelected(int index);
        void onAdventureSelected(long id);
        void onPhotoSelected(CacheEntry cacheEntry);
        void onPoiSelected(Poi poi);

        void onGif(String url);

        void onPage(String page);
    }

    /**
     * The index is the pager position, and getItem returns the same instance for a position on
     * every call.
     */
    private HelpFragment[] fragments;
    private String[] titles;
    private PagerListener listener;
    private Context context;

    public HelpPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    public void setPages(HelpSectionList pages) {
        // Section 0 is skipped, so pages must hold at least one entry; for example, four sections
        // give three pages, built from sections 1 to 3.
        fragments = new HelpFragment[pages.size() - 1];
        titles = new String[pages.size() - 1];
        // The template is read once and wrapped around every section body.
        String helpBody = HelpLoader.loadDefaultHelp(context.getAssets());
        for (int i = 1; i < pages.size(); i++) {
            HelpSection section = pages.get(i);
            fragments[i - 1] = createPage(context, section.getTitle(), section.getId(), HelpLoader.wrapBody(helpBody, section.getBody()));
            titles[i - 1] = section.getTitle();
        }
    }

    private HelpFragment createPage(Context context, String title, String type, String content) {
        HelpFragment page = new HelpFragment(context, title, type, content);
        page.setListener(new HelpFragment.HelpListener() {
            @Override
            public void onPathsRequested() {
                dispatchPaths();
            }

            @Override
            public void onPhotoRequested(CacheEntry cacheEntry) {
                dispatchPhoto(cacheEntry);
            }

            @Override
            public void onAdventureRequested(Adventure adventure) {
                // Only the adventure's id is passed on to the pager listener.
                dispatchAdventure(adventure.getTnId());
            }

            @Override
            public void onPoiRequested(Poi poi) {
                dispatchPoi(poi);
            }

            @Override
            public void onGifRequested(String url) {
                dispatchGif(url);
            }

            @Override
            public void onPageRequested(String page) {

                selectPageByType(page);
            }

            @Override
            public void onPanoramaRequested(String url) {
                dispatchPage(url);
            }
        });
        return page;
    }

    private void dispatchAdventure(long id) {
        if (listener != null) {
            listener.onAdventureSelected(id);
        }
    }

    private void dispatchPhoto(CacheEntry cacheEntry) {
        if (listener != null) {
            listener.onPhotoSelected(cacheEntry);
        }
    }

    private void dispatchPoi(Poi poi) {
        if (listener != null) {
            listener.onPoiSelected(poi);
        }
    }

    private void selectPageByType(String page) {
        // The first page whose type equals the link text becomes the selected tab, and nothing
        // happens when no page matches. Pages from setPagesFromNames carry the prefix in their
        // type, so links to them must include it.
        for (int i = 0; i < fragments.length; i++) {
            HelpFragment fragment = fragments[i];
            if (fragment.getType().equals(page)) {
                selectTab(i);
                break;
            }
        }
    }

    private void dispatchGif(String url) {
        if (listener != null) {
            listener.onGif(url);
        }
    }

    private void dispatchPaths() {
        // Calls the listener directly, so a listener must be set before any paths link is clicked.
        listener.onPaths();
    }

    private void dispatchPage(String page) {
        if (listener != null) {
            listener.onPage(page);
        }
    }

    private void selectTab(int index) {
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    public void setPagesFromNames(String[] titles, String[] types, String prefix) {
        // Content is left empty, so each page builds its HTML from the asset named by the prefix
        // plus its type. titles is not filled here, while getPageTitle reads titles from the
        // fragments.
        fragments = new HelpFragment[titles.length];
        for (int i = 0; i < titles.length; i++) {
            fragments[i] = createPage(context, titles[i], prefix + types[i], "");
        }
    }

    public String[] getTitles() {
        return titles;
    }

    @Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
        return fragments[position].getTitle();
	}

}
