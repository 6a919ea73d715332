/*
 * Gathers a snapshot of the running app's identity: package name, label, version from the package
 * manager, and build settings copied from Shared.AppConfig. The constructor reloads AppConfig
 * before copying from it, then runs the package check in Shared, which writes its outcome to
 * Preferences. The getters only read this snapshot, so later changes to AppConfig are not seen
 * here.
 */
package sollerix.lib;

import sollerix.lib.Shared.AppType;
import sollerix.lib.Shared.MapFormat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
	private String packageName;
	private String tag;
	private int infoVersion = 0;
	private int versionCode = 0;
	private String versionName;
	private String appName;
	private AppType appType;
	private boolean supportsSigns = false;
	private MapFormat mapFormat;
	
	/**
	 * Order matters: initAppConfig must run before the AppConfig getters, or they return defaults
	 * or an earlier load. The license check goes last because it reads the loaded key and
	 * provider.
	 */
	public AppInfo(Context context) {
		Shared.initAppConfig();
		this.packageName = context.getPackageName();
		this.tag = Shared.AppConfig.getTag();
		this.appName = context.getResources().getString(R.string.app_name);
		this.appType = Shared.AppConfig.getAppType();
		this.infoVersion = Shared.AppConfig.getLibVersion();
		this.supportsSigns = Shared.AppConfig.supportsSigns();
		this.mapFormat = Shared.AppConfig.getMapFormat();

		PackageInfo pInfo;
		// If the package cannot be found, versionName stays null and versionCode stays 0.
		try {
			pInfo = context.getPackageManager().getPackageInfo(this.packageName, 0);
			this.versionName = pInfo.versionName;
			this.versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		Shared.initLicenseCheck();
	}
	
	public AppType getAppType() {
		return this.appType;
	}
	
	public int getInfoVersion() {
		return this.infoVersion;
	}
	
	public int getVersionCode() {
		return this.versionCode;
	}
	
	public String getVersionName() {
		return this.versionName;
	}
	
	public String getAppName() {
		return this.appName;
	}
	
	public String getTag() {
		return this.tag;
	}

	public String getPackageName() {
		return this.packageName;
	}
	
	/**
	 * Returns the empty string for every app.
	 */
	public String getDescription() {
		return "";
	}

	public MapFormat getMapFormat() {
		return mapFormat;
	}

	public boolean isSupportsSigns() {
		return supportsSigns;
	}
}
