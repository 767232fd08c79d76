/*
 * Connects to the simulated device, opens About from the settings page, and checks the labels that
 * the dialog shows for the firmware, hardware and app versions.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;

public class AboutTest extends DashTest
{
	@Test
	public void showsTheDeviceVersionsDecodedAndTheAppVersion() throws Exception
	{
		start(true, null);
		connect();
		act(SETTINGS, "click About");
		// The About click leaves its dialog in front, and the three labels are read from it.
		Dialog about = rider.frontDialog();
		assertEquals("YD01-01.50", ((TextView) about.findViewById(R.id.firmware_version_value)).getText().toString());
		assertEquals("k21-01.20", ((TextView) about.findViewById(R.id.hardware_version_value)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.software_version_value)).getText().toString());
	}
}
