/*
 * Checks that calibration does nothing without a link and sends its commands once connected. It
 * also checks that the fuel mode enables or disables fuel calibration, and that the temperature
 * and fuel bars blink while calibrating.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CalibrationTest extends DashTest
{
	@Test
	public void calibrationsBlinkTheBarsAndTheFuelModeSetsTheControls() throws Exception
	{
		start(true, null);
		act(SETTINGS, "click Calibration mode");
		// With no link, clicking the checkbox leaves the preference unset.
		assertFalse(prefs().getBoolean("temp_calibration_mode", true));

		act("back");
		connect();
		act(SETTINGS, "click Calibration mode", "click Set max temperature");
		assertTrue(device.received.contains("TempCalibration,1"));
		// Matches the temperature field, 40, of the ride the device replays.
		assertEquals("40", device.setting("TempMappedAtMax"));

		act("click Fuel mode", "click None");
		assertEquals("0", device.setting("FuelMode"));
		CheckBoxPreference fuelCalibration = (CheckBoxPreference) main.settingsFragment.findPreference("fuel_calibration_mode");
		// Fuel mode None disables fuel calibration; Bar graph enables it again.
		assertFalse(fuelCalibration.isEnabled());
		act("click Fuel mode", "click Bar graph");
		assertTrue(fuelCalibration.isEnabled());
		fuelCalibration.setChecked(true);
		act("back");
		assertTrue(device.received.contains("FuelCalibration,1"));
		Set<Boolean> tempBar = new HashSet<>(), fuelBar = new HashSet<>();
		// Four samples 200 ms apart have to catch both states of each bar, which shows that it
		// blinks.
		for (int i = 0; i < 4; i++)
		{
			act("wait 200");
			tempBar.add(main.mainDash.tempCalibrating);
			fuelBar.add(main.mainDash.fuelCalibrating);
		}
		assertEquals(2, tempBar.size());
		assertEquals(2, fuelBar.size());
	}
}
