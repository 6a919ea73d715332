/*
 * Lists signs in an expandable list grouped by container, built off the UI thread, and lets the
 * user select, show or hide, and export them. onCreate shows a wait frame and starts
 * LoadSignsTask, whose adapter is installed on the list with every group expanded. onCreate also
 * adds the activity to TaskQueue, and the queue's stop call closes it. A child tap opens
 * ActivitySignsList, and an OK result from that screen reloads the list. Menu items are shown or
 * hidden from the adapter's selection and visibility state whenever that state changes.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.io.File;

public class ActivitySigns extends BaseActivity implements sollerix.lib.queue.TaskQueue.Task
{

	private ExpandableListView listView;
	private FrameLayout waitFrame;
	private SignExpandableAdapter adapter;
	/**
	 * Request code for ActivitySignsList; only an OK result under this code triggers a reload.
	 */
	private final int signsRequestCode = 1001;
	/**
	 * Last tapped group and child, selected again after each reload; -1 means none.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;
	/**
	 * Menu items kept from onCreateOptionsMenu; they are null until the menu is built, and
	 * setItemVisible skips null items.
	 */
	private MenuItem exportItem;
	private MenuItem selectAllItem;
	private MenuItem selectNoneItem;
	private MenuItem selectInvertItem;
	private MenuItem showAllItem;
	private MenuItem showNoneItem;
	private MenuItem showInvertItem;

	/**
	 * Back finishes with RESULT_OK, the same as the home button.
	 */
	@Override
	protected boolean handlesBack()
	{
		this.finishWithResult(RESULT_OK);
		return true;
	}

	/**
	 * Reports this task to the queue as never active.
	 */
	@Override
	public boolean isActive()
	{
		return false;
	}

	/**
	 * Closes the activity when the queue stops this task.
	 */
	@Override
	public void stop()
	{
		super.finishActivity();
	}

	/**
	 * Stores the position before launching so that a reload can restore it, and passes the
	 * container type id and the entry id. While the adapter is still loading, only the position is
	 * stored.
	 */
	private void openSignsList(int groupPosition, int childPosition)
	{
		selectedGroup = groupPosition;
		selectedChild = childPosition;
		if (adapter != null)
		{
			SignContainer container = (SignContainer) adapter.getGroup(groupPosition);
			SignEntry signEntry = (SignEntry) adapter.getChild(groupPosition, childPosition);
			Intent intent = new Intent(this, ActivitySignsList.class);
			intent.putExtra("args_type", container.getType().getId());
			intent.putExtra("args_id", signEntry.getId());
			super.startActivityForResult(intent, signsRequestCode);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. It installs the change listener, expands every
	 * group, selects the remembered child again, swaps the wait frame for the list and then
	 * refreshes the menu.
	 */
	private void setAdapterAndShow(SignExpandableAdapter adapter)
	{
		this.adapter = adapter;
		this.adapter.setListener(new SignExpandableAdapter.OnChangeListener()
		{
			@Override
			public void onVisibilityChanged()
			{
				updateMenuState();
			}

			@Override
			public void onSelectionChanged()
			{
				updateMenuState();
			}
		});
		listView.setAdapter(adapter);
		for (int i = 0; i < this.adapter.getGroupCount(); i++)
		{
			listView.expandGroup(i);
		}
		if (selectedGroup >= 0 || selectedChild >= 0)
		{
			listView.setSelectedChild(selectedGroup, selectedChild, true);
		}
		waitFrame.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		updateMenuState();
	}

	/**
	 * Any other result is passed on to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == signsRequestCode && resultCode == RESULT_OK)
		{
			loadSigns();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pois);
		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.action_signs);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		listView = (ExpandableListView) super.findViewById(R.id.list);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				openSignsList(groupPosition, childPosition);
				return true;
			}
		});
		waitFrame = (FrameLayout) super.findViewById(R.id.frameWait);

		// Loading starts before the options menu exists; updateMenuState copes with its null
		// items.
		loadSigns();

		// Registers this activity as a task so that the queue can stop it later.
		sollerix.lib.queue.TaskQueue.add(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.getMenuInflater().inflate(R.menu.signs, menu);
		exportItem = menu.findItem(R.id.action_data_export);
		showAllItem = menu.findItem(R.id.action_show_all);
		showNoneItem = menu.findItem(R.id.action_show_none);
		showInvertItem = menu.findItem(R.id.action_show_invert);
		selectAllItem = menu.findItem(R.id.action_select_all);
		selectNoneItem = menu.findItem(R.id.action_select_none);
		selectInvertItem = menu.findItem(R.id.action_select_invert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			return this.finishWithResult(RESULT_OK);
		}
		if (itemId == R.id.action_data_export)
		{
			return this.exportSigns();
		}
		if (itemId == R.id.action_select_all)
		{
			return this.selectAll();
		}
		if (itemId == R.id.action_select_none)
		{
			return this.selectNone();
		}
		if (itemId == R.id.action_select_invert)
		{
			return this.invertSelection();
		}
		if (itemId == R.id.action_show_all)
		{
			return this.showAll();
		}
		if (itemId == R.id.action_show_none)
		{
			return this.showNone();
		}
		if (itemId == R.id.action_show_invert)
		{
			return this.showInvert();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes item visibility each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		updateMenuState();
		return super.onPrepareOptionsMenu(menu);
	}

	private void setItemVisible(MenuItem item, boolean visible)
	{
		if (item != null)
		{
			item.setVisible(visible);
		}
	}

	/**
	 * With no adapter yet, every item is hidden. Otherwise each action shows only when it would
	 * change something: select-all hides when everything is selected, select-none and export hide
	 * when nothing is, and invert shows only for a mixed selection. The show items follow the same
	 * rule for visibility.
	 */
	private void updateMenuState()
	{
		if (adapter == null)
		{
			setItemVisible(exportItem, false);
			setItemVisible(showAllItem, false);
			setItemVisible(showNoneItem, false);
			setItemVisible(showInvertItem, false);
			setItemVisible(selectAllItem, false);
			setItemVisible(selectNoneItem, false);
			setItemVisible(selectInvertItem, false);
		}
		else
		{
			boolean all = adapter.allSelected();
			boolean nothing = adapter.noneSelected();
			setItemVisible(exportItem, !nothing);
			setItemVisible(selectAllItem, !all);
			setItemVisible(selectNoneItem, !nothing);
			setItemVisible(selectInvertItem, !all && !nothing);
			all = adapter.allVisible();
			nothing = adapter.noneVisible();
			setItemVisible(showAllItem, !all);
			setItemVisible(showNoneItem, !nothing);
			setItemVisible(showInvertItem, !all && !nothing);
		}
	}

	private boolean selectAll()
	{
		if (this.adapter != null)
		{
			this.adapter.selectAll();
		}
		updateMenuState();
		return true;
	}

	private boolean selectNone()
	{
		if (this.adapter != null)
		{
			this.adapter.deselectAll();
		}
		updateMenuState();
		return true;
	}

	private boolean invertSelection()
	{
		if (this.adapter != null)
		{
			this.adapter.invertSelection();
		}
		updateMenuState();
		return true;
	}

	private boolean showAll()
	{
		if (adapter != null)
		{
			adapter.showAll();
		}
		return true;
	}

	private boolean showNone()
	{
		if (adapter != null)
		{
			adapter.hideAll();
		}
		return true;
	}

	private boolean showInvert()
	{
		if (adapter != null)
		{
			adapter.toggleVisibility();
		}
		return true;
	}

	/**
	 * Opens the export dialog with the current adapter; the result goes to showExportResult, and
	 * cancelling does nothing.
	 */
	private boolean exportSigns()
	{
		SignsExportDialog dialog = new SignsExportDialog();
		dialog.setCallbacks(this.adapter, new SignsExportDialog.ExportCallback()
		{
			@Override
			public void onResult(boolean success, String file)
			{
				showExportResult(success, file);
			}

			@Override
			public void onCancelled()
			{
			}
		});
		dialog.show(super.getSupportFragmentManager(), "EXPORTSIGNS");
		return true;
	}

	/**
	 * On success, offers to share the written file; on failure, shows a message naming it.
	 */
	private void showExportResult(boolean success, final String file)
	{
		if (success)
		{
			android.view.LayoutInflater inflater = super.getLayoutInflater();
			View titleView = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			new AlertDialog.Builder(ActivitySigns.this)
					.setMessage("\n" + super.getString(R.string.label_export_signs_success, file) + "\n")
					.setPositiveButton(R.string.label_yes, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface confirmDialog, int which)
						{
							shareFile(file);
						}
					}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
		}
		else
		{
			super.showMessage(super.getString(R.string.label_export_signs_failed, file));
		}
	}

	/**
	 * Shares only when the file exists, as an HTML attachment with an empty recipient and a
	 * subject built from the app name and the file name.
	 */
	private void shareFile(String file)
	{
		File exportFile = new File(file);
		if (exportFile.exists())
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			i.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.app_name_sub) + " - " + exportFile.getName());
			i.putExtra(Intent.EXTRA_TEXT, "DATABOOK " + exportFile.getName());
			i.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(exportFile));
			super.startActivity(Intent.createChooser(i, super.getString(R.string.label_share_choose)));
		}
	}

	/**
	 * Hides the list behind the wait frame until the task delivers a new adapter.
	 */
	private void loadSigns()
	{
		waitFrame.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		new LoadSignsTask(this).execute();
	}

	/**
	 * Builds the adapter in doInBackground and hands it to the owner activity in onPostExecute,
	 * which runs on the UI thread.
	 */
	private class LoadSignsTask extends AsyncTask<Void, Void, SignExpandableAdapter>
	{
		private ActivitySigns owner;

		private LoadSignsTask(ActivitySigns owner)
		{
			this.owner = owner;
		}

		protected SignExpandableAdapter loadInBackground(Void... params)
		{
			return new SignExpandableAdapter(owner);
		}

		protected void onLoaded(SignExpandableAdapter adapter)
		{
			owner.setAdapterAndShow(adapter);
		}

		@Override
		protected SignExpandableAdapter doInBackground(Void... params)
		{
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(SignExpandableAdapter adapter)
		{
			onLoaded(adapter);
		}
	}
}
