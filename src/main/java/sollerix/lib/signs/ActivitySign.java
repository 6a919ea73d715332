/*
 * Edits one sign from intent extras: the user fills in names, comment, height and a photo, and the
 * sign is persisted on save. onCreate binds the views first. loadIntentData then either loads an
 * existing sign by id or builds a new Complex sign at a passed track point, and the fields are
 * filled from that sign before initialized is set. Sector taps open edit dialogs whose results
 * update the sign and set signChanged. The camera button leads to capture or a gallery pick, whose
 * results come back through onActivityResult into loadPhoto. Save checks the name, may ask about
 * the pending projected point, and then saveSign persists the sign and finishes; back and home
 * both go through confirmExit.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

public class ActivitySign extends BaseActivity
		implements sollerix.lib.controls.SignControl.OnSignClickListener
{
	/**
	 * Sector view that shows the sign's children and photo; its clicks come back through
	 * onSectorClick and onCameraClick.
	 */
	private sollerix.lib.controls.SignControl signControl;
	private sollerix.lib.signs.autocomplete.AutoCompleteView nameText;
	private sollerix.lib.signs.autocomplete.AutoCompleteView nameEnText;
	private TextView commentText;
	private TextView heightText;
	private ActionBar actionBar;
	private Sign sign;
	/**
	 * Set by sector edits and by name edits after setup; while true, confirmExit asks before
	 * leaving.
	 */
	private boolean signChanged;
	/**
	 * Read from the args_tracking extra; a new sign gets track id -1 when it is true and 0
	 * otherwise.
	 */
	private boolean trackingEnabled;
	/**
	 * Becomes true only as the last step of onCreate.
	 */
	private boolean initialized;
	/**
	 * Path of the photo being captured or picked; after createImageFile it carries a "file:"
	 * prefix, which is stripped again before any file access.
	 */
	private String photoPath;
	/**
	 * Static, so all instances share it; onCreate overwrites it with the current screen
	 * orientation, and applyOrientation requests that value.
	 */
	private static int requestedOrientation = 1000000;

	/**
	 * Finds the autocomplete field by id and attaches a SearchWatcher of the given search type, so
	 * its text changes and chosen suggestions reach the listener.
	 */
	private sollerix.lib.signs.autocomplete.AutoCompleteView bindAutoComplete(int resId,
			sollerix.lib.signs.autocomplete.SearchData.SearchType type,
			sollerix.lib.signs.autocomplete.SearchWatcher.SearchListener listener)
	{
		sollerix.lib.signs.autocomplete.AutoCompleteView autoCompleteTextView = ((sollerix.lib.signs.autocomplete.AutoCompleteView) super
				.findViewById(resId));
		autoCompleteTextView.addTextChangedListener(new sollerix.lib.signs.autocomplete.SearchWatcher(type, this,
				autoCompleteTextView, listener));
		return autoCompleteTextView;
	}

	/**
	 * Resolves a content uri to a file path through its _data column. Returns null for a null uri,
	 * when reading the document id throws, or when the cursor or its value is null, since that
	 * NullPointerException is swallowed.
	 */
	@SuppressLint("NewApi")
	private String getPathFromUri(Uri contentUri)
	{
		String res = null;
		if (contentUri != null)
		{
			String[] proj = { "_data" };
			String wholeID;
			Cursor cursor = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
					&& android.provider.DocumentsContract.isDocumentUri(this, contentUri)
					&& android.provider.DocumentsContract.getDocumentId(contentUri).contains(":"))
			{
				try
				{
					wholeID = android.provider.DocumentsContract.getDocumentId(contentUri);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return res;
				}
				// For a documents uri on KITKAT and later the document id is split at the colon, and
				// the part after it is looked up in MediaStore images, e.g. "image:42" gives id 42.
				String id = wholeID.split(":")[1];
				String sel = android.provider.MediaStore.Images.Media._ID + "=?";
				cursor = this.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
						sel, new String[] { id }, null);
			}
			else
			{
				// Any other uri is queried directly for its _data column.
				cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
			}
			try
			{
				int column_index = cursor.getColumnIndex("_data");
				cursor.moveToFirst();
				res = cursor.getString(column_index).toString();
				cursor.close();
			}
			catch (NullPointerException e)
			{
			}
		}
		return res;
	}

	/**
	 * Adds the child returned by the edit dialog to this sign and fills its sector; nothing is
	 * stored until saveSign runs.
	 */
	private void applySign(Sign modified)
	{
		sign.addChild(modified);
		signControl.setSectorFilled(modified);
		super.hideKeyboard();
		signChanged = true;
	}

	/**
	 * Redraws every sector from the activity's own sign field after the items dialog saved it.
	 */
	private void refreshSign(Sign sign, Sign.Direction direction)
	{
		signControl.setSignItems(this.sign);
		super.hideKeyboard();
		signChanged = true;
	}

	/**
	 * Below API 11 there is no PopupMenu, so the camera starts directly, and only when the device
	 * reports a camera. Otherwise a popup offers both picking and taking a picture.
	 */
	private void showPictureMenu(View view)
	{
		PackageManager pm = this.getPackageManager();
		boolean photoCapable = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (android.os.Build.VERSION.SDK_INT < 11)
		{
			if (photoCapable)
			{
				takePicture();
			}
		}
		else
		{
			android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(this, view);
			android.view.MenuInflater menuInflater = popupMenu.getMenuInflater();
			menuInflater.inflate(R.menu.picture, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					int itemId = item.getItemId();
					if (itemId == R.id.action_select_picture)
					{
						pickPicture();
					}
					else if (itemId == R.id.action_take_picture)
					{
						takePicture();
					}
					return true;
				}
			});
			popupMenu.show();
		}
	}

	/**
	 * Recreates the file empty and writable by all users; any exception is swallowed, so the
	 * caller gets the File object either way.
	 */
	private void prepareFile(File file)
	{
		try
		{
			if (file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			file.setWritable(true, false);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Moves the sign onto its pending projected point before running the normal save.
	 */
	private void saveAtProjectedPoint(String name)
	{
		sign.applyPendingPoint();
		saveSign(name);
	}

	/**
	 * An empty or non-numeric height is asked for again and nothing is saved. A persist result of
	 * 0 leaves the activity open and saves no autocomplete entry.
	 */
	private void saveSign(String name)
	{
		// The names and comment are copied into the sign before the height is parsed, so a
		// rejected height still leaves them set on the in-memory sign.
		sign.setNameNat(name);
		sign.setNameEn(this.nameEnText.getText().toString());
		sign.setComment(this.commentText.getText().toString());
		try
		{
			sign.setHeight(Integer.parseInt(this.heightText.getText().toString()));
		}
		catch (NumberFormatException ex)
		{
			this.showMessageRes(R.string.alert_height);
			this.heightText.requestFocus();
			return;
		}
		// On success the name pair is stored for autocomplete, the map's adventures are refreshed
		// and the activity finishes with RESULT_OK.
		long result = sign.persist();
		if (result != 0)
		{
			sollerix.lib.signs.autocomplete.SearchData.saveEntry(sign.getNameNat(), sign.getNameEn());
			ActivityMap.refreshAdventuresStatic();
			super.finishWithResult(RESULT_OK);
		}
	}

	/**
	 * An empty path clears the photo. Otherwise the bounds are read first, and the image is
	 * decoded with a sample size of the smaller of width/48 and height/48; for example, 3000x4000
	 * gives min(62, 83) = 62. Images under 48 pixels on a side give 0, which the decoder treats as
	 * 1. A missing file leaves sign and control unchanged, and a failed decode clears both.
	 */
	private void loadPhoto(String photoPath)
	{
		try
		{
			if (TextUtils.isEmpty(photoPath))
			{
				sign.setPhoto("");
				signControl.setPhoto(null);
			}
			else
			{
				// strip a "file:" style scheme prefix
				int idx = photoPath.indexOf(":");
				if (idx > 0)
				{
					photoPath = photoPath.substring(idx + 1);
				}
				File photoFile = new File(photoPath);
				if (photoFile.exists())
				{
					sollerix.lib.utils.FileUtils.notifyMediaScanner(photoFile);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					android.graphics.BitmapFactory.decodeFile(photoPath, options);
					int width = options.outWidth;
					int height = options.outHeight;
					int size = Math.min(width / 48, height / 48);
					options.inJustDecodeBounds = false;
					options.inSampleSize = size;
					Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(photoPath, options);
					if (bitmap != null)
					{
						sign.setPhoto(photoPath);
						signControl.setPhoto(bitmap);
					}
					else
					{
						sign.setPhoto("");
						signControl.setPhoto(null);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			AppBase.getInstance().getCrashLogger().logException(ex, getClass());
		}
	}

	private void onNameChanged()
	{
		// Edits are ignored until onCreate finishes, so filling the fields from the loaded sign
		// does not count as a change.
		if (this.initialized)
		{
			this.signChanged = true;
		}
	}

	/**
	 * Returns false when there is no intent, or when neither a sign id nor a point was passed;
	 * onCreate then leaves the fields empty and sign stays null.
	 */
	private boolean loadIntentData()
	{
		boolean result = true;
		Intent intent = super.getIntent();
		if (intent == null)
		{
			result = false;
		}
		else
		{
			trackingEnabled = intent.getBooleanExtra("args_tracking", false);
			long idSign = intent.getLongExtra("args_sign_id", 0);
			long idAdventure = intent.getLongExtra("args_adventure_id", 0);
			long track = trackingEnabled ? -1 : 0;
			TrackPoint point = intent.getParcelableExtra("args_sign_point");
			if (idSign == 0)
			{
				if (point == null)
				{
					result = false;
				}
				else
				{
					// A new sign is Complex and tied to the adventure id from the extras, which is
					// 0 when absent.
					sign = new Sign(Sign.Type.Complex, idAdventure, point);
					sign.setTrackId(track);
					if (idAdventure > 0)
					{
						// For a named adventure the default name is that name plus the next
						// ordinal; for example, adventure "Ridge" with 4 stored signs gives "Ridge
						// - 5".
						Adventure a = new Adventure(idAdventure);
						String nameNat = a == null ? "" : a.getName();
						if (nameNat != null && nameNat.length() > 0)
						{
							SQLiteDatabase database = Databases.signsReadable();
							Cursor cursor = database.rawQuery(
									"select count(_id) from signs where adv_id = " + idAdventure, null);
							if (cursor.moveToFirst())
							{
								int count = 1 + cursor.getInt(0);
								nameNat = nameNat + " - " + count;
							}
							cursor.close();
							database.close();
							sign.setNameNat(nameNat);
						}
					}
					this.actionBar.setSubtitle(R.string.sign_add_pole);
				}
			}
			else
			{
				// An existing sign is loaded from storage and its name is shown as the subtitle.
				sign = new Sign(idSign);
				sign.load();
				this.actionBar.setSubtitle(sign.getNameNat());
			}
		}
		return result;
	}

	/**
	 * A name that is blank after trimming is rejected. When the sign has both a position and a
	 * pending point more than zero apart, a dialog that cannot be dismissed offers saving at the
	 * projected point, at the real point, or cancelling. Otherwise the sign is saved directly. The
	 * method returns true so that the menu event counts as handled.
	 */
	private boolean onSaveClicked()
	{
		final String name = this.nameText.getText().toString().trim();
		if (name.length() == 0)
		{
			this.showMessageRes(R.string.alert_name);
			this.nameText.requestFocus();
		}
		else
		{
			double distance = 0;
			if (sign.getPosition() != null && sign.getPendingPoint() != null)
			{
				distance = sign.getPosition().distanceTo(sign.getPendingPoint());
			}
			if (distance > 0)
			{
				android.view.LayoutInflater inflater = super.getLayoutInflater();
				android.view.View titleView = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
						super.getString(R.string.app_name));
				AlertDialog dialog = new AlertDialog.Builder(ActivitySign.this)
						.setMessage("\n" + super.getString(R.string.msg_sign_projected_point, distance) + "\n")
						.setPositiveButton(R.string.label_projected_point,
								new android.content.DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface confirmDialog, int which)
									{
										saveAtProjectedPoint(name);
									}
								})
						.setNegativeButton(R.string.label_real_point,
								new android.content.DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface confirmDialog, int which)
									{
										saveSign(name);
									}
								})
						.setNeutralButton(R.string.label_cancel, null)
						.setCustomTitle(titleView)
						.setCancelable(false)
						.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			else
			{
				saveSign(name);
			}
		}
		return true;
	}

	/**
	 * With changes, asks first: the positive button finishes through finishActivity2 without
	 * saving, and the negative one keeps the activity open. Without changes, the activity finishes
	 * at once.
	 */
	private boolean confirmExit()
	{
		if (signChanged)
		{
			android.view.LayoutInflater inflater = super.getLayoutInflater();
			android.view.View titleView = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			new AlertDialog.Builder(ActivitySign.this)
					.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface confirmDialog, int which)
						{
							finishActivity2();
						}
					}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
		}
		else
		{
			restoreOrientation();
			super.finishActivity();
		}
		return true;
	}

	/**
	 * Back goes through confirmExit, which reports the event as handled.
	 */
	@Override
	protected boolean handlesBack()
	{
		return this.confirmExit();
	}

	private void finishActivity2()
	{
		super.finishActivity();
	}

	/**
	 * Opens a chooser for any image content; the result comes back under request code 2002.
	 */
	private void pickPicture()
	{
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.label_select_picture)), 2002);
	}

	/**
	 * Pauses tracking before the camera starts; onActivityResult or the exception handler resumes
	 * it. Returns true only when a camera app resolves and the target file could be created. The
	 * photo uri goes through the FileProvider authority built from the package name plus
	 * ".fileprovider".
	 */
	private boolean takePicture()
	{
		boolean result = false;
		TrackingService.pause();
		try
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (intent.resolveActivity(this.getPackageManager()) != null)
			{
				File file = null;
				try
				{
					file = createImageFile();
				}
				catch (Exception ex)
				{
					AppBase.getInstance().getCrashLogger().logException(ex, getClass());
				}
				if (file != null)
				{
					Uri photoUri = android.support.v4.content.FileProvider.getUriForFile(this,
							this.getPackageName() + ".fileprovider", file);
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(intent, 2001);
					result = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			AppBase.getInstance().getCrashLogger().logException(ex, getClass());
			TrackingService.resume();
		}
		return result;
	}

	/**
	 * Names the file from the current time to the second and places it in the public Pictures
	 * directory; photoPath keeps its path with a "file:" prefix.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile()
	{
		String timeStamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = timeStamp + ".jpg";
		File picturesDir = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File result = new File(picturesDir, fileName);
		this.prepareFile(result);
		this.photoPath = "file:" + result.getAbsolutePath();
		return result;
	}

	/**
	 * The sector index is turned into a direction for the dialog's letter label. A Simple sign
	 * edits its items in SignItemsDialog. A Complex sign edits its child for that direction in
	 * SignEditDialog, and a new Simple child linked to this sign's id is created when none exists
	 * yet.
	 */
	@Override
	public void onSectorClick(int index)
	{
		super.hideKeyboard();
		Sign.Direction direction = Sign.Direction.fromAngle(index);
		int strRes = direction.getNextLetterRes();
		if (sign.getType() == Sign.Type.Simple)
		{
			SignItemsDialog dialog = new SignItemsDialog();
			dialog.setSign(this.sign, index);
			dialog.setListener(new SignItemsDialog.SignItemsListener()
			{
				@Override
				public void onSaved(Sign sign, Sign.Direction direction)
				{
					refreshSign(sign, direction);
				}
			});
			dialog.show(super.getSupportFragmentManager(), "Sign");
		}
		else
		{
			boolean isNew = false;
			Sign child = sign.getChildren().findByDirectionValue(index);
			if (child == null)
			{
				isNew = true;
				child = new Sign(Sign.Type.Simple, 0, null);
				child.setDirection(index);
				child.setParentId(sign.getId());
			}
			SignEditDialog dialog = new SignEditDialog();
			dialog.setSign(child, isNew, strRes);
			dialog.setSignListener(new SignEditDialog.SignSaveListener()
			{
				@Override
				public void onSignSaved(Sign sign)
				{
					applySign(sign);
				}
			});
			dialog.show(super.getSupportFragmentManager(), "Sign");
		}
	}

	/**
	 * Requests the stored orientation again before showing the picture menu.
	 */
	@Override
	public void onCameraClick()
	{
		applyOrientation();
		showPictureMenu(signControl);
	}

	/**
	 * For request code 2001 (capture), a success loads the prepared file and anything else deletes
	 * it. For 2002 (pick), the returned uri is first resolved to a path. Tracking resumes after
	 * any request code, even when handling throws.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (requestCode == 2001)
			{
				if (resultCode == RESULT_OK)
				{
					loadPhoto(photoPath);
				}
				else
				{
					try
					{
						// the stored path carries a "file:" prefix
						String path = photoPath;
						int idx = path.indexOf(":");
						if (idx > 0)
						{
							path = path.substring(idx + 1);
						}
						File photoFile = new File(path);
						photoFile.delete();
					}
					catch (Exception ex)
					{
						AppBase.getInstance().getCrashLogger().logException(ex, getClass());
					}
				}
			}
			if (requestCode == 2002 && data != null && data.getData() != null)
			{
				this.photoPath = getPathFromUri(data.getData());
				loadPhoto(photoPath);
			}
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getCrashLogger().logException(ex, getClass());
		}
		TrackingService.resume();

	}

	/**
	 * Passes null to super, so no saved state is restored; the sign is rebuilt from the intent
	 * each time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(null);
		super.setContentView(R.layout.activity_sign);

		// The current orientation is read before the views are set up and requested at the end of
		// onCreate.
		requestedOrientation = sollerix.lib.Shared.getScreenOrientation(this);

		actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		signControl = ((sollerix.lib.controls.SignControl) super.findViewById(R.id.signControl));
		signControl.setOnSignControlOnClickListener(this);
		// Choosing a suggestion in one name field copies the chosen name into the other field;
		// edits in either field mark the sign as changed once setup is done.
		nameText = bindAutoComplete(R.id.txtName, sollerix.lib.signs.autocomplete.SearchData.SearchType.Native,
				new sollerix.lib.signs.autocomplete.SearchWatcher.SearchListener()
				{
					@Override
					public void onSearchChanged()
					{
						onNameChanged();
					}

					@Override
					public void onItemChosen(String name)
					{
						nameEnText.setText(name);
					}
				});
		nameEnText = bindAutoComplete(R.id.txtNameEn, sollerix.lib.signs.autocomplete.SearchData.SearchType.English,
				new sollerix.lib.signs.autocomplete.SearchWatcher.SearchListener()
				{
					@Override
					public void onSearchChanged()
					{
						onNameChanged();
					}

					@Override
					public void onItemChosen(String name)
					{
						nameText.setText(name);
					}
				});
		commentText = (TextView) super.findViewById(R.id.txtComment);
		heightText = (EditText) super.findViewById(R.id.txtHeight);

		boolean loaded = loadIntentData();
		// The fields are filled only when the intent data loaded; the height is shown as a plain
		// integer.
		if (loaded)
		{
			signControl.setType(sign.getType());
			for (Sign child : sign.getChildren())
			{
				signControl.setSectorFilled(child);
			}
			nameText.setText(sign.getNameNat());
			nameEnText.setText(sign.getNameEn());
			commentText.setText(sign.getComment());
			heightText.setText(Integer.toString(sign.getHeight()));
			loadPhoto(sign.getPhoto());
		}
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.applyOrientation();
		this.initialized = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.getMenuInflater().inflate(R.menu.sign, menu);
		return true;
	}

	/**
	 * Home goes through confirmExit just like back, and save runs onSaveClicked.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			return this.confirmExit();
		}
		if (itemId == R.id.actions_sign_save)
		{
			return this.onSaveClicked();
		}
		return super.onOptionsItemSelected(item);
	}

	private void applyOrientation()
	{
		super.setRequestedOrientation(requestedOrientation);
	}

	private void restoreOrientation()
	{
		if (requestedOrientation == 1000000)
		{
		}
	}
}
