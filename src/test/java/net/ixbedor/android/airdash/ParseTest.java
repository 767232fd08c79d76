/*
 * Feeds the port's parser one line of each kind, V, G, D and S, and checks what each sets. Lines
 * with too few fields or a non-number must leave the earlier values in place.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParseTest extends DashTest
{
	@Test
	public void readsEachKindOfLineAndSkipsShortOrGarbledOnes() throws Exception
	{
		start(false, null);
		SerialCommunicationAndroid port = MainActivity.port;
		port.parse("V,215,112");
		// The garbled and the short V line come after the good one, so 215 and 112 below hold only
		// if both are skipped.
		port.parse("V,2x5,113");
		port.parse("V,216");
		assertEquals(215, port.firmwareVersion);
		assertEquals(112, port.hardwareVersion);

		port.parse("G,1,2,3,4,5,6,7,8,9,10,11,12");
		// The twelve ratios are kept split alternately, odd places to low gears and even places to
		// high; the three-field G line is dropped.
		port.parse("G,1,2,3");
		assertArrayEquals(new int[] {1, 3, 5, 7, 9, 11}, port.lowGearsRatios);
		assertArrayEquals(new int[] {2, 4, 6, 8, 10, 12}, port.highGearsRatios);

		// The trailing carriage return must not stop this line, while the shorter line after it
		// must be ignored, or the first text would show 99.
		port.parse("D,4000,45,1500,321,50,40,18\r");
		port.parse("D,4000,99,1500,321,50,40");
		act("wait 100");
		assertEquals(" 45", cockpit("text1String"));
		assertEquals("  1.5", cockpit("text2String"));
		assertEquals("   321", cockpit("text3String"));
		assertTrue(main.mainDash.oilEnabled && main.mainDash.rpmAlert);
		assertFalse(main.mainDash.neutralEnabled || main.mainDash.turnEnabled || main.mainDash.highbeamEnabled);

		// In the device's S order these are MmPerInterrupt, RpmLampThreshold, the PIN and RpmScale
		// 3, then Metric 0, OdoSource 1 and last TempMappedAtMax 85.
		port.parse("S,2000,9000,ab12,3,1,0,1,3,3,2,1,5,1,6,0,85");
		act("wait 100");
		assertEquals("ab12", prefs().getString("bluetooth_pin", null));
		assertEquals(16000, Cockpit.maxRpm);
		assertFalse(SerialCommunicationAndroid.metric);
		assertTrue(SerialCommunicationAndroid.useGps);
		assertEquals(85, port.tempMappedAtMax);
	}
}
