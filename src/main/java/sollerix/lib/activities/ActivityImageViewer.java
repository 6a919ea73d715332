package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.controls.GifImageView;
import sollerix.lib.controls.TouchImageView;
import sollerix.lib.maps.data.adventures.details.DetailsFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ActivityImageViewer extends BaseActivity implements TouchImageView.OnCloseListener {

	private TouchImageView imageViewer;
	private GifImageView gifViewer;
	private boolean isGif;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView previousButton;
	private ImageView nextButton;
	private ActivityAdventureDetails adventure;
	private String gifTitles[];

	/**
	 * Uses INVISIBLE rather than GONE, so the layout keeps its space; both buttons stay hidden
	 * when no details activity instance exists.
	 */
	private void updateButtons() {
		previousButton.setVisibility(adventure != null && adventure.hasPreviousItem() ? View.VISIBLE : View.INVISIBLE);
		nextButton.setVisibility(adventure != null && adventure.hasNextItem() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * In GIF mode the file goes to the GIF view together with the frame titles. Otherwise the
	 * bytes are read through CacheEntry and decoded, and ok ends up false when the file is empty,
	 * when decoding returns null or when decoding throws. Button visibility is refreshed only on
	 * this still-image path.
	 */
	public void showImage(String title, String desc, String filename) {
		boolean ok = false;
		titleView.setText(title);
		descriptionView.setText(desc);

		if (isGif) {
			gifViewer.play(filename, gifTitles);
			gifViewer.setVisibility(View.VISIBLE);
			imageViewer.setVisibility(View.INVISIBLE);
		}
		else {
			File file = new File(filename);
			// A missing file also reports length 0, so neither viewer's visibility changes and ok
			// stays false.
			if (file.length() != 0) {
				ok = true;
				byte[] bytes = null;
				// Read failures are swallowed: bytes stays null and the else branch clears the
				// view.
				try { bytes = CacheEntry.readContent(file); } catch (Exception e) {}

				if (bytes != null && bytes.length > 0) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						// A null bitmap marks the file as bad, so it is deleted below, and the
						// view is cleared as well.
						ok = bitmap != null;
						imageViewer.setImageBitmap(bitmap);
					}
					catch (Exception e) {
						ok = false;
					}
				}
				else {
					imageViewer.setImageBitmap(null);
				}

				gifViewer.setVisibility(View.INVISIBLE);
				imageViewer.setVisibility(View.VISIBLE);
			}

			updateButtons();

			// an empty or undecodable cached file is removed
			if (!ok && file.exists())
				file.delete();
		}
	}

	@Override
	protected boolean handlesBack() {
		return false;
	}

	/**
	 * isGif is not changed here, so stepping through items keeps whichever mode the viewer was
	 * opened in.
	 */
	protected void showNext() {
		if (adventure != null) {
			DetailsFragment.PhotoInfo item = adventure.getNextItem();
			if (item != null) {
				showImage(item.getTitle(), item.getCaption(), item.getPath());
			}
		}
	}

	protected void showPrevious() {
		if (adventure != null) {
			DetailsFragment.PhotoInfo item = adventure.getPreviousItem();
			if (item != null) {
				showImage(item.getTitle(), item.getCaption(), item.getPath());
			}
		}
	}

	/**
	 * TouchImageView calls this on its close gesture, which ends the viewer.
	 */
	@Override
	public void onClose() {
		super.finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
        	// May be null, for example when the viewer was opened from a POI page; both navigation
        	// buttons then stay hidden.
        	adventure = ActivityAdventureDetails.getInstance();

	        Intent intent = super.getIntent();
	        if (intent == null) {
	        	super.finish();
	        	return;
	        }

	        String filename = intent.getStringExtra("image_filename");
	        if (TextUtils.isEmpty(filename)) {
	        	super.finish();
	        	return;
	        }

	        String name = intent.getStringExtra("image_title");
	        if (name == null)
	        	name = "";

	        String desc = "";
	        isGif = filename.startsWith("gif://");
	        if (isGif) {
	        	filename = filename.substring(6);
	        	// for gifs the title holds the frame titles separated by '!'
	        	if (name != null && name.length() > 0)
	        		gifTitles = name.split("!");
	        	else
	        		gifTitles = new String[0];
	        	name = "";
	        }

	        // Window features must be requested before setContentView, which Android enforces by
	        // throwing.
	        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        super.setContentView(R.layout.activity_image_viewer);

	        previousButton = (ImageView) super.findViewById(R.id.imgPrevious);
	        previousButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		showPrevious();
	        	}
	        });

	        nextButton = (ImageView) super.findViewById(R.id.imgNext);
	        nextButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		showNext();
	        	}
	        });
	        
	        imageViewer = (TouchImageView) super.findViewById(R.id.imageViewer);
	        imageViewer.setOnCloseListener(this);
	        gifViewer = (GifImageView) super.findViewById(R.id.gifViewer);
	        gifViewer.setOnTitleChangeListener(new GifImageView.TitleListener() {
			@Override
			public void onTitleChanged(String title) {
				titleView.setText(title);
			}
	        });
	        titleView = (TextView) super.findViewById(R.id.txtTitle);
	        desc = intent.getStringExtra("image_description");
	        if (desc == null)
	        	desc = "";

	        descriptionView = (TextView) super.findViewById(R.id.txtDescription);
	        // Lets a long description scroll inside its own TextView instead of being cut off.
	        descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());
	        descriptionView.setSelected(true);
	        descriptionView.setVerticalFadingEdgeEnabled(true);
	        showImage(name, desc, filename);
        }
        catch (Exception ex) {
        	// Any failure during setup is logged rather than crashing, and the activity stays open
        	// in whatever state it reached.
        	AppBase.getInstance().getCrashLogger().logException(ex, getClass());
        }
    }

}
