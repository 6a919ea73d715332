/*
 * Shows a panorama as an endlessly scrolling horizontal strip of five image views, filled from
 * photo files named after the "image_panorama" intent extra. onCreate gets the screen height,
 * either at once or after the first layout pass, and passes it to startPanorama. startPanorama
 * loads the images, sizes each view to that height and starts an infinite linear animator whose
 * update listener shifts all five views together. Previous, next and pause buttons (API 19 and up)
 * or a tap on the root view (older releases) reverse or pause that animator, and onDestroy cancels
 * it.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.cache.CacheEntry;
import sollerix.lib.storage.StoragePaths;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class ActivityPanorama extends BaseActivity {
	/**
	 * Direction the strip is running in. setDirection reverses the animator only when this value
	 * changes, so it has to stay in step with the animator's real direction.
	 */
	private enum Direction { Previous, Next };

	/**
	 * Starts as Next, so a first press of next does not reverse the strip; it only resumes it if
	 * paused.
	 */
	private Direction direction = Direction.Next;
	private ValueAnimator animator;
	/**
	 * Set once startPanorama passes its height check, so the layout listener and a direct call
	 * cannot start two animators.
	 */
	private boolean started;
	private ImageView pauseButton;

	/**
	 * Makes the control visible and wires its click handler. It is only called on API 19 and up,
	 * so older releases keep whatever visibility the layout gives these controls.
	 */
	private ImageView bindButton(int id, View.OnClickListener listener) {
		ImageView imageButton = (ImageView)super.findViewById(id);
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setOnClickListener(listener);
		return imageButton;
	}
	
	/**
	 * When the file is missing, returns a slot with a null drawable, whose width and height then
	 * read as 0; returns null when the file exists but reads as empty. Example: folder
	 * "tours/alps", number 2 and extension "jpg" give the name "tours/alps_2.jpg".
	 */
	private BackgroundSlot loadBackground(int id, String folder, int number, String extension, int height) {
		ImageView imageView = (ImageView)findViewById(id);
		Drawable drawable = null;
		File photoFile = StoragePaths.getPhotoFile(folder + "_" + number + "." + extension, true);
		byte[] imageData;
		Bitmap bitmap;

		if (photoFile.exists()) {
			imageData = CacheEntry.readContent(photoFile);
			if (imageData == null || imageData.length == 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			drawable = new BitmapDrawable(AppBase.getAppContext().getResources(), bitmap);
			imageView.setImageDrawable(drawable);
		}
		return new BackgroundSlot(imageView, drawable);
	}
	
	private void startPanorama(int height, final FrameLayout rootView) {
		String assetName;
		String[] parts; 
		String folderName;
		final int scaleWidth;
		BackgroundSlot[] slots;
		final int imageWidth;
		
		// A zero height returns before started is set, so a later call with a real height can
		// still start the strip.
		if (height == 0 || started) {
			return;
		}
		started = true;

		assetName = "";
		Bundle bundle = super.getIntent().getExtras();
		if (bundle != null) {
			assetName = bundle.getString("image_panorama", "");
		}
		if (assetName.length() == 0) {
			return;
		}

		// Example: "tours/alps/pano/jpg" splits into four parts. The last, "jpg", becomes the
		// extension, and all parts but the last two, "tours/alps", form the folder; the
		// second-to-last part is not used.
		parts = assetName.split("/");
		if (parts.length < 3) {
			return;
		}
		
		assetName = parts[parts.length - 1];
		folderName = "";
		for (int index = 0; index < parts.length - 2; index++) {
			if (folderName.length() > 0) {
				folderName += "/";
			}
			folderName += parts[index];
		}

		// Image 4 sits both first and last. When the strip has moved four widths left, the last
		// view stands exactly where the first one began, so the repeat shows no seam.
		slots = new BackgroundSlot[] {
				loadBackground(R.id.background_one, folderName, 4, assetName, height),
				loadBackground(R.id.background_two, folderName, 1, assetName, height),
				loadBackground(R.id.background_three, folderName, 2, assetName, height),
				loadBackground(R.id.background_four, folderName, 3, assetName, height),
				loadBackground(R.id.background_five, folderName, 4, assetName, height),
				};

		// All views are sized from the first image's proportions.
		imageWidth = slots[0].getWidth(); 
		if (imageWidth == 0 || slots[0].getHeight() == 0) {
			return;
		}
		// Keeps the aspect ratio at screen height: a 2000x500 image on a 1000-pixel-high screen
		// gives scaleWidth 4000.
		scaleWidth = imageWidth * height / slots[0].getHeight();
		for (int index = 0; index < slots.length; index++) {
			slots[index].setSize(scaleWidth, height, index);
		}
        // One cycle moves the strip by four image widths, the distance between the first view and
        // the last.
        int previousWidth = 4 * scaleWidth;

		animator = ValueAnimator.ofFloat(1.0f, 0.0f);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		// Allows 16 ms per scaled pixel of one image while the strip travels four widths. With
		// scaleWidth 4000, a cycle lasts 64 s and covers 16000 pixels, a quarter pixel per
		// millisecond.
		animator.setDuration(scaleWidth * 16);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			  @Override
			  public void onAnimationUpdate(ValueAnimator animation) {
		          // The value runs from 1 to 0, so progress falls from 4w to 0. At the start the
		          // views sit at 0, w, 2w, 3w and 4w; at the end they sit at -4w, -3w, -2w, -w and
		          // 0, so the strip scrolls left.
		          final float progress = (Float) animation.getAnimatedValue() * previousWidth;
		          
		          slots[0].setOffset(progress - previousWidth);
		          slots[1].setOffset(progress - scaleWidth * 3);
		          slots[2].setOffset(progress - scaleWidth * 2);
		          slots[3].setOffset(progress - scaleWidth);
		          slots[4].setOffset(progress);
			  }
		});
		animator.start();
		// ValueAnimator pause and resume need API 19, so older releases get only tap-to-reverse on
		// the root view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (rootView != null) {
				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					    reverseAnimation();
					}
				});
			}
		} else {
			bindButton(R.id.imgPrevious, previousListener);
			bindButton(R.id.imgNext, nextListener);
			pauseButton = bindButton(R.id.imgPause, pauseListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_panorama);
		super.getActionBar().hide();
		
		// getScreenHeight can yield 0 before the window is measured. In that case the start waits
		// for the first global layout and uses the root view's height instead.
		final int height = getScreenHeight();
		final FrameLayout rootView = (FrameLayout)super.findViewById(R.id.panorama);
		ViewTreeObserver vto;
		
		if (rootView != null) {
			if (height == 0) {
				vto = rootView.getRootView().getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						try { 
							// Removed first so that later layout passes do not call startPanorama
							// again. Exceptions in both steps are swallowed, and a failed start
							// leaves the screen without animation.
							vto.removeOnGlobalLayoutListener(this); 
						} catch (Exception e) { }
						try {
							startPanorama(rootView.getRootView().getHeight(), rootView);
						} catch(Exception ex) { }
					}
				});
			} else {
				startPanorama(height, rootView);
			}
		}
	}

	@Override
	protected boolean handlesBack() {
		return false;
	}

	@Override
	protected void onDestroy() {
		if (animator != null) {
			animator.cancel();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void setDirection(Direction newDirection) {
		if (animator.isPaused()) {
			animator.resume();
		}
		if (direction != newDirection) {
			direction = newDirection;
	        new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					        animator.reverse();
						}
					});
				}
	        	}, 10);
			}
		updatePlayIcon();
	}
	
	/**
	 * Falls back to the display metrics when Display.getSize reports a zero height.
	 */
	private int getScreenHeight() {
		int result = 0;
		Point size = new Point();
	    
		getWindowManager().getDefaultDisplay().getSize(size);
		result = size.y;
		if (result == 0) {
			result = super.getResources().getDisplayMetrics().heightPixels;
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void updatePlayIcon() {
		if (animator.isPaused()) {
			pauseButton.setImageResource(R.drawable.ic_btn_play_white);
		} else {
			pauseButton.setImageResource(R.drawable.ic_btn_pause_white);
		}
	}
	
	private final View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPrevious();
		}
	};
	
	private void showPrevious() {
		setDirection(Direction.Previous);
	}
	
	private final View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showNext();
		}
	};
	
	private void showNext() {
		setDirection(Direction.Next);
	}
	
	private final View.OnClickListener pauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			togglePause();
		}
	};

	@SuppressLint("NewApi")
	private void togglePause() {
		if (animator.isPaused()) {
			animator.resume();
		} else {
			animator.pause();
		}
		updatePlayIcon();
	}
	
	private void reverseAnimation() {
		animator.reverse();
	}
	
	/**
	 * Pairs one background view with the drawable decoded for it. With no drawable, width and
	 * height report 0, which startPanorama treats as "do not start"; setSize ignores row.
	 */
	private class BackgroundSlot {
		ImageView view;
		Drawable drawable;
		
		private BackgroundSlot(ImageView viewActive, Drawable imageDrawable) {
			view = viewActive;
			drawable = imageDrawable;
		}
		
		int getWidth() {
			return drawable == null ? 0 : drawable.getIntrinsicWidth();
		}
		
		void setOffset(float offset) {
			view.setTranslationX(offset);
		}
		
		void setSize(int width, int height, int row) {
			view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		}
		
		int getHeight() {
			return drawable == null ? 0 : drawable.getIntrinsicHeight();
		}
	}
}
