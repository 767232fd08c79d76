/*
 * Checks that the link action only toasts and asks nothing until the terms checkbox in settings is
 * ticked. After that it sets userWantsConnect and turns Bluetooth on.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TermsTest extends DashTest
{
	@Test
	public void theLinkWaitsForTheTermsCheckbox() throws Exception
	{
		start(false, null);
		act(LINK);
		assertEquals("Please accept the terms and conditions in the settings first", rider.toasts.get(0));
		assertNull(rider.frontDialog());
		assertFalse(MainActivity.port.userWantsConnect);

		act(SETTINGS, "click Terms and conditions", "click I accept the terms and conditions");
		assertTrue(prefs().getBoolean("termsAccepted", false));
		act("back", "back", LINK);
		assertTrue(MainActivity.port.userWantsConnect);
		// The rider's toasts list keeps every toast in the order shown, so the Bluetooth toast is
		// the second.
		assertEquals("Turning on Bluetooth", rider.toasts.get(1));
	}
}
