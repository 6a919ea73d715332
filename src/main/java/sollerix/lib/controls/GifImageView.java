/*
 * Plays a frame-by-frame animation from cached image files on the main thread. play parses a
 * slash-separated descriptor into a base path, frame count, extension and delay, then starts
 * showNextFrame. Each frame loads a file named base_N.ext through CacheEntry and posts the next
 * frame on a main-looper Handler after the delay. Attach and detach cancel pending posts, and
 * attach restarts the loop once play has set basePath. An optional TitleListener receives the
 * title for each shown frame.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import sollerix.lib.cache.CacheEntry;

import java.io.File;

public class GifImageView extends ImageView {

    private String basePath;
    private String extension;
    /**
     * One-based number of the current frame; it starts at 0 so the first increment shows frame 1.
     */
    private int frameIndex = 0;
    private int frameCount;
    private int frameDelay;
    private Handler handler;
    private TitleListener titleListener;
    private String[] titles;

    private void showNextFrame() {
        // Wraps from frameCount back to 1, so with 3 frames the order is 1, 2, 3, 1. play does not
        // reset this index, so a new animation continues from the old position.
        frameIndex ++;
        if(frameIndex > frameCount) {
            frameIndex = 1;
        }

        // For example, base "cache/anim", frame 2 and extension "png" give "cache/anim_2.png"; the
        // file read below is at the path CacheEntry gives for that name.
        String fileName = basePath + "_" + frameIndex + "." + extension;
        CacheEntry entry = new CacheEntry(fileName);
        File imageFile = new File(entry.getFilePath());
        // A zero length, which File also reports for a missing file, skips this frame and moves on
        // to the next one after the delay.
        if (imageFile.length() == 0) {
            scheduleNextFrame();
        } else {
            byte[] buffer = null;
            try {
                // A failed read leaves buffer null, which clears the image below instead of
                // stopping the animation.
                buffer = CacheEntry.readContent( imageFile );
            } catch (Exception e) {
            }

            if (buffer != null && buffer.length > 0) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    super.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
                } catch (Exception e) {
                    super.setImageBitmap(null);
                }

            } else {
                super.setImageBitmap(null);
            }

            scheduleNextFrame();
            // Only frames whose file had content reach this point, so skipped frames send no title
            // change.
            if(titleListener != null) {
                // Titles are zero-based while frames are one-based, so frame 1 uses titles[0]; a
                // frame with no matching title reports an empty string.
                int index = frameIndex - 1;
                String title = "";
                if(index > -1 && index < titles.length) {
                    title = titles[index];
                }

                titleListener.onTitleChanged(title);
            }
        }
    }

    /**
     * Creates the main-looper handler on first use so frames are always set on the UI thread. An
     * exception thrown before showNextFrame posts again ends the chain, because the catch below
     * schedules nothing.
     */
    private void scheduleNextFrame() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showNextFrame();
                } catch (Exception ignored) {

                }
            }
        }, frameDelay);
    }

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
      }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @SuppressLint("NewApi")
    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The descriptor must end in count/extension/delay: "a/b/3/png/100" gives base path "a/b", 3
     * frames, extension "png" and a 100 ms delay. Fewer than three segments, or a count or delay
     * that is not a number, makes it throw. Null titles become an empty array so the index check
     * in showNextFrame works.
     */
    public void play(String fileName, String[] titles) {
        this.titles = titles;
        if(this.titles == null) {
            this.titles = new String[0];
        }

        String[] parts = fileName.split("/");

        String tmpPath = "";
        for(int i = 0; i < parts.length - 3; i++) {
            tmpPath += parts[i] + "/";
        }

        // Drops the trailing slash added by the loop; a descriptor of exactly three segments
        // leaves the base path empty.
        basePath = tmpPath.length() > 0 ? tmpPath.substring(0, tmpPath.length() - 1) : tmpPath;
        frameCount = Integer.parseInt(parts[parts.length - 3]);
        extension = parts[parts.length - 2];
        frameDelay = Integer.parseInt(parts[parts.length - 1]);

        // Clears any running chain before showing the first frame immediately, so only one chain
        // of posts exists.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showNextFrame();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loop resumes only after play has run. Old posts are removed first so two chains
        // never run, and the first resumed frame waits one delay.
        if (basePath != null) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            scheduleNextFrame();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain so a detached view no longer receives frame updates.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    public void setOnTitleChangeListener(TitleListener listener) {
        this.titleListener = listener;
    }

    public interface TitleListener {
        void onTitleChanged(String title);
    }

}
