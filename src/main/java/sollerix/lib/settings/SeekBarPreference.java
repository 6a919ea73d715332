/*
 * A preference row that shows a seek bar from the preference_seekbar layout and stores its
 * position as an int. Progress starts from the stored vector map font size. onSetInitialValue then
 * replaces it with the persisted value or the XML default, and the value is pushed into the seek
 * bar whenever the view binds. User drags go through applyProgress, which persists the value and
 * refreshes the row.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final int DEFAULT_VALUE = 0;
    private int progress;

    // Layout widgets.
    private SeekBar seekBar;

    public SeekBarPreference(Context context) {
        this(context, null, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_seekbar);

        Preferences settings = Preferences.getInstance();
        // Seeds progress from the vector map font so that getPersistedInt has a fallback when
        // nothing is persisted yet.
        progress = settings.getVectorMapFont();
    }

    public void applyProgress(int progress) {
        // Persists on every call, even when the value is unchanged, but notifyChanged runs only
        // when it differs.
        if (shouldPersist()) {
            persistInt(progress);
        }

        if (progress != this.progress) {
            this.progress = progress;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        seekBar = (SeekBar)view.findViewById(R.id.seekbar);
        seekBar.setProgress(progress);
        // Registered after setProgress, so the initial value set here does not call back into
        // onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are applied, so progress set from code is not written back.
        if (fromUser) {
            applyProgress(progress);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, a missing persisted int falls back to the current progress; otherwise
        // the XML default must be an Integer.
        applyProgress(restoreValue ? getPersistedInt(progress) : (Integer)defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Refreshes the row once the drag ends.
        notifyChanged();
    }
}
