/*
 * Covers the chooser and the connect paths. The chooser lists the bonded device first and adds
 * found ones, and choosing a device saves it and connects. A second tap disconnects, and a tap
 * while connecting cancels. A saved address skips the chooser, Forget device brings it back, and a
 * refused connection gives up with a red icon.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Test;

import start.Rider;

public class LinkTest extends DashTest
{
	@Test
	public void connectsToTheChosenDeviceAndDisconnects() throws Exception
	{
		start(true, null);
		act(LINK);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// 1 is the yellow, flashing icon shown while the chooser is open.
		assertEquals(1, (int) cockpit("bluetoothState"));
		act("found Other 00:12:6F:00:00:02", "found Third 00:12:6F:00:00:03");
		ListView rows = ((AlertDialog) rider.frontDialog()).getListView();
		assertEquals("DashDevice\n" + Rider.DEVICE, rows.getItemAtPosition(0));
		assertEquals("Other\n00:12:6F:00:00:02", rows.getItemAtPosition(1));
		assertEquals("Third\n00:12:6F:00:00:03", rows.getItemAtPosition(2));
		// Only the two found devices count here; the bonded one is a row but not an entry in this
		// list.
		assertEquals(2, MainActivity.port.newDevices.size());

		act("click DashDevice", "wait 600");
		assertEquals(Rider.DEVICE, prefs().getString("deviceAddress", null));
		assertTrue(MainActivity.port.connected);
		assertSame(main.mainDash.linkGreenBmp, main.mainDash.linkBmp);
		// The replayed ride's speed of 60 reaches the dashboard.
		assertEquals(" 60", cockpit("text1String"));

		// A link tap while connected disconnects, and the reset gauges show 0.
		act("wait 2000", LINK);
		assertFalse(MainActivity.port.connected);
		assertEquals("  0", cockpit("text1String"));
		assertSame(main.mainDash.linkRedBmp, main.mainDash.linkBmp);
		assertTrue(rider.toasts.contains("Bluetooth disconnected"));
	}

	@Test
	public void aTapWhileConnectingCancelsAndForgetDeviceAsksAgain() throws Exception
	{
		start(true, null);
		// The second tap cancels the attempt, so a later choice connects briefly and is closed at
		// once because userWantsConnect is false.
		act(LINK, "wait 2000", LINK);
		assertFalse(MainActivity.port.userWantsConnect);
		assertEquals(0, (int) cockpit("bluetoothState"));
		act("click DashDevice", "wait 600");
		assertFalse(MainActivity.port.connected);

		prefs().edit().putString("deviceAddress", Rider.DEVICE).commit();
		// With the address saved again, the tap connects with no dialog in front.
		act("wait 2000", LINK, "wait 600");
		assertNull(rider.frontDialog());
		assertTrue(MainActivity.port.connected);

		act(SETTINGS, "click Forget device", "back", "wait 2000", LINK, "wait 2000", LINK);
		assertNotNull(rider.frontDialog());
	}

	@Test
	public void aRefusedConnectionSaysSoAndGoesBackToRed() throws Exception
	{
		// An address that no simulated device answers, so the first connect fails and is not
		// retried.
		prefs().edit().putString("deviceAddress", "00:12:6F:00:00:09").commit();
		start(true, null);
		act(LINK, "wait 300");
		assertTrue(rider.toasts.contains("Bluetooth connection failed"));
		assertSame(main.mainDash.linkRedBmp, main.mainDash.linkBmp);
		assertFalse(MainActivity.port.userWantsConnect);
	}
}
