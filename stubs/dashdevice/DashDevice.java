/*
 * Stand-in for the dash device, a piece of hardware that is not rebuilt here. It answers on the
 * very Bluetooth socket the app connects to its address (Robolectric's socket shadow has piped
 * streams), keeps its settings and gear ratios, applies each line the app sends, answers "?" with
 * its S, V and G lines, and every 100 ms sends a D line from its ride file (rows of
 * rpm,speed,fuel,temp,lights, the last one held once the file ends). Trip and odometer grow with the
 * ride's speed, or, when its odometer source is GPS, with the app's Decameters; the shift-light bit
 * is on while the rpm reaches the threshold.
 */
package dashdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class DashDevice implements Runnable
{
	private static final Map<String, DashDevice> devices = new ConcurrentHashMap<>();

	// the settings as the app names them, in the order of the S line
	private static final List<String> NAMES = Arrays.asList("MmPerInterrupt", "RpmLampThreshold",
			"FirstPasswordCharset", "RpmScale", "FuelMode", "Metric", "OdoSource", "RpmFilterLevel",
			"WheelFilterLevel", "SparksPer2Revs", "TempInverted", "TempPuLevel", "FuelInverted",
			"FuelPuLevel", "DisplayGear", "TempMappedAtMax");
	private final String[] settings = {"2000", "9000", "1234", "1", "2", "1", "0", "3", "3", "2", "0",
			"4", "0", "4", "1", "0"};
	private final int[] ratios = new int[12];

	/** Every line the app has sent, oldest first. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	private final String address;
	private final List<int[]> ride = new ArrayList<>();
	private int row;
	private double trip, total = 12000; // metres, km
	private int gpsSpeed;
	private volatile BluetoothSocket socket;

	public DashDevice(String name, String address, Reader rideFile) throws IOException
	{
		this.address = address;
		for (String line : new BufferedReader(rideFile).lines().toList())
		{
			if (!line.isBlank() && Character.isDigit(line.charAt(0)))
			{
				ride.add(Arrays.stream(line.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray());
			}
		}
		((ShadowBluetoothDevice) Shadow.extract(adapter().getRemoteDevice(address))).setName(name);
		devices.put(address, this);
	}

	/** The device at the socket's address answers on it once the app connects; no device, no link. */
	static void answer(BluetoothSocket socket) throws IOException
	{
		DashDevice device = devices.get(socket.getRemoteDevice().getAddress());
		if (device == null)
		{
			socket.close();
			return;
		}
		device.socket = socket;
		new Thread(device, "dash device " + device.address).start();
	}

	private static BluetoothAdapter adapter()
	{
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** Pairs the device with the phone: it shows among the adapter's bonded devices. */
	public BluetoothDevice pair()
	{
		BluetoothDevice device = adapter().getRemoteDevice(address);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
		bonded.add(device);
		((ShadowBluetoothAdapter) Shadow.extract(adapter())).setBondedDevices(bonded);
		return device;
	}

	/** Drops the link, as when the device loses power. */
	public void drop()
	{
		socket = null;
	}

	public String setting(String name)
	{
		return settings[NAMES.indexOf(name)];
	}

	@Override
	public void run()
	{
		BluetoothSocket link = socket;
		ShadowBluetoothSocket pipes = Shadow.extract(link);
		StringBuilder line = new StringBuilder();
		try (OutputStream out = pipes.getInputStreamFeeder())
		{
			InputStream in = pipes.getOutputStreamSink();
			for (int wait = 0; !link.isConnected() && wait < 50; wait++) Thread.sleep(20);
			do
			{
				Thread.sleep(100);
				while (in.available() > 0)
				{
					char c = (char) in.read();
					if (c != '\n')
					{
						line.append(c);
						continue;
					}
					out.write(apply(line.toString()).getBytes());
					line.setLength(0);
				}
				out.write(data().getBytes());
				out.flush();
			}
			while (link.isConnected() && socket == link);
		}
		catch (IOException | InterruptedException e)
		{
			// the app has closed its end
		}
	}

	// applies one line from the app, returning the answer
	private synchronized String apply(String line)
	{
		received.add(line);
		String[] f = line.split(",");
		int setting = NAMES.indexOf(f[0]);
		try
		{
			if (f[0].equals("?"))
			{
				StringBuilder g = new StringBuilder("G");
				for (int ratio : ratios) g.append(',').append(ratio);
				return "S," + String.join(",", settings) + "\nV,215,112\n" + g + "\n";
			}
			else if (setting >= 0 && f.length > 1)
			{
				settings[setting] = String.join("", Arrays.copyOfRange(f, 1, f.length));
			}
			else if (f[0].equals("TotalKm"))
			{
				total = Integer.parseInt(f[1]);
			}
			else if (f[0].equals("ResetTrip"))
			{
				trip = 0;
			}
			else if (f[0].equals("Decameters"))
			{
				trip += 10 * Integer.parseInt(f[1]);
				total += Integer.parseInt(f[1]) / 100.0;
			}
			else if (f[0].equals("SpeedFromGps"))
			{
				gpsSpeed = Integer.parseInt(f[1]);
			}
			else if (f[0].equals("NowAsMaxTemp"))
			{
				settings[NAMES.indexOf("TempMappedAtMax")] = Integer.toString(current()[3]);
			}
			else if (f[0].equals("GearsRatios") && f.length == 13)
			{
				for (int i = 0; i < 12; i++) ratios[i] = Integer.parseInt(f[i + 1]);
			}
		}
		catch (NumberFormatException e)
		{
			// a garbled line changes nothing
		}
		return "";
	}

	private int[] current()
	{
		return ride.get(Math.min(row, ride.size() - 1));
	}

	// the D line of the next 100 ms of the ride
	private synchronized String data()
	{
		int[] r = current();
		row++;
		boolean gps = setting("OdoSource").equals("1");
		int speed = gps ? gpsSpeed : r[1];
		if (!gps)
		{
			trip += speed / 36.0;
			total += speed / 36000.0;
		}
		int threshold = Integer.parseInt(setting("RpmLampThreshold"));
		int lights = (r[4] & 15) | (threshold > 0 && r[0] >= threshold ? 16 : 0);
		return "D," + r[0] + "," + speed + "," + (int) trip + "," + (int) total + "," + r[2] + "," + r[3] + "," + lights + "\n";
	}
}
