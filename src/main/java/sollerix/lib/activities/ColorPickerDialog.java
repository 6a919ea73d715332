/*
 * Lets the user build a color from a hue chosen on a ColorPicker control plus saturation and
 * brightness seek bars, holding the working color in the hsv array and previewing it next to the
 * starting color. The caller sets the starting color with setColor and a listener with
 * setOnColorSelectedListener, or onAttach takes the host activity if it implements the listener
 * interface. Each control change rewrites one hsv component and repaints the preview; OK reports
 * the color with full alpha. Starting and current colors survive recreation through
 * onSaveInstanceState, with Integer.MAX_VALUE in initialColor marking that setColor was never
 * called.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.controls.ColorPicker;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class ColorPickerDialog extends DialogFragment
{
    /**
     * Receives the confirmed color as an opaque ARGB int.
     */
    public interface OnColorSelectedListener
    {
        public void onColorSelected(int newColor);
    }

    private OnColorSelectedListener listener;

    /**
     * Sentinel meaning setColor has not run, which sends onCreateDialog to the saved state
     * instead.
     */
    private int initialColor = Integer.MAX_VALUE;
    private int currentColor;
    /**
     * Working color as hue in degrees (index 0) and saturation and value in 0..1 (indexes 1 and
     * 2); a fresh array is made in setInitialColor.
     */
    private float[] hsv;

    private ColorPicker colorPicker;
    private SeekBar saturationBar;
    private SeekBar brightnessBar;
    private ImageView oldColorView;
    private ImageView currentColorView;

    private String colorName;
    private final String colorNameKey = "colorName";
    private final String currentColorKey = "currentColor";
    private final String initialColorKey = "initialColor";


    // ////////////////////////////////////////////////////////////////////
    // / Ergebnis übergeben
    // ////////////////////////////////////////////////////////////////////

    private void confirmColor()
    {
        if (this.listener != null) {
            // Alpha is forced to 255, so the reported color is opaque whatever alpha the starting
            // color had.
            this.listener.onColorSelected(Color.HSVToColor(255, this.hsv));
        }

        this.getDialog().dismiss();
    }


    // ////////////////////////////////////////////////////////////////////
    // / Arbeitsmethoden
    // ////////////////////////////////////////////////////////////////////

    private void applyHue(int hue)
    {
        // Only the hue of the picker's color is taken, so the saturation and brightness from the
        // bars are kept.
        float[] hueColor = { 0.0F, 0.0F, 0.0F };
        Color.colorToHSV(hue, hueColor);
        this.hsv[0] = hueColor[0];
        this.currentColorView.setBackgroundColor(Color.HSVToColor(255, this.hsv));
    }


    private void applySaturation(int sat)
    {
        // Progress is divided by 100, so progress 75 gives saturation 0.75.
        this.hsv[1] = sat / 100F;
        this.currentColorView.setBackgroundColor(Color.HSVToColor(255, this.hsv));
    }


    private void applyBrightness(int brt)
    {
        // Same mapping as saturation: progress 40 gives value 0.4.
        this.hsv[2] = brt / 100F;
        this.currentColorView.setBackgroundColor(Color.HSVToColor(255, this.hsv));
    }


    private void setInitialColor(int color)
    {
        // Resets every control to the color: the picker gets its hue at full saturation and value,
        // and the bars get saturation and value times 100, truncated, so 0.456 becomes 45.
        this.hsv = new float[3];
        Color.colorToHSV(color, this.hsv);
        float[] maxHSV = { this.hsv[0], 1.0F, 1.0F };
        this.colorPicker.setColor(Color.HSVToColor(255, maxHSV));
        // setProgress may fire the bar listeners, which then rewrite hsv[1] and hsv[2] from the
        // truncated progress.
        this.saturationBar.setProgress((int) (this.hsv[1] * 100F));
        this.brightnessBar.setProgress((int) (this.hsv[2] * 100F));
        this.currentColorView.setBackgroundColor(color);
    }


    // ////////////////////////////////////////////////////////////////////
    // / Initialisierung
    // ////////////////////////////////////////////////////////////////////

    public void setOnColorSelectedListener(OnColorSelectedListener callback)
    {
        this.listener = callback;
    }


    /**
     * Sets both the starting and the current color; it must run before the dialog is created, or
     * the saved state is read instead.
     */
    public void setColor(Context context, int color)
    {
        this.initialColor = color;
        this.currentColor = color;
    }


    // ////////////////////////////////////////////////////////////////////
    // / Overrides
    // ////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // If the host activity implements the interface, it replaces any listener set earlier
            // through the setter, because attaching happens when the dialog is shown.
            if (activity instanceof OnColorSelectedListener) {
                this.listener = (OnColorSelectedListener) activity;
            }

        } catch (ClassCastException e) {
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = super.getActivity();

        // Restore path: a missing initial color falls back to the restored current color, and the
        // current color falls back to 0.
        if (this.initialColor == Integer.MAX_VALUE) {
            this.colorName = savedInstanceState.getString(colorNameKey);
            this.currentColor = savedInstanceState.getInt(currentColorKey, 0);
            this.initialColor = savedInstanceState.getInt(initialColorKey, this.currentColor);
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_color, null);

        this.colorPicker = (ColorPicker) view.findViewById(R.id.colorPicker);
        this.colorPicker.setOnColorChange(new ColorPicker.ColorChangeListener()
        {
            @Override
            public void onColorChanged(int newColor)
            {
                applyHue(newColor);
            }
        });

        this.saturationBar = (SeekBar) view.findViewById(R.id.seekBarSaturation);
        this.saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                applySaturation(progress);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }
        });

        this.brightnessBar = (SeekBar) view.findViewById(R.id.seekBarBrightness);
        this.brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                applyBrightness(progress);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }
        });

        this.oldColorView = (ImageView) view.findViewById(R.id.imgColorOld);
        // The swatch keeps the starting color, and tapping it resets all controls back to that
        // color.
        this.oldColorView.setBackgroundColor(this.initialColor);
        this.oldColorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setInitialColor(initialColor);
            }
        });

        this.currentColorView = (ImageView) view.findViewById(R.id.imgColorCurrent);
        this.currentColorView.setBackgroundColor(this.currentColor);

        // Controls start from currentColor, which after a restore can differ from initialColor.
        this.setInitialColor(this.currentColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Only OK reaches the listener; Cancel closes the dialog without reporting
                // anything.
                confirmColor();
            }
        }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                ColorPickerDialog.this.getDialog().cancel();
            }
        });

        View title = DialogTitles.inflateTitle(inflater, R.drawable.ic_launcher,
            activity.getString(R.string.label_color_picker));
        builder.setCustomTitle(title);

        return builder.create();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(colorNameKey, this.colorName);
        // Saves the color rebuilt from hsv, so unconfirmed edits survive recreation and become the
        // restored current color.
        outState.putInt(currentColorKey, Color.HSVToColor(255, this.hsv));
        outState.putInt(initialColorKey, this.initialColor);

        super.onSaveInstanceState(outState);
    }
}
