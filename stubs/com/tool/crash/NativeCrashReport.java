// Stand-in for the crash-report SDK (vendor SDK, not served): writes crash traces to a local file, sends nothing.
package com.tool.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Stand-in for the crash-report SDK (vendor SDK, not served): init() installs a handler that writes
 * the stack trace of an uncaught exception to files/crash/crash-&lt;time&gt;.txt of the app, sends
 * nothing, and hands the exception on to the handler that was there before.
 */
public class NativeCrashReport {
	public void init(Context context) {
		final File dir = new File(context.getFilesDir(), "crash");
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				dir.mkdirs();
				try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")))) {
					out.println("thread: " + thread.getName());
					error.printStackTrace(out);
				} catch (Exception e) {
					// the report is lost; the previous handler still gets the error
				}
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}
}
