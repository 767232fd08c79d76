/*
 * Stand-in for the trace library's ExceptionHandler, which no registry serves. register() keeps the
 * stack trace of each uncaught exception in a file under the app's files folder before handing the
 * exception on, and sends the stored traces to the given URL by HTTP POST in the background,
 * keeping each one that cannot be sent for the next start. The system property trace.url, where
 * set, points the reports at another address (the tests point it at this machine).
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ExceptionHandler
{
	private static final String SUFFIX = ".stacktrace";

	public static boolean register(Context context, String url)
	{
		final File folder = context.getFilesDir();
		final String packageName = context.getPackageName();
		final String target = System.getProperty("trace.url", url);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// a later start replaces the handler of an earlier one, so each exception is stored once
		Thread.setDefaultUncaughtExceptionHandler(new TraceKeeper(folder,
				current instanceof TraceKeeper ? ((TraceKeeper) current).next : current));

		File[] traces = folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (traces == null || traces.length == 0) return false;
		new Thread(() -> {
			for (File trace : traces) submit(trace, packageName, target);
		}, "trace sender").start();
		return true;
	}

	private static class TraceKeeper implements Thread.UncaughtExceptionHandler
	{
		final File folder;
		final Thread.UncaughtExceptionHandler next;

		TraceKeeper(File folder, Thread.UncaughtExceptionHandler next)
		{
			this.folder = folder;
			this.next = next;
		}

		public void uncaughtException(Thread thread, Throwable e)
		{
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			try
			{
				Files.writeString(new File(folder, System.currentTimeMillis() + SUFFIX).toPath(), trace.toString());
			}
			catch (IOException ignored)
			{
			}
			if (next != null) next.uncaughtException(thread, e);
		}
	}

	// posts one stored trace, deleting it once the server has taken it
	private static void submit(File trace, String packageName, String url)
	{
		try
		{
			String body = "package_name=" + URLEncoder.encode(packageName, StandardCharsets.UTF_8)
					+ "&stacktrace=" + URLEncoder.encode(Files.readString(trace.toPath()), StandardCharsets.UTF_8);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() / 100 == 2) trace.delete();
			connection.disconnect();
		}
		catch (IOException e)
		{
			// kept for the next start
		}
	}
}
