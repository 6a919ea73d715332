/*
 * Builds dialog title views in code: a horizontal row with an optional icon and a one-line
 * caption, sized in density-independent units. inflateDefaultTitle only fills in the launcher icon
 * and passes the rest to inflateTitle.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the custom title views (icon followed by a caption) used by the app dialogs
 */
public class DialogTitles {

	/**
	 * The title shows the app launcher icon.
	 */
	public static View inflateDefaultTitle(LayoutInflater inflater, String title) {
		return inflateTitle(inflater, R.drawable.ic_launcher, title);
	}

	/**
	 * An icon resource of 0 leaves the icon out.
	 */
	public static View inflateTitle(LayoutInflater inflater, int iconRes, String title) {
		Context context = inflater.getContext();
		// Sizes are converted for the screen density; for example, at density 2.0 the 12 dp
		// padding becomes 24 px and the icon becomes 64 px.
		int padding = dipToPixels(context, 12);
		int iconSize = dipToPixels(context, 32);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		if (iconRes != 0) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(iconRes);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			// The right margin spaces the icon from the caption.
			iconParams.rightMargin = padding;
			layout.addView(icon, iconParams);
		}

		TextView text = new TextView(context);
		text.setText(title);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// A title too long for one line is not wrapped.
		text.setSingleLine(true);
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return layout;
	}

	private static int dipToPixels(Context context, int dip) {
		// The float result is truncated toward zero; for example, 12 dp at density 1.5 gives 18,
		// and 32 dp at density 1.33 gives 42.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}
}
