/*
 * A 1000 ms hold on the display before connecting and a 500 ms hold after send no ResetTrip; only
 * a 1000 ms hold while connected does.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TripTest extends DashTest
{
	@Test
	public void holdingTheDisplayASecondResetsTheTrip() throws Exception
	{
		start(true, null);
		act("hold 820 300 1000");
		connect();
		act("hold 820 300 500");
		assertFalse(device.received.contains("ResetTrip"));

		act("hold 820 300 1000");
		assertTrue(device.received.contains("ResetTrip"));
	}
}
