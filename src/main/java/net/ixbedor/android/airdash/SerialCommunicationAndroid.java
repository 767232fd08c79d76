/*
 * Keeps one Bluetooth RFCOMM link to the dash device and carries lines both ways over it.
 * startBluetooth turns the adapter on or goes to chooseDevice, which connects to the saved address
 * or shows a chooser, and connect opens the socket on a new thread that then stays blocked in
 * listen. Each received line goes through parse, whose results reach the Cockpit and the settings
 * screen only through UiHandler posts, because they come from that worker thread. The Set and
 * Start methods go the other way through send, which writes only while connected.
 * setDashboardReference has to be called before startBluetooth, since the posted link-state
 * updates use dash.
 */
package net.ixbedor.android.airdash;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * The Bluetooth link to the dash device. Both sides speak in text lines ending in '\n', fields
 * split by ','. The app sends "?" to ask for the settings, and one line per Set call: the call's
 * name less its Set/Start prefix, then its values, booleans as 1/0. The device sends D (live data),
 * S (settings), V (versions) and G (gear ratios) lines, read in parse().
 */
public class SerialCommunicationAndroid
{
	/**
	 * Enables the CONNECTTEST and TOUCHTEST logs.
	 */
	static boolean D = false;

	// the odometer source is GPS, so location fixes drive the speed
	static boolean useGps = false;

	/**
	 * Static like useGps, so every instance shares it; an S line or SetMetric overwrites it.
	 */
	static boolean metric = true;

	// serial port profile
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	MainActivity main;
	Cockpit dash;
	/**
	 * Views are touched only inside runnables posted here, and reconnect is delayed through it, so
	 * it has to run on the thread that owns the dashboard views.
	 */
	Handler UiHandler;

	/**
	 * Null on a phone without Bluetooth; startBluetooth checks for that before any other use.
	 */
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Replaced with an empty list each time the chooser opens.
	 */
	ArrayList<BluetoothDevice> newDevices = new ArrayList<BluetoothDevice>();
	ArrayAdapter<String> arrayAdapter; // rows of the device chooser, "name\naddress"

	/**
	 * Written by the connect thread and cleared by stopBluetooth from any thread; listen reads it
	 * as null to tell that stopBluetooth already closed the link on purpose.
	 */
	private volatile BluetoothSocket socket;
	private InputStream inStream;
	private OutputStream outStream;

	/**
	 * userWantsConnect is set by startBluetooth and cleared by giveUp. recoveryRequired is set
	 * only when an open link breaks, and while it is set a failed connect retries after 5 s
	 * instead of giving up.
	 */
	volatile boolean adapterEnabled, connected, connectionTaskStarted, userWantsConnect, recoveryRequired;
	boolean termsAccepted;

	// what the device reports
	int fuelMode, tempMappedAtMax, firmwareVersion, hardwareVersion;
	boolean fuelIsCalibrating, tempIsCalibrating, displayGearIndicator;
	int[] lowGearsRatios = new int[6];
	int[] highGearsRatios = new int[6];
	/**
	 * US symbols keep '.' as the decimal separator whatever the phone's locale; 5.5 formats as
	 * "05.50".
	 */
	NumberFormat twoDigitsFormat = new DecimalFormat("#00.00", new DecimalFormatSymbols(Locale.US));

