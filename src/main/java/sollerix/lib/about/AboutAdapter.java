package sollerix.lib.about;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.controls.DisplayInfo;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.util.DeviceInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class AboutAdapter extends BaseAdapter {
	/**
	 * Caches the inflated text views of a row; value stays null for header rows, which getView
	 * relies on to skip the value text.
	 */
	static class ViewHolder {
		int itemId;
		TextView caption;
		TextView value;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<AboutItem> items;	
	/**
	 * Holds the item id of the device id row (13), not its list position; in device-info mode it
	 * stays 0, which no item uses.
	 */
	private int deviceIdIndex;	
	
	/**
	 * Header ids are 1000 plus a section number (1001, 1002, ...), kept apart from the small ids
	 * of ordinary rows.
	 */
	private final int headerId = 1000;
	
	public AboutAdapter(Context context, boolean appInfo) {
		super();
		
		this.context = context;
    	inflater = LayoutInflater.from(context);
    	
    	items = new ArrayList<AboutItem>();

		// The flag picks exactly one of the two loaders, so an adapter shows either app info or
		// device info, never both.
		if (appInfo == true) {
			loadAboutInfo();
		} else {
			loadDeviceInfo();
		}
	}

	private int addItem(int id, int caption, String value, boolean html) {
		items.add(new AboutItem(id, caption, value, html, false));
		return id;
	}

	/**
	 * Renders the float with two decimals, so a density of 1.5 appears as "1.50".
	 */
	private int addItem(int id, String caption, float value) {
		String v = String.format("%.02f",  value);
		items.add(new AboutItem(id, caption, v, false, false));
		return id;
	}
	
	private int addItem(int id, String caption, int value) {
		items.add(new AboutItem(id, caption, Integer.toString(value), false, false));
		return id;
	}
	
	private int addItem(int id, String caption, String value) {
		items.add(new AboutItem(id, caption, value, false, false));
		return id;
	}
	
	private void addHeader(int id, String caption) {
		items.add(new AboutItem(id, caption, "", false, true));
	}
	
	/**
	 * Strips clicks, long clicks and focus from a row view and removes any listeners on it.
	 */
	private void disableViewInteraction(View view) {
		view.setClickable(false);
		view.setLongClickable(false);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);		
	}
	
	/**
	 * The lint suppression covers the newer Build fields, which are only read behind the SDK_INT
	 * checks below.
	 */
	@SuppressLint("NewApi")
	private void loadDeviceInfo() {
		addHeader(headerId + 1, "GENERAL");

		addItem(1, "Manufacturer", Build.MANUFACTURER);
		addItem(2, "Model", Build.MODEL);
		addItem(3, "Brand", Build.BRAND);
		addItem(4, "Product", Build.PRODUCT);
		addItem(5, "ID", Build.ID);
		addItem(6, "Device", Build.DEVICE);
		addItem(9, "Display", Build.DISPLAY);
		addItem(10, "Host", Build.HOST);
		addItem(11, "Finferprint", Build.FINGERPRINT);
		addItem(12, "Type", Build.TYPE);
		addItem(13, "Board", Build.BOARD);
		addItem(14, "User", Build.USER);
		addItem(15, "Tags", Build.TAGS);
		// SDK_INT > 7 means API 8 or later for the bootloader and hardware rows; the serial row
		// needs API 9 and the radio version API 15.
		if (Build.VERSION.SDK_INT > 7) {
			addItem(16, "Bootloader", Build.BOOTLOADER);
			if (Build.VERSION.SDK_INT > 8) {
				addItem(17, "Serial", Build.SERIAL);	
			}
			addItem(18, "Hardware", Build.HARDWARE);
			if (Build.VERSION.SDK_INT > 14) {
				addItem(19, "Radio Version", Build.getRadioVersion());
			}
		}
		
		addItem(20, "Version Codename", Build.VERSION.CODENAME);
		addItem(21, "Version Incremental", Build.VERSION.INCREMENTAL);
		addItem(22, "Version Release", Build.VERSION.RELEASE);
		addItem(23, "Version SDK", Build.VERSION.SDK_INT);
		addItem(24, "Android ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		
		// Telephony Data
		TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);
        
		addHeader(headerId + 2, "TELEPHONY");

        addItem(25, "Device ID", tm.getDeviceId());
		addItem(26, "SIM Serial Number", tm.getSimSerialNumber());
		addItem(27, "Device Software", tm.getDeviceSoftwareVersion());
		addItem(28, "Telephone Number", tm.getLine1Number());
        addItem(29, "Country ISO", tm.getNetworkCountryIso());
        addItem(30, "Operator", tm.getNetworkOperator());
        addItem(31, "Operator Name", tm.getNetworkOperatorName());
		addItem(32, "SIM Operator", tm.getSimOperator());
		addItem(33, "SIM Operator Name", tm.getSimOperatorName());
		
        // Display info
		addHeader(headerId + 3, "DISPLAY");
	
		DisplayInfo display = new DisplayInfo(context);
		addItem(34, "Density", display.getDensity());
		addItem(35, "Density Dpi", display.getDensityDpi());
		addItem(36, "Scaled Density", display.getScaledDensity());
		addItem(37, "Width", display.getWidth());
		addItem(38, "Height", display.getHeight());
		addItem(39, "X Dpi", display.getXdpi());
		addItem(40, "Y Dpi", display.getYdpi());

		// CPU rows take consecutive ids starting at 41, just after the last display row.
		int index = 41;

		// CPU Info
		File fcpuinfo = new File("/proc/cpuinfo");
		if (fcpuinfo.exists()) {
			int cpu = 0;

			addHeader(headerId + 4, "CPU");

			try {
				BufferedReader br = new BufferedReader(new FileReader(fcpuinfo));
				
				String value, line;
				int i;
				String u;
				while ((line = br.readLine()) != null) {
					i = line.indexOf(":");
					// Lines without a colon, or with a colon in the first column, yield no key and
					// are ignored.
					if (i > 0) {
						u = line.substring(0, i).trim();
						value = line.substring(i + 1).trim();
						// A "processor" line adds no row; it stores the core number plus one, so
						// "processor : 0" sets cpu to 1, and a non-numeric value leaves cpu
						// unchanged.
						if (u.equals("processor")) {
							try {
								cpu = Integer.valueOf(value) + 1;
							} catch (Exception e) {
							}
						} else {
							// Only the first key after a processor line gets the prefix, since cpu
							// is reset right after: "processor : 0" followed by "BogoMIPS : 38.40"
							// gives the caption "CPU 1 BogoMIPS", and the next key keeps its bare
							// name.
							addItem(index++,
								cpu > 0 ? "CPU " + cpu + " " + u : u,
								value);
							cpu = 0;
						}
					}
				}
				
				if (br != null) {
					br.close();
				}
			}
			catch (IOException e) {
			    e.printStackTrace();
			}	
		}
	}

	private void loadAboutInfo() {
		/* check if Greece is included */
		boolean greece = false;
    	// The translation credit row is added only when the app's region list contains Greece.
    	for (MapRegion region : AppBase.getInstance().getRegions()) {
    		if (region == MapRegion.Greece) {
    			greece = true;
    			break;
    		}
    	}
    	
		addHeader(headerId + 1, context.getString(R.string.prefs_app));
		
		addItem(1, R.string.label_about_company, context.getString(R.string.label_about_company_value), true);
		addItem(2, R.string.label_about_website, context.getString(R.string.label_about_website_value), true);
		addItem(4, R.string.label_about_support, context.getString(R.string.label_about_support_value), true);
		addItem(6, R.string.label_about_developer, context.getString(R.string.label_about_developer_value), true);
		if (greece) {
			addItem(7, R.string.label_about_translation, context.getString(R.string.label_about_translation_value), true);
		}
		addItem(8, R.string.label_about_text, context.getString(R.string.label_about_text_value), true);
		addItem(9, R.string.label_about_data, context.getString(R.string.label_about_data_value), true);
		String str = context.getString(R.string.label_about_mountain_bike_value);
		// The mountain bike credit is skipped when its string resource is empty.
		if ((str != null) && (str.length() > 0)) {
			addItem(10, R.string.label_about_mountain_bike, str, true);
		}
		addItem(11, R.string.label_about_copyright, context.getString(R.string.label_about_copyright_value), false);
		
		addHeader(headerId + 2, context.getString(R.string.label_device));
		// The returned id (13) is what the activity later matches against clicked item ids.
		deviceIdIndex = addItem(13, R.string.label_device_id, DeviceInfo.getUuidString(), false);
		
		// Id 1000 does not clash with the section headers, which start at 1001.
		addItem(1000 + 0, R.string.label_about_android_version, Build.VERSION.RELEASE, false);
	}
	
	
	/**
	 * Despite the name, this returns an item id, which is what ListView passes as the id argument
	 * of a click.
	 */
	public int getDeviceIdPosition() {
		return deviceIdIndex;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Exposes each AboutItem's own id, so click handlers receive 13 for the device id row
		// regardless of where it sits in the list.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		AboutItem obj = items.get(position);
		int hash = obj.getId();
		
		// A recycled view whose holder check fails is dropped so a fresh row is inflated.
		if (v != null) {
			int curr = ((ViewHolder)v.getTag()).hashCode();
			if (hash != curr) {
				v = null;
			}
		}
		
		if (obj.isHeader()) {
			if ((v == null) || (v.getClass() != FrameLayout.class)) {
				ViewHolder holder = new ViewHolder();

				LinearLayout header = (LinearLayout)inflater.inflate(R.layout.list_item_header, null);
				holder.caption = (TextView)header.findViewById(R.id.txtName);
				holder.itemId = hash;
				header.setTag(holder);
				
				this.disableViewInteraction(header);

				v = header;
			}			
		} else if ((v == null) || (v.getClass() != LinearLayout.class)) {
			ViewHolder holder = new ViewHolder();

			LinearLayout about = (LinearLayout)inflater.inflate(R.layout.list_item_about, null);
			holder.caption = (TextView)about.findViewById(R.id.txtCaption);
			holder.value = (TextView)about.findViewById(R.id.txtValue);
			holder.itemId = hash;
			about.setTag(holder);
			
			// Comparing the item id with deviceIdIndex leaves only the device id row interactive,
			// so every other row has interaction removed; in device-info mode no row matches.
			if (hash != deviceIdIndex) {
				this.disableViewInteraction(about);
			}
			
			v = about;
		}

		ViewHolder holder = (ViewHolder)v.getTag();

		// A caption resource id of 0 means the item carries a literal caption string (device mode)
		// instead of a string resource.
		int captionId = obj.getCaptionResId();
		if (captionId == 0) {
			holder.caption.setText(obj.getCaption());
		} else {
			holder.caption.setText(context.getString(captionId));			
		}

		// Header holders have no value view, so only caption/value rows receive a value.
		if (holder.value != null) {
			String str = obj.getValue();
			// HTML values are parsed and given LinkMovementMethod so links inside them respond to
			// taps.
			if (obj.isHtml() == true) {
				holder.value.setText(Html.fromHtml(str));
				holder.value.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				holder.value.setText(str);				
			}
		}
		
		return v;
	}
}
