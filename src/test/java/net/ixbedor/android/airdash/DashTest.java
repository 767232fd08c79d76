package net.ixbedor.android.airdash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dashdevice.DashDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import start.Rider;

/**
 * The phone of the README's start, with the dash device paired; each test starts MainActivity on
 * it and acts as the rider does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DashTest
{
	static final String LINK = "tap 76 646", DISPLAY = "tap 820 300", SETTINGS = "tap 633 90";

	Rider rider;
	DashDevice device;
	MainActivity main;

	// the ride the device replays: rpm,speed,fuel,temp,lights
	String ride()
	{
		return "6000,60,50,40,0\n";
	}

	@Before
	public void pairDevice() throws IOException
	{
		File ride = File.createTempFile("ride", ".csv");
		Files.writeString(ride.toPath(), ride());
		rider = new Rider(null, ride.getPath());
		device = rider.device("DashDevice", Rider.DEVICE);
		device.pair();
	}

	@After
	public void leave()
	{
		if (main != null) rider.app.pause();
		rider.pass(300);
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app with the terms accepted or not, and closes the What's New dialog. */
	MainActivity start(boolean termsAccepted, Intent intent) throws IOException
	{
		prefs().edit().putBoolean("termsAccepted", termsAccepted).commit();
		main = rider.start(intent);
		act("click OK");
		return main;
	}

	void connect() throws IOException
	{
		act(LINK, "click DashDevice", "wait 1000");
	}

	void act(String... actions) throws IOException
	{
		for (String action : actions) rider.act(action);
	}

	static <T> T cockpit(String field)
	{
		return ReflectionHelpers.getStaticField(Cockpit.class, field);
	}
}
