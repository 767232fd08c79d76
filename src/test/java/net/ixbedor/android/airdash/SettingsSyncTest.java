/*
 * Checks settings both ways. A tachometer scale picked before connecting is not sent, and the
 * device's own values replace it on connect. A change made while connected reaches the device at
 * once. A PIN that is not four characters is refused with a toast.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsSyncTest extends DashTest
{
	@Test
	public void theDeviceFillsThePageAndChangesWhileConnectedGoBack() throws Exception
	{
		start(true, null);
		act(SETTINGS, "click Tachometer scale", "click 14000", "back");
		assertEquals("2", prefs().getString("rpm_scale", null));

		connect();
		assertFalse(device.received.contains("RpmScale,2"));
		assertEquals("1", prefs().getString("rpm_scale", null));
		assertEquals("2000", prefs().getString("mm_per_interrupt", null));
		assertEquals("1234", prefs().getString("bluetooth_pin", null));
		// Device scale 1 is expected as 12000 rpm here, and scale 3 below as 16000.
		assertEquals(12000, Cockpit.maxRpm);
		assertTrue(main.mainDash.showGear);

		act(SETTINGS, "click Tachometer scale", "click 16000");
		assertEquals("3", device.setting("RpmScale"));
		assertEquals(16000, Cockpit.maxRpm);

		act("click Bluetooth PIN", "enter 12");
		assertTrue(rider.toasts.contains("The PIN must be four characters"));
		act("click Bluetooth PIN", "enter 4321");
		assertEquals("4321", device.setting("FirstPasswordCharset"));
	}
}
