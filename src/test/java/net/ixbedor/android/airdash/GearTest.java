/*
 * Runs gear calibration over a ride that alternates between two speed-to-rpm ratios. It checks
 * that six tapped gears end calibration, that the device receives each gear's low and high ratio,
 * and that the matching gear shows. It also checks that calibration started without taps ends by
 * itself.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class GearTest extends DashTest
{
	// 6000 rpm at 60 and 61 km/h in turn, ratios 9836 and 10000, with stops between
	@Override
	String ride()
	{
		return "6000,60,50,40,0\n6000,61,50,40,0\n6000,0,50,40,0\n".repeat(200);
	}

	/**
	 * Advances the main looper's clock so that delayed tasks, such as the end of a gear's
	 * recording, run.
	 */
	private void idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void sixTappedGearsGoToTheDeviceThenTheMatchingGearShows() throws Exception
	{
		start(true, null);
		connect();
		Cockpit dash = main.mainDash;
		act(SETTINGS, "click Start gear calibration");
		// Starting calibration switches the pager to the dashboard page.
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertTrue(dash.gearsCalibrationMode);

		for (int gear = 1; gear <= 6; gear++)
		{
			// Each display tap records one gear, and the ten idle seconds let its recording
			// finish.
			act(DISPLAY, "wait 400");
			idle(10);
		}
		assertFalse(dash.gearsCalibrationMode);
		act("wait 400");
		// All six gears saw the same two ratios, so each pair is 9836,10000.
		assertTrue(device.received.contains("GearsRatios" + ",9836,10000".repeat(6)));
		assertEquals("1", cockpit("gearIndicatorString"));

		act(SETTINGS, "click Start gear calibration");
		// Without a tap nothing is recorded, yet 30 idle seconds still end calibration.
		assertFalse(dash.recordingGear);
		idle(30);
		assertFalse(dash.gearsCalibrationMode);
	}
}
