/*
 * Hosts a ViewPager of data list pages and lets the user check, show, hide, delete, import and
 * export their items through the options menu. Each menu handler acts on the page at
 * pager.getCurrentItem(), and each change sets pointsChanged or tracksChanged. buildIntent packs
 * those flags, the focus ids and an optional import boundary into one intent. That intent either
 * goes back to the caller as the result or opens ActivityMap before this activity finishes. The
 * menu field stays null until the options menu is created, and menu updates before then are
 * skipped.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.GeoBoundingBox;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportNameDialog;
import sollerix.lib.exchange.ImportDialog;
import sollerix.lib.exchange.ImportFileDialog;
import sollerix.lib.maps.data.lists.BaseDataFragment;
import sollerix.lib.maps.data.lists.DataPagerAdapter;
import sollerix.lib.queue.TaskQueue;
import sollerix.lib.utils.DialogTitles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class ActivityData extends BaseActivity implements TaskQueue.Task
{
	/**
	 * Pages are always fetched by the pager's current index, so the adapter and the pager must
	 * both be set before any menu handler or callback runs.
	 */
	private DataPagerAdapter pagerAdapter;
	
	private ViewPager pager;
	/**
	 * Set by onCreateOptionsMenu and onPrepareOptionsMenu; refreshMenu and updateExportItem return
	 * early while it is still null.
	 */
	private Menu menu;
	
	/**
	 * Sent as TRACK_CHANGE and POINT_CHANGE; once set, nothing in this class clears them.
	 */
	private boolean tracksChanged;
	private boolean pointsChanged;
	
	/**
	 * Each stays 0 unless a seek callback stores an id before the map is opened.
	 */
	private long trackFocus;
	private long pointFocus;
	private long routeCommand;
	/**
	 * Text form of the bounds from a successful import, or null when the import gave none.
	 */
	private String boundaryCommand;
	
	/**
	 * With useMap the intent targets ActivityMap for startActivity; otherwise it is an untargeted
	 * intent used as the result. Both carry the same extras.
	 */
	private Intent buildIntent(boolean useMap)
	{
		Intent intent = useMap ? new Intent(this, ActivityMap.class) : new Intent();
		
		intent.putExtra("POINT_CHANGE", pointsChanged); 
		intent.putExtra("TRACK_CHANGE", tracksChanged);
		
		intent.putExtra("TRACK_FOCUS", trackFocus);
		intent.putExtra("POINT_FOCUS", pointFocus);
		
		intent.putExtra("ROUTE_COMMAND", routeCommand);

		// The extra is left out rather than put as null when there are no import bounds.
		if (boundaryCommand != null) 
		{
			intent.putExtra("BOUNDARY_COMMAND", boundaryCommand);
		}
		
		return intent;
	}
	
	private void setItemVisible(int id, boolean visible)
	{
		setActionItemVisible(id, visible, false);
	}
	
	/**
	 * show only promotes the item to an always-shown action and never demotes it. An id not found
	 * in the menu is ignored.
	 */
	private void setActionItemVisible(int id, boolean visible, boolean show)
	{
		MenuItem item = menu.findItem(id);
		
		if (item != null)
		{
			if (show)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			item.setVisible(visible);
		}
	}
	
	@Override
	public boolean isActive()
	{
		return false;
	}
	
	@Override
	public void stop()
	{
		super.finish();
	}
	private void showExportDialog(Shared.ExchangeFile format, String name, boolean compress)
	{
		ExportDialog dlg = new ExportDialog();
		dlg.configure(format, name, true, true, compress);
		dlg.show(getFragmentManager(), "Export");
	}
	
	/**
	 * The chosen file uri becomes the intent data for ImportDialog, whose callback hands the
	 * outcome to onImportResult.
	 */
	private void startImport(Uri uri)
	{
		Intent intent = new Intent();
		intent.setData(uri);
		
		ImportDialog dlg = new ImportDialog();
		dlg.configure(intent, new ImportDialog.ImportCallback() 
		{
			@Override
			public void onImportFinished(boolean wasSuccessful, GeoBoundingBox bounds) 
			{
				onImportResult(wasSuccessful, bounds);
			}
		});
		
		dlg.show(getFragmentManager(), "IMPORTDATA");
	}
	
	private void onImportResult(boolean wasSuccessful, GeoBoundingBox bounds)
	{
		if (wasSuccessful)
		{
			// A failed import changes nothing and leaves the activity open. On success both flags
			// are set, because the result does not say which kind of data changed.
			tracksChanged = true;
			pointsChanged = true;
			
			boundaryCommand = bounds == null ? null : bounds.toString();
			
			// When isStartedFromStart holds, ActivityMap is launched with the extras and this
			// activity ends; otherwise the same extras go back to the caller with RESULT_OK.
			if (isStartedFromStart())
			{
				super.startActivity(buildIntent(true));
				finishActivity();
				
				return;
			}
			else
			{
				finishWithResultIntent(RESULT_OK, buildIntent(isStartedFromStart()));
			}
		}
	}
	
	/**
	 * Only the current page is checked or unchecked. Export visibility is then recomputed over all
	 * pages, since it depends on any page having a checked item.
	 */
	private boolean setSelection(boolean selected)
	{
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.setAllChecked(selected);
		
		updateExportItem();
		
		return true;
	}
	
	private boolean setShowState(boolean visible)
	{
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.setAllVisible(visible);
		
		markDirty();
		
		return true;
	}
	
	private void openMapAndFinish()
	{
		startActivity(buildIntent(true));
		
		super.finish();
	}
	
	/**
	 * Opens ImportFileDialog and passes the picked uri to startImport; the menu event is consumed
	 * either way.
	 */
	private boolean openExportPicker()
	{
		ImportFileDialog dlg = new ImportFileDialog();
		
		dlg.setListener(new ImportFileDialog.FileSelectListener() 
		{
			@Override
			public void onFileSelected(Uri fileUri) 
			{
				startImport(fileUri);
			}
		});
		
		dlg.show(super.getFragmentManager(), "EXPORTDATA");
		
		return true;
	}
	
	/**
	 * Nothing happens when the current page has no checked item. Otherwise a yes/no dialog shows
	 * the page's own delete message, padded by blank lines, and only Yes deletes.
	 */
	private boolean confirmDeleteData()
	{
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		
		if (page.hasCheckedItems())
		{
			View view = DialogTitles.inflateTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
			
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setMessage("\n" + super.getString(page.getDeleteMessageRes()) + "\n")
			.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					deleteCurrent();
				}
			})
			.setNegativeButton(R.string.label_no, null)
			.setCustomTitle(view)
			.create();
			
			dlg.show();
		}

		return true;
	}
	
	/**
	 * The current page is read again when Yes is tapped, so the delete applies to whichever page
	 * is showing then.
	 */
	private void deleteCurrent()
	{
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.deleteChecked();
		
		markDirty();
	}
	
	/**
	 * Page index 0 marks points and any other index marks tracks. For example, hiding all items on
	 * page 1 sets tracksChanged.
	 */
	private void markDirty()
	{
		if (pager.getCurrentItem() == 0)
		{
			pointsChanged = true;
		}
		else
		{
			tracksChanged = true;
		}
	}
	
	private boolean invertSelection()
	{
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.invertAllChecked();
		
		updateExportItem();
		
		return true;
	}
	
	private boolean invertVisibility()
	{
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		page.invertAllVisible();
		
		markDirty();
		
		return true;
	}
	
	/**
	 * Visibility actions are hidden entirely on pages that do not support visibility.
	 */
	private void refreshMenu()
	{
		if (menu == null)
		{
			return;
		}
		
		BaseDataFragment page = (BaseDataFragment) pagerAdapter.getItem(pager.getCurrentItem());
		
		// Select-all is hidden once areAllChecked(true) holds, and select-none once
		// areAllChecked(false) holds. Invert only needs the page to have items.
		setItemVisible(R.id.action_select_all, !page.areAllChecked(true));
		setItemVisible(R.id.action_select_none, !page.areAllChecked(false));
		setItemVisible(R.id.action_select_invert, page.hasItems());
		
		if (page.isVisibilitySupported())
		{
			setItemVisible(R.id.action_show_all, !page.areAllVisible(true));
			setItemVisible(R.id.action_show_none, !page.areAllVisible(false));
			setItemVisible(R.id.action_show_invert, page.hasItems());
		}
		else
		{
			setItemVisible(R.id.action_show_all, false);
			setItemVisible(R.id.action_show_none, false);
			setItemVisible(R.id.action_show_invert, false);
		}
		
		setActionItemVisible(R.id.action_delete_data, page.hasCheckedItems(), false);
		
		updateExportItem();
	}
	
	/**
	 * Export is offered when any page, not just the current one, has a checked item, and it is
	 * pinned as an always-shown action.
	 */
	private void updateExportItem()
	{
		if (menu == null)
		{
			return;
		}
		
		boolean enable = false;
		
		for (BaseDataFragment page : pagerAdapter.getPages())
		{
			if (page.hasCheckedItems())
			{
				enable = true;
				break;
			}
		}
		
		setActionItemVisible(R.id.action_data_export, enable, true);
	}
	
	/**
	 * The any-page check runs again at click time; with nothing checked only a message is shown.
	 * Otherwise ExportNameDialog collects format, name and compression and hands them to
	 * showExportDialog.
	 */
	private boolean exportData()
	{
		boolean hasSelected = false;
		
		for (BaseDataFragment page : pagerAdapter.getPages())
		{
			if (page.hasCheckedItems())
			{
				hasSelected = true;
				break;
			}
		}
		
		if (!hasSelected)
		{
			showMessageRes(R.string.msg_export_no_items);
		}
		else
		{
			ExportNameDialog dlg = new ExportNameDialog();
			
			dlg.setListener(new ExportNameDialog.ExportListener()
			{
				@Override
				public void onExport(Shared.ExchangeFile format, String name, boolean compress) 
				{
					showExportDialog(format, name, compress);
				}
			});
			
			dlg.show(super.getFragmentManager(), "ExportName");
		}
		
		return true;
	}
	
	/**
	 * Back returns the flags and ids to the caller with RESULT_OK, the same way the home button
	 * does.
	 */
	@Override
	protected boolean handlesBack()
	{
		return finishWithResultIntent(RESULT_OK, buildIntent(false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_data);

		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.menu_data);
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Each seek callback records one id and then opens the map; data and reload events refresh
		// the whole menu or only the export item.
		pagerAdapter = new DataPagerAdapter(getSupportFragmentManager(), this);
		pagerAdapter.setListener(new DataPagerAdapter.PagerListener() 
		{
			@Override
			public void onSeekOne(long trackId) 
			{
				trackFocus = trackId;
				
				openMapAndFinish();
			}
			
			@Override
			public void onSeekTwo(long pointId) 
			{
				pointFocus = pointId;
				
				openMapAndFinish();
			}
			
			@Override
			public void onSeekThree(long routeId) 
			{
				routeCommand = routeId;
				
				openMapAndFinish();
			}

			@Override
			public void onDataChanged() 
			{
				refreshMenu();
			}

			@Override
			public void onCheckChanged() 
			{
				tracksChanged = true;
			}

			@Override
			public void onVisibilityChanged() 
			{
				pointsChanged = true;
			}

			@Override
			public void onReload() 
			{
				updateExportItem();
			}
		});
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(pagerAdapter.getStartPage());
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int arg0) 
			{
				refreshMenu();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		TaskQueue.add(this);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		this.menu = menu;
		
		MenuInflater inflater = super.getMenuInflater();
		inflater.inflate(R.menu.data, menu);
		
		refreshMenu();
		
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			return finishWithResultIntent(RESULT_OK, buildIntent(false));
		} 
		else if (id == R.id.action_select_all)
		{
			return setSelection(true);
		}
		else if (id == R.id.action_select_none)
		{
			return setSelection(false);
		}
		else if (id == R.id.action_select_invert)
		{
			return invertSelection();
		}
		else if (id == R.id.action_show_all)
		{
			return setShowState(true);
		}
		else if (id == R.id.action_show_none)
		{
			return setShowState(false);
		}
		else if (id == R.id.action_show_invert)
		{
			return invertVisibility();
		}
		else if (id == R.id.action_data_export)
		{
			return exportData();
		}
		else if (id == R.id.action_delete_data)
		{
			return confirmDeleteData();
		}
		else if (id == R.id.action_import_data)
		{
			return openExportPicker();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		this.menu = menu;
		
		refreshMenu();
		
		return super.onPrepareOptionsMenu(menu);
	}
}
