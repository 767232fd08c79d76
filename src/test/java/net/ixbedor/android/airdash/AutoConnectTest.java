/*
 * With a device address saved before each test, it checks that a start or resume with
 * connect_on_start, and a start from the powerStart intent, connect only once five seconds have
 * passed. It also checks that a screen-off event ends the link, turns Bluetooth off and clears the
 * keep-screen-on flag.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import start.Rider;

public class AutoConnectTest extends DashTest
{
	@Before
	public void rememberDevice()
	{
		// A saved address makes chooseDevice connect directly, so no chooser dialog stands in the
		// way.
		prefs().edit().putString("deviceAddress", Rider.DEVICE).commit();
	}

	// the five seconds that a resume waits before connecting
	private void connectsAfterResuming() throws Exception
	{
		assertFalse(MainActivity.port.connected);
		// Runs the main looper's tasks that fall due within five seconds; the following "wait 600"
		// gives the connect thread time to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		act("wait 600");
		assertTrue(MainActivity.port.connected);
	}

	@Test
	public void connectsOnStartAndAfterAPause() throws Exception
	{
		prefs().edit().putBoolean("connect_on_start", true).commit();
		start(true, null);
		connectsAfterResuming();
		// Each resume has to wait the five seconds again before it connects.
		rider.app.pause().resume();
		connectsAfterResuming();
	}

	@Test
	public void thePowerLauncherStartsTheLinkAndItsScreenOffEndsIt() throws Exception
	{
		start(true, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("powerStart", true));
		connectsAfterResuming();

		// Screen-off from the power start undoes everything that the start turned on.
		act("screenoff", "wait 1000");
		assertFalse(MainActivity.port.connected);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		act("powerstart", "wait 600");
		assertTrue(MainActivity.port.connected);
	}
}
