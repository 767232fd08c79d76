/*
 * Replays a ride with high rpm, speed 100, low fuel, high temperature and all four lamps. It
 * checks the values, lamps and warnings that the dashboard shows and that the warnings blink. It
 * checks that a new tachometer scale redraws the temperature bar, and that the unit setting
 * converts the speed.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LiveTest extends DashTest
{
	@Override
	String ride()
	{
		return "9500,100,10,95,15\n";
	}

	@Test
	public void showsWhatTheDeviceSends() throws Exception
	{
		start(true, null);
		connect();
		Cockpit dash = main.mainDash;
		assertEquals("100", cockpit("text1String"));
		assertEquals(9500, (int) cockpit("rpm"));
		assertEquals(" 12000", cockpit("text3String"));
		assertTrue(dash.neutralEnabled && dash.oilEnabled && dash.turnEnabled && dash.highbeamEnabled);
		assertTrue(dash.rpmAlert);
		// Fuel 10 and temperature 95 are past the warning levels, so the low-fuel and
		// high-temperature states are both on.
		assertTrue(dash.lowFuel && dash.fuelLightOn && dash.highTemperature);

		Set<Boolean> fuelWord = new HashSet<>(), tempBar = new HashSet<>();
		for (int i = 0; i < 4; i++)
		{
			// Sampled four times, 200 ms apart, so both blink states are seen.
			act("wait 200");
			fuelWord.add(dash.blinkFuel);
			tempBar.add(dash.tempCalibrating);
		}
		assertEquals(2, fuelWord.size());
		assertEquals(2, tempBar.size());

		// a new scale lays the dashboard out again, and the bar shows the reading once more
		act(SETTINGS, "click Tachometer scale", "click 16000", "back", "wait 300");
		// The bitmap description is passed as the failure message, so a failed run shows which
		// bitmap was drawn.
		assertTrue(shadowOf(dash.tempLevelBmp).getDescription(), shadowOf(dash.tempLevelBmp).getDescription().contains("temp90"));
	}

	@Test
	public void showsTheSpeedInTheUnitShown() throws Exception
	{
		start(true, null);
		connect();
		// After choosing miles the link is closed and opened again, so the device reports the new
		// unit in its S line.
		act(SETTINGS, "click Unit", "click Miles", "back", "wait 2000", LINK, "wait 2000", LINK, "wait 600");
		assertEquals("mph", ReflectionHelpers.getField(main.mainDash, "label1"));
		// 100 km/h divided by about 1.609 is about 62 mph.
		assertEquals(" 62", cockpit("text1String"));

		act(SETTINGS, "click Unit", "click Kilometers", "back", "wait 300");
		assertEquals("km/h", ReflectionHelpers.getField(main.mainDash, "label1"));
		assertEquals("100", cockpit("text1String"));
	}
}