	public SerialCommunicationAndroid(MainActivity _main, Handler _handler)
	{
		main = _main;
		UiHandler = _handler;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		adapterEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Replaces the activity that the toasts, the preferences lookup and the chooser dialog use.
	 */
	public void setMainReference(MainActivity _main)
	{
		main = _main;
	}

	public void setDashboardReference(Cockpit _dash)
	{
		dash = _dash;
	}

	// connects again after a lost link, while the rider still wants it
	private final Runnable reconnect = new Runnable()
	{
		@Override
		public void run()
		{
			// Both flags are checked again when the runnable runs, since the rider may have
			// stopped the link or a link may already be up by the end of the delay.
			if (userWantsConnect && !connected)
			{
				startBluetooth();
			}
		}
	};

	public void startBluetooth()
	{
		// The flags and the yellow icon are set before any branch, so every path starts from
		// "connecting" and giveUp is what turns it back.
		userWantsConnect = true;
		connectionTaskStarted = true;
		setLinkState(1);

		if (mBluetoothAdapter == null)
		{
			toast(R.string.bluetooth_unavailable);
			// Without an adapter nothing can connect, so the flags are cleared and the icon goes
			// red.
			giveUp();
		}
		else if (!mBluetoothAdapter.isEnabled())
		{
			// MainActivity's STATE_ON receiver goes on with chooseDevice
			mBluetoothAdapter.enable();
		}
		else
		{
			chooseDevice();
		}
	}

	/**
	 * Clears the wish to connect, so any reconnect still queued does nothing, and shows the red
	 * icon.
	 */
	private void giveUp()
	{
		userWantsConnect = false;
		connectionTaskStarted = false;
		setLinkState(0);
	}

	/**
	 * Connects to the remembered device, or lets the rider choose one among the paired devices and
	 * those that discovery finds while the chooser is open.
	 */
	public void chooseDevice()
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(main);
		// The literal "null" marks that no device has been saved; a saved address skips the
		// chooser entirely.
		String address = sharedPref.getString("deviceAddress", "null");

		if (!address.equals("null"))
		{
			connect(mBluetoothAdapter.getRemoteDevice(address));
			return;
		}

		// The rows are rebuilt on every open: bonded devices first, then whatever discovery adds
		// while the dialog is shown.
		arrayAdapter = new ArrayAdapter<String>(main, R.layout.device_name);
		newDevices = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
		{
			arrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// The receiver is registered before discovery starts so no early result is lost; onDismiss
		// unregisters it.
		main.registerReceiver(main.ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter.startDiscovery();

		new AlertDialog.Builder(main).setTitle(R.string.scan_bluetooth_device)
		.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String item = arrayAdapter.getItem(which);
				// A row reads "name\naddress", so the text after the first newline is the address;
				// "DashDevice\n00:12:6F:00:00:02" gives "00:12:6F:00:00:02".
				String chosen = item.substring(item.indexOf('\n') + 1);
				// commit writes synchronously, so the next startBluetooth already finds the
				// address and connects without the chooser.
				sharedPref.edit().putString("deviceAddress", chosen).commit();
				connect(mBluetoothAdapter.getRemoteDevice(chosen));
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Backing out without a choice ends the attempt and turns the icon red.
				giveUp();
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				// Dismiss follows both a row click and a cancel, so discovery stops and the
				// receiver is unregistered either way.
				mBluetoothAdapter.cancelDiscovery();
				main.unregisterReceiver(main.ActionFoundReceiver);
			}
		})
		.show();
	}

	private void connect(final BluetoothDevice device)
	{
		// The socket connect blocks, so it runs on its own thread; after a success the same thread
		// becomes the line reader.
		new Thread(new Runnable()
		{
			public void run()
			{
				BluetoothSocket _socket = null;
				try
				{
					_socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
					_socket.connect();
					inStream = _socket.getInputStream();
					outStream = _socket.getOutputStream();
				}
				catch (IOException e)
				{
					if (D) Log.d("CONNECTTEST", "connection failed: " + e);
					toast(R.string.bluetooth_connection_failed);
					// Only a link that was lost earlier keeps retrying; a first attempt that fails
					// gives up with a red icon.
					if (recoveryRequired && userWantsConnect)
					{
						// reconnect goes back through startBluetooth and chooseDevice, which reuse
						// the saved address.
						UiHandler.postDelayed(reconnect, 5000);
					}
					else
					{
						giveUp();
					}
					return;
				}

				// socket is published only after the connect succeeds, so listen and stopBluetooth
				// never see a half-opened one.
				socket = _socket;
				// The rider tapped again while this thread was connecting; stopBluetooth closes
				// the socket that has just opened.
				if (!userWantsConnect) // cancelled while connecting
				{
					stopBluetooth();
					return;
				}
				connected = true;
				connectionTaskStarted = false;
				recoveryRequired = false;
				setLinkState(2);
				toast(R.string.bluetooth_connection_successful);
				// "?" asks the device for its S line; it comes after connected is set, because
				// send drops everything while that flag is false.
				send("?");
				// Blocks this thread until the link ends.
				listen(inStream);
			}
		}).start();
	}

	// reads the device's lines until the link is closed or breaks
	private void listen(InputStream in)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try
		{
			String line;
			// connected is checked before each read, so once stopBluetooth clears it the loop ends
			// at the next line, and closing the streams ends a read that is still waiting.
			while (connected && (line = reader.readLine()) != null)
			{
				parse(line);
			}
		}
		catch (IOException e)
		{
			if (D) Log.d("CONNECTTEST", "read failed: " + e);
		}

		// A socket of null means stopBluetooth already ran, and a changed inStream means a newer
		// link has replaced this one; in either case there is nothing left to tear down.
		if (in == inStream && socket != null) // not closed by stopBluetooth
		{
			// Still true here means the stream broke while the link was wanted; false means a
			// deliberate stop cleared it first.
			boolean wanted = connected; // the adapter turning off clears it
			connected = false;
			stopBluetooth();
			if (wanted)
			{
				// From now on, failed connects retry every 5 s until one succeeds or the rider
				// stops.
				recoveryRequired = true;
				toast(R.string.connection_lost);
				UiHandler.post(reconnect);
			}
		}
	}

	public void stopBluetooth()
	{
		// Captured before it is cleared, so the toast at the end appears only when a link was
		// really up.
		boolean wasConnected = connected;
		connected = false;
		connectionTaskStarted = false;

		try
		{
			if (inStream != null) inStream.close();
			if (outStream != null) outStream.close();
		}
		catch (IOException e)
		{
			toast(R.string.failed_closing_stream);
		}
		// socket is nulled before it is closed, so a listen returning from the closed stream sees
		// null and does not start a reconnect.
		BluetoothSocket closing = socket;
		socket = null;
		try
		{
			if (closing != null) closing.close();
		}
		catch (IOException e)
		{
			toast(R.string.failed_closing_socket);
		}

		// The gauges go back to rest together with the red icon; this is why the speed reads "  0"
		// after a disconnect.
		UiHandler.post(new Runnable()
		{
			public void run()
			{
				dash.setBluetoothState(0);
				dash.resetGauges();
			}
		});
		if (wasConnected) toast(R.string.bluetooth_disconnection_successful);
	}

	/**
	 * D,rpm,speed,trip,total,fuel,temp,lights: speed in km/h, trip in metres, total in km, fuel
	 * and temp 0-100, lights bits 0 neutral, 1 oil, 2 turn, 3 high beam, 4 shift light.
	 * S,mmPerInterrupt,shiftLight,pin,rpmScale,fuelMode,metric,odoSource,rpmFilter,wheelFilter,
	 * sparksPer2Rev,tempSensorType,tempPuLevel,fuelInverted,fuelPuLevel,displayGear,tempMappedAtMax.
	 * V,firmware,hardware. G,low1,high1,...,low6,high6. Other or garbled lines are skipped.
	 */
	void parse(String line)
	{
		// trim drops a trailing '\r' or spaces. "D,6000,60,1234,5678,50,40,0" splits into 8
		// fields, and split always returns at least one element, so f[0] is safe.
		final String[] f = line.trim().split(",");
		try
		{
			// The field count has to match exactly, so a truncated or extended line is ignored
			// rather than read at the wrong positions.
			if (f[0].equals("D") && f.length == 8)
			{
				showData(numbers(f, 0));
			}
			else if (f[0].equals("S") && f.length == 17)
			{
				// Field 3, the pin, is text, so numbers skips it and it is passed on as the raw
				// string.
				applySettings(numbers(f, 3), f[3]);
			}
			else if (f[0].equals("V") && f.length == 3)
			{
				int[] v = numbers(f, 0);
				firmwareVersion = v[1];
				hardwareVersion = v[2];
			}
			else if (f[0].equals("G") && f.length == 13)
			{
				int[] v = numbers(f, 0);
				for (int i = 0; i < 6; i++)
				{
					// Pairs are interleaved: gear i takes low from field 1+2i and high from 2+2i,
					// so the third gear (i = 2) reads fields 5 and 6.
					lowGearsRatios[i] = v[1 + 2 * i];
					highGearsRatios[i] = v[2 + 2 * i];
				}
			}
		}
		catch (NumberFormatException e)
		{
			// One non-integer field, as in "D,6000,6x,...", drops the whole line and changes no
			// state.
			if (D) Log.d("CONNECTTEST", "skipped " + line);
		}
	}

	// the fields after the line's letter as numbers, but for the text field at index skip
	private static int[] numbers(String[] f, int skip)
	{
		// v has the same length as f, so indexes match field positions; v[0] and v[skip] stay 0,
		// and a skip of 0 skips nothing because the loop starts at 1.
		int[] v = new int[f.length];
		for (int i = 1; i < f.length; i++)
		{
			if (i != skip) v[i] = Integer.parseInt(f[i].trim());
		}
		return v;
	}

	private void showData(final int[] v)
	{
		// parse runs on the connect thread, so the values are applied on the UI thread; each line
		// gets its own array, so a later line cannot change one still waiting here.
		UiHandler.post(new Runnable()
		{
			public void run()
			{
				dash.setRpmValue(v[1], true);
				// With GPS as the source, location fixes set the speed, so the device's speed
				// field is ignored.
				if (!useGps) dash.setSpeed(v[2], v[2]);
				dash.setTrip(v[3]);
				dash.setTotal(v[4]);
				dash.setFuelLevel(v[5], fuelMode);
				dash.setTemperatureLevel(v[6]);
				// Following the bit layout in parse's comment, lights 19 (binary 10011) turns on
				// neutral, oil and the shift light.
				dash.setNeutral(dash.getBit(v[7], 0) == 1);
				dash.setOil(dash.getBit(v[7], 1) == 1);
				dash.setTurn(dash.getBit(v[7], 2) == 1);
				dash.setHighbeam(dash.getBit(v[7], 3) == 1);
				dash.setRpmAlert(dash.getBit(v[7], 4) == 1);
			}
		});
	}

	private void applySettings(final int[] v, final String pin)
	{
		UiHandler.post(new Runnable()
		{
			public void run()
			{
				// Runs on the UI thread because it updates preference controls. fuelMode, metric
				// and useGps are set here too, so later D lines and Set calls follow the device's
				// values.
				PrefsFragment settings = main.settingsFragment;
				settings.setMmPerPulse(v[1]);
				settings.setShiftLightRpm(v[2]);
				settings.setPin(pin);
				settings.setRpmScale(v[4]);
				fuelMode = v[5];
				settings.setFuelMode(fuelMode);
				metric = v[6] == 1;
				settings.setUnit(metric);
				useGps = v[7] == 1;
				settings.setSource(useGps);
				settings.setRpmFilter(v[8]);
				settings.setWheelFilter(v[9]);
				settings.setSparksPer2Revs(v[10]);
				settings.setTempInverted(v[11]);
				settings.setTempPullup(v[12]);
				settings.setFuelInverted(v[13] == 1);
				settings.setFuelPullup(v[14]);
				displayGearIndicator = v[15] == 1;
				settings.setDisplayGear(displayGearIndicator);
				tempMappedAtMax = v[16];

				// The dial follows the device's scale, so scale 1 sets 12000.
				dash.setMaxRpm(maxRpm(v[4]));
				dash.showGearIndicator(displayGearIndicator);
				dash.setMetric(metric);
				// When the device reports GPS as the odometer source, GPS speed is started here as
				// well.
				if (useGps) main.speedo.startUsingGps();
			}
		});
	}

	// the dial of each rpm scale, as DashboardFragment maps rpm_scale
	private static int maxRpm(int scale)
	{
		// 0 gives 8000, 1 gives 12000, 2 gives 14000, and any other value, 3 or negative alike,
		// gives 16000.
		return scale == 0 ? 8000 : scale == 1 ? 12000 : scale == 2 ? 14000 : 16000;
	}

	/**
	 * synchronized so that lines sent from the UI thread and from the connect thread ("?") never
	 * interleave. send("Metric", true) writes "Metric,1\n"; with no link the line is dropped
	 * silently.
	 */
	private synchronized void send(String command, Object... values)
	{
		if (!connected) return;

		StringBuilder line = new StringBuilder(command);
		for (Object value : values)
		{
			// Booleans become 1 or 0 and every other value is appended through its string form, so
			// chars go out as characters: send("FirstPasswordCharset", 'a', 'b', 'c', 'd') gives
			// "FirstPasswordCharset,a,b,c,d".
			line.append(',').append(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
		}
		try
		{
			outStream.write(line.append('\n').toString().getBytes());
			outStream.flush();
		}
		catch (IOException e)
		{
			// A failed write is only logged; ending the link is left to listen when its read
			// fails.
			if (D) Log.d("CONNECTTEST", "failed sending " + line);
		}
	}

	private void toast(final int message)
	{
		// Posted so it can be called from the connect thread as well as from the UI thread.
		UiHandler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(main, main.getString(message), Toast.LENGTH_SHORT).show();
			}
		});
	}

	// the link icon: 0 red, 1 yellow flashing, 2 green
	private void setLinkState(final int state)
	{
		UiHandler.post(new Runnable()
		{
			public void run()
			{
				dash.setBluetoothState(state);
			}
		});
	}

	// The Set and Start calls come from the UI thread.

	public void SetRpmScale(int scale)
	{
		send("RpmScale", scale);
		// The local dial changes even when send drops the line because no link is up; the same
		// holds for the other Set calls that update local state.
		dash.setMaxRpm(maxRpm(scale));
	}

	public void SetOdoSource(boolean gps)
	{
		send("OdoSource", gps);
		useGps = gps;
		// Switching the source also starts or stops GPS speed on the phone.
		if (gps) main.speedo.startUsingGps();
		else main.speedo.stopUsingGPS();
	}

	public void SetMetric(boolean _metric)
	{
		send("Metric", _metric);
		metric = _metric;
		dash.setMetric(_metric);
	}

	public void SetFuelMode(int mode)
	{
		send("FuelMode", mode);
		fuelMode = mode;
		main.settingsFragment.setFuelMode(mode);
	}

	public void SetDisplayGear(boolean show)
	{
		send("DisplayGear", show);
		displayGearIndicator = show;
		dash.showGearIndicator(show);
	}

	public void StartTempCalibration(boolean start)
	{
		send("TempCalibration", start);
		tempIsCalibrating = start;
	}

	public void StartFuelCalibration(boolean start)
	{
		send("FuelCalibration", start);
		fuelIsCalibrating = start;
	}

	public void SetFuelPuLevel(int level) { send("FuelPuLevel", level); }

	public void SetTempInverted(int inverted) { send("TempInverted", inverted); }

	public void SetTempPuLevel(int level) { send("TempPuLevel", level); }

	public void SetRpmLampThreshold(int rpm) { send("RpmLampThreshold", rpm); }

	public void SetMmPerInterrupt(int mm) { send("MmPerInterrupt", mm); }

	public void SetFirstPasswordCharset(char a, char b, char c, char d) { send("FirstPasswordCharset", a, b, c, d); }

	public void SetTotalKm(int km) { send("TotalKm", km); }

	public void SetRpmFilterLevel(int level) { send("RpmFilterLevel", level); }

	public void SetWheelFilterLevel(int level) { send("WheelFilterLevel", level); }

	public void SetSparksPer2Revs(int sparks) { send("SparksPer2Revs", sparks); }

	public void SetFuelInverted(boolean inverted) { send("FuelInverted", inverted); }

	public void SetFuelMappedWhenMin(int value) { send("FuelMappedWhenMin", value); }

	public void SetFuelMappedWhenMax(int value) { send("FuelMappedWhenMax", value); }

	public void SetNowAsMaxTemp() { send("NowAsMaxTemp"); }

	public void ResetTrip() { send("ResetTrip"); }

	public void addDecameters(int decameters) { send("Decameters", decameters); }

	public void SetSpeedFromGps(int speed) { send("SpeedFromGps", speed); }

	/**
	 * Clears the six ranges, so the Cockpit's recording sets them afresh.
	 */
	public void startGearsCalibration()
	{
		// Low starts at the highest int and high at 0, the starting points for tracking a minimum
		// and a maximum per gear.
		Arrays.fill(lowGearsRatios, Integer.MAX_VALUE);
		Arrays.fill(highGearsRatios, 0);
		dash.startGearsCalibration();
	}

	public void setGearsRatios()
	{
		// Interleaved as low1,high1,...,low6,high6, the same order as a G line, so the device gets
		// "GearsRatios" followed by twelve numbers.
		Object[] ratios = new Object[12];
		for (int i = 0; i < 6; i++)
		{
			ratios[2 * i] = lowGearsRatios[i];
			ratios[2 * i + 1] = highGearsRatios[i];
		}
		// An Object[] passed to the varargs parameter becomes the values array itself, so the
		// twelve ratios go out as twelve fields.
		send("GearsRatios", ratios);
	}
}
