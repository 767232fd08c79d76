/*
 * Drops the link while it is open and expects "Connection lost", then an automatic reconnect. The
 * second connection asks the device for its settings again, which makes two "?" lines.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LostLinkTest extends DashTest
{
	@Test
	public void aBrokenLinkSaysSoAndConnectsAgain() throws Exception
	{
		start(true, null);
		connect();
		act("drop", "wait 1000");
		assertTrue(rider.toasts.contains("Connection lost"));
		assertEquals("Bluetooth connected", rider.toasts.get(rider.toasts.size() - 1));
		assertTrue(MainActivity.port.connected);
		// Each successful connect sends one "?", so two of them mean the link really opened twice.
		assertEquals(2, device.received.stream().filter("?"::equals).count());
	}
}
