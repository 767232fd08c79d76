/*
 * Checks that an uncaught exception is stored as a .stacktrace file and posted to the trace.url
 * server at the next start, after which the file is deleted. A file whose post fails is kept. A
 * local HTTP server collects each posted body after URL-decoding it.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CrashTest extends DashTest
{
	private final HttpServer server;
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

	public CrashTest() throws Exception
	{
		// Port 0 lets the system choose a free port, which is then written into trace.url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			reports.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		System.setProperty("trace.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/trace.php");
	}

	@After
	public void stopServer()
	{
		server.stop(0);
		// Cleared so that later tests do not post to a server that is stopped.
		System.clearProperty("trace.url");
	}

	private File[] crash()
	{
		// Calls the app's default handler directly, just as a thread that died with this exception
		// would.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("dash broke"));
		return traces();
	}

	private File[] traces()
	{
		return main.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
	}

	@Test
	public void anUncaughtExceptionIsStoredAndSentAtTheNextStart() throws Exception
	{
		start(false, null);
		File[] traces = crash();
		assertEquals(1, traces.length);

		server.start();
		rider.start(null);
		// Waits up to ten seconds for the post, which is sent off the test thread.
		String report = reports.poll(10, TimeUnit.SECONDS);
		assertTrue(report.contains("java.lang.IllegalStateException: dash broke"));
		assertTrue(report.contains("net.ixbedor.android.airdash"));
		// Gives the sender time to delete the file after a successful post.
		Thread.sleep(300);
		assertEquals(0, traces().length);
	}

	@Test
	public void aTraceThatCannotBeSentIsKept() throws Exception
	{
		start(false, null);
		crash();
		// The server is never started here, so the post fails and the file has to stay.
		rider.start(null);
		Thread.sleep(1000);
		assertEquals(1, traces().length);
	}
}
