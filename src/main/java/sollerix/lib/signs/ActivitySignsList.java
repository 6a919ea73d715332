/*
 * Shows the signs that belong to one adventure, one track or no container in a list, loading them
 * off the UI thread. onCreate reads the container type and id from the launching intent. loadSigns
 * then hides the list behind a wait frame while LoadSignsTask builds a SignListAdapter in the
 * background and hands it to bindAdapter on the UI thread. Tapping a row opens ActivitySign, and a
 * RESULT_OK reply reloads the list; a delete from the adapter asks for confirmation, removes rows
 * and reloads. The dataChanged flag decides whether leaving the screen reports RESULT_OK to the
 * caller.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.tracking.Track;
import sollerix.lib.utils.DialogTitles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySignsList extends BaseActivity
{
	/**
	 * Runs SignList.loadByContainer in doInBackground and passes the finished adapter to
	 * onPostExecute, so database reads stay off the UI thread while view updates happen on it.
	 */
	private class LoadSignsTask extends AsyncTask
	{
		private ActivitySignsList owner;
		private SignContainer.ContainerType containerType;

		public LoadSignsTask(ActivitySignsList owner, SignContainer.ContainerType containerType)
		{
			this.owner = owner;
			this.containerType = containerType;
		}

		protected SignListAdapter buildAdapter(Long... params)
		{
			// params[0] is the container id, which loadSigns passes as the only element of the
			// array.
			SignList signs = SignList.loadByContainer(this.containerType, (long)params[0]);
			return new SignListAdapter(this.owner, signs);
		}

		protected void showAdapter(SignListAdapter adapter)
		{
			owner.bindAdapter(adapter);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return buildAdapter((Long[])params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showAdapter((SignListAdapter)result);
		}
	}

	private ActionBar actionBar;
	private ListView listView;

	private FrameLayout waitFrame;

	/**
	 * Replaced on each reload; openSign reads rows from it by list position.
	 */
	private SignListAdapter adapter;

	private SignContainer.ContainerType containerType = SignContainer.ContainerType.Alone;
	private long containerId;

	/**
	 * Set once a delete runs; navigateBack then finishes with RESULT_OK so the caller knows to
	 * refresh.
	 */
	private boolean dataChanged;
	/**
	 * Tags requests to ActivitySign so onActivityResult can tell its replies from other results.
	 */
	private final int requestCode = 1001;
	/**
	 * Position of the row last opened; bindAdapter scrolls back to it after a reload, and -1 means
	 * none has been opened yet.
	 */
	private int selectedPosition = -1;

	private void confirmDelete(long signId)
	{
		View titleView = DialogTitles.inflateTitle(getLayoutInflater(), R.drawable.ic_launcher,
			this.getString(R.string.app_name));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("\n" + this.getString(R.string.msg_delete_sign_post) + "\n");
		alert.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				deleteSign(signId);
			}
		});
		alert.setNegativeButton(R.string.label_no, null);
		alert.setCustomTitle(titleView);
		alert.show();
	}

	/**
	 * Called on the UI thread from onPostExecute; wires each row's delete action to confirmDelete,
	 * restores the last opened position and swaps the wait frame for the list.
	 */
	private void bindAdapter(SignListAdapter adapter)
	{
		this.adapter = adapter;
		this.adapter.setListener(new SignListAdapter.OnDeleteListener()
		{
			@Override
			public void onDelete(long id)
			{
				confirmDelete(id);
			}
		});
		listView.setAdapter(adapter);
		if (this.selectedPosition >= 0)
		{
			listView.setSelection(selectedPosition);
		}
		waitFrame.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void deleteSign(long signId)
	{
		SQLiteDatabase db = Databases.signsWritable();
		// Removes the sign and every sign whose parent is it, then the items of that sign, all
		// through one writable connection.
		db.execSQL("delete from signs where _id = " + signId + " or parent = " + signId);
		db.execSQL("delete from sign_items where sign_id = " + signId);
		db.close();
		this.dataChanged = true;
		// Reloads so the list reflects the deletion.
		loadSigns();
	}

	private void openSign(int position)
	{
		this.selectedPosition = position;
		Sign sign = (Sign)adapter.getItem(position);
		Intent intent = new Intent(ActivitySignsList.this, ActivitySign.class);
		intent.putExtra("args_sign_id", sign.getId());
		startActivityForResult(intent, this.requestCode);
	}

	private void updateSubtitle()
	{
		// Alone containers or an id of 0 keep the default subtitle set in onCreate; any type other
		// than Adventure that reaches here is read as a track.
		if (this.containerType != SignContainer.ContainerType.Alone && this.containerId != 0)
		{
			String subTitle;
			if (this.containerType == SignContainer.ContainerType.Adventure)
			{
				Adventure a = new Adventure(this.containerId);
				subTitle = a.getLocalizedName(true).trim();
			}
			else
			{
				Track track = new Track();
				track.loadFromDatabase(this.containerId);
				subTitle = track.getName().trim();
			}
			// An empty name leaves the default subtitle in place.
			if (subTitle.length() != 0)
			{
				actionBar.setSubtitle(subTitle);
			}
		}
	}

	private void loadSigns()
	{
		waitFrame.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		LoadSignsTask task = new LoadSignsTask(this, this.containerType);
		task.execute(new Long[]{this.containerId});
	}

	/**
	 * Always returns true, so both the back handler and the home button treat the event as
	 * consumed.
	 */
	private boolean navigateBack()
	{
		if (this.dataChanged)
		{
			finishWithResult(RESULT_OK);
		}
		else
		{
			finishActivity();
		}
		return true;
	}

	@Override
	protected boolean handlesBack()
	{
		return navigateBack();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful reply to this activity's own request reloads; every other result goes
		// to the base class.
		if (requestCode == this.requestCode && resultCode == RESULT_OK)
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
		setContentView(R.layout.fragment_data);
		actionBar = getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.action_signs);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openSign(position);
			}
		});
		waitFrame = (FrameLayout)findViewById(R.id.frameWait);
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing args_type yields 0, which matches no ContainerType id, so fromId falls
			// back to Alone.
			this.containerType = SignContainer.ContainerType.fromId(
				intent.getLongExtra("args_type", 0));
			this.containerId = intent.getLongExtra("args_id", 0);
		}
		// updateSubtitle runs right after the task starts, on the UI thread, while the signs are
		// still loading.
		loadSigns();
		updateSubtitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return item.getItemId() == android.R.id.home ? navigateBack() :
			   super.onOptionsItemSelected(item);
	}
}
