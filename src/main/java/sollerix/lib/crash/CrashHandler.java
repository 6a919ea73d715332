/*
 * Records uncaught exceptions and exceptions passed in explicitly as plain-text reports in a log
 * directory, then hands uncaught ones on to the handler that was the default when this object was
 * built. Each report lists a timestamp, app and device details, the message and the full stack
 * trace. Uncaught exceptions also replace a heap dump, which is written only for out-of-memory
 * errors when dumping is enabled. Without a log directory nothing is written.
 */
package sollerix.lib.crash;

import sollerix.lib.AppBase;
import sollerix.lib.AppInfo;

import android.content.Context;
import android.os.Debug;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final String errorFileName = "errors.txt";
	private final String heapDumpFileName = "dump.hprof";
	
	private Context context;
	
	private String logDir;
	private boolean dumpHeap;
	/**
	 * Taken from Thread.getDefaultUncaughtExceptionHandler in the constructor, so construct this
	 * object before installing it as the default, or it would pass crashes on to itself.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Context context, String logDir, boolean dumpHeap) {
		this.context = context;
		this.logDir = logDir;
		this.dumpHeap = dumpHeap;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Creates the directory if needed and returns the absolute path of the file inside it.
	 */
	private String resolvePath(String path, String file) {
		File d = new File(path);
		if (!d.exists()) {
			d.mkdirs();
		}
		File f = new File(d.getAbsolutePath() + File.separator + file);
		return f.getAbsolutePath();
	}

	private void deleteFile(File file) {
		if (file.exists()) {
			try {
				file.delete();
			}
			catch (Exception e) { }
		}
	}
	
	private void dumpHeapIfOom(Throwable ex) {
		if (this.logDir == null) {
			return;
		}
		String path = resolvePath(this.logDir, heapDumpFileName);
		
		File heapFile = new File(path);
		// Any previous dump is removed even when no new one is written, so a stale dump never
		// outlives a later crash.
		deleteFile(heapFile);
		
		// Compares the exact class, so subclasses of OutOfMemoryError do not trigger a dump.
		if (dumpHeap && ex.getClass().equals(OutOfMemoryError.class)) {
			try {
				Debug.dumpHprofData(heapFile.getAbsolutePath());
			}
			catch (IOException ex2) { }
		}
	}

	@SuppressWarnings("deprecation")
	public String getTimestamp(Context context) {
		String ts = "";
		try {
			Date today = new Date();
			ts = DateFormat.getDateFormat(context).format(today) + " " + DateFormat.getTimeFormat(context).format(today);
		}
		catch (Exception ex) { }
		return ts;
	}

	public void writeReport(String shortInfo, String stackTrace, String fileName) {
		String path = resolvePath(this.logDir, fileName);
		File errorFile = new File(path);
		// The old file is deleted before opening in append mode, so each report replaces the
		// previous one with the same name.
		deleteFile(errorFile);

		try {
			FileWriter fw = new FileWriter(errorFile.getAbsolutePath(), true); 
			fw.append(getTimestamp(context) + "\n");
			fw.append("---------------------------------------------------\n");

			AppInfo ai = AppBase.getAppInfo();
			fw.append(ai.getAppName() + "\n");
			fw.append(context.getPackageName() + "\n");
			fw.append("Version: " + ai.getVersionName() + "\n");
			fw.append("Base Version: " + ai.getInfoVersion() + "\n");
			fw.append("Build: " + ai.getVersionCode() + "\n");
			fw.append("---------------------------------------------------\n");

			fw.append("Android Version: " + android.os.Build.VERSION.RELEASE + "\n");
			fw.append("Android SDK: " + android.os.Build.VERSION.SDK_INT + "\n");
			fw.append("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
			fw.append("Model: " + android.os.Build.MODEL + "\n");
			fw.append("Brand: " + android.os.Build.BRAND + "\n");
			fw.append("Product: " + android.os.Build.PRODUCT + "\n");
			fw.append("ID: " + android.os.Build.ID + "\n");
			fw.append("Device: " + android.os.Build.DEVICE + "\n");
			fw.append("Display: " + android.os.Build.DISPLAY + "\n");

			fw.append("---------------------------------------------------\n\n");

			fw.append(shortInfo + "\n" + "\nStacktrace:" + "\n\n");
			fw.append(stackTrace + "\n");

			fw.flush();
			fw.close();
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
	}

	public void logException(Throwable ex) {
		final StringWriter stackTrace = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stackTrace);
		ex.printStackTrace(printWriter);
		String strStackTrace = stackTrace.toString();
		printWriter.close();

		if (this.logDir != null) {
			writeReport(ex.getMessage(), strStackTrace, errorFileName);
			dumpHeapIfOom(ex);
		}
	}

	/**
	 * Reports go to a file named after the class, for example MapView_error.txt, and no heap dump
	 * is taken.
	 */
	public void logException(Throwable ex, Class<?> cls) {
		final StringWriter stackTrace = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stackTrace);
		ex.printStackTrace(printWriter);
		String strStackTrace = stackTrace.toString();
		printWriter.close();

		if (this.logDir != null) {
			writeReport(ex.getMessage(), strStackTrace, cls.getSimpleName() + "_error.txt");
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logException(e);
		// Chains to the previous handler so the platform's usual crash handling still runs after
		// the report.
		defaultHandler.uncaughtException(t, e); 
	}
}
