/*
 * Starts with Bluetooth off, so a link tap first turns the adapter on and then opens the chooser.
 * Once connected, turning Bluetooth off clears the link without marking it for recovery, and the
 * icon goes red.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BluetoothStateTest extends DashTest
{
	@Test
	public void aConnectionWaitsForTheAdapterAndOffClearsTheLink() throws Exception
	{
		start(true, null);
		act(LINK);
		assertEquals(Arrays.asList("Turning on Bluetooth"), rider.toasts);
		assertTrue(MainActivity.port.adapterEnabled);
		assertNotNull(rider.frontDialog());

		// recoveryRequired has to stay false here, otherwise the link would keep retrying with the
		// adapter off.
		act("click DashDevice", "wait 1000", "bt off", "wait 300");
		assertTrue(rider.toasts.contains("Turning off Bluetooth"));
		assertFalse(MainActivity.port.connected);
		assertFalse(MainActivity.port.recoveryRequired);
		assertFalse(MainActivity.port.adapterEnabled);
		assertSame(main.mainDash.linkRedBmp, main.mainDash.linkBmp);
	}
}
