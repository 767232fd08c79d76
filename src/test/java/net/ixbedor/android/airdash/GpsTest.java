/*
 * Switches the odometer source to GPS and checks that two fixes set the displayed speed and send
 * speed and distance to the device. It then checks that a lack of fixes turns the speed red, and
 * that switching back to the wheel ends the GPS watchdog thread and restores the colour.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsTest extends DashTest
{
	@Test
	public void fixesDriveTheSpeedAndTheDistanceAndTheirLackTurnsItRed() throws Exception
	{
		start(true, null);
		connect();
		act(SETTINGS, "click Odometer source", "click GPS", "back");
		assertEquals("1", device.setting("OdoSource"));

		// 0.001 degree of latitude is about 111 m, which reaches the device as 11 decameters.
		act("fix 45.0 9.0 20", "fix 45.001 9.0 20", "wait 300");
		assertEquals(" 72", cockpit("text1String"));
		assertTrue(device.received.contains("SpeedFromGps,72"));
		assertTrue(device.received.contains("Decameters,11"));

		// After more than five seconds without a fix, the speed text turns red.
		act("wait 5300");
		assertEquals(Cockpit.displayColorRed, main.mainDash.text1Paint.getColor());

		// GPS turned off while its watchdog waits for the next fix
		act("fix 45.002 9.0 20", SETTINGS, "click Odometer source", "click Wheel", "back", "wait 300");
		// A default-named "Thread" still alive would be the watchdog, which must be gone once GPS
		// is off.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Thread")));
		assertEquals(Cockpit.displayColor, main.mainDash.text1Paint.getColor());
	}
}
