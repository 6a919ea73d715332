/*
 * Checks AppBase's crash logging and the boot broadcast receiver. After initialize, the crash
 * logger is the default uncaught exception handler, and logException writes the report to
 * log/errors.txt under the app storage path, replacing the previous report. A variant that takes a
 * class writes a separate file named after that class. The manifest must declare exactly one
 * receiver for the boot broadcast, and that receiver is then called directly.
 */
package sollerix.lib.crash;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import sollerix.adventures.attiki_demo.BootReceiverAttikiDemo;
import sollerix.lib.AppBase;
import sollerix.lib.storage.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A crash is logged under the storage path; the boot broadcast reaches the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashIsLoggedUnderTheStoragePathAndBootReachesTheReceiver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sollerix.Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_path", app.getFilesDir() + "/").commit();
		AppBase.getInstance().initialize();

		CrashHandler handler = AppBase.getInstance().getCrashLogger();
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
		// Two reports in a row, so that the check below can show the second one replaced the
		// first.
		handler.logException(new IllegalStateException("first"));
		handler.logException(new IllegalStateException("map broke"));
		File log = new File(StoragePaths.getAppStoragePath() + File.separator + "log", "errors.txt");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The text is passed as the assertion message, so a failure prints the file; the report
		// must hold the message and the app's version line.
		assertTrue(text, text.contains("map broke") && text.contains("Version: " + AppBase.getAppInfo().getVersionName()));
		assertTrue("only the last report is kept", !text.contains("first"));
		handler.logException(new RuntimeException("bad row"), CrashHandlerTest.class);
		// The file is named after the class's simple name plus "_error.txt", in the same log
		// folder.
		assertTrue(new File(log.getParentFile(), "CrashHandlerTest_error.txt").exists());

		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Resolved from the manifest through the package manager.
		List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(1, receivers.size());
		assertEquals(BootReceiverAttikiDemo.class.getName(), receivers.get(0).activityInfo.name);
		// Called directly; the test only requires that handling the broadcast does not throw.
		new BootReceiverAttikiDemo().onReceive(app, boot);
	}
}
