/*
 * The hosts around the app under Robolectric: the phone (permissions granted, Bluetooth off at
 * first, the loader app's folder on storage), the rider's finger on the screen, the GPS, the power
 * launcher and the dash devices. Each action is one line:
 *   tap X Y | hold X Y MS | click TEXT | enter TEXT | back | wait MS | shot FILE
 *   fix LAT LON SPEED|- | powerstart | screenoff | bt on|off | found NAME ADDRESS | drop
 * The toasts the app shows are printed as they come.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import dashdevice.DashDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixbedor.android.airdash.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class Rider
{
	public static final String DEVICE = "00:12:6F:00:00:01";

	public ActivityController<MainActivity> app;
	public MainActivity activity;
	public final List<String> toasts = new ArrayList<>();
	private final List<DashDevice> devices = new ArrayList<>();
	private final PrintStream out;
	private final String ride;
	private final Application phone = RuntimeEnvironment.getApplication();

	public Rider(PrintStream out, String ride)
	{
		this.out = out;
		this.ride = ride;
		shadowOf(phone).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
		((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setState(BluetoothAdapter.STATE_OFF);
		new File(Environment.getExternalStorageDirectory(), "ixbedor/resources").mkdirs(); // the loader app's folder
	}

	/** A dash device stand-in at that address, running the rider's ride file. */
	public DashDevice device(String name, String address) throws IOException
	{
		try (FileReader file = new FileReader(ride))
		{
			devices.add(new DashDevice(name, address, file));
			return devices.get(devices.size() - 1);
		}
	}

	/** Starts MainActivity as the launcher does, with the intent's extras. */
	public MainActivity start(Intent intent)
	{
		app = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = app.get();
		pass(0);
		return activity;
	}

	public void act(String action) throws IOException
	{
		String[] w = action.trim().split("\\s+");
		String rest = action.trim().substring(w[0].length()).trim();
		switch (w[0])
		{
		case "tap":
		case "hold":
			touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]), w.length > 3 ? Long.parseLong(w[3]) : 0);
			break;
		case "click":
			click(rest);
			break;
		case "enter":
			enter(rest);
			break;
		case "back":
			if (frontDialog() != null) frontDialog().onBackPressed();
			else activity.onBackPressed();
			break;
		case "wait":
			pass(Long.parseLong(w[1]));
			break;
		case "shot":
			shot(new File(rest));
			break;
		case "fix":
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(w[1]));
			fix.setLongitude(Double.parseDouble(w[2]));
			fix.setTime(System.currentTimeMillis());
			if (!w[3].equals("-")) fix.setSpeed(Float.parseFloat(w[3]));
			shadowOf((LocationManager) phone.getSystemService(LocationManager.class)).simulateLocation(fix);
			break;
		case "powerstart":
			app.newIntent(new Intent(phone, MainActivity.class).putExtra("powerStart", true));
			break;
		case "screenoff":
			phone.sendBroadcast(new Intent("power_launcher_screen_off"));
			break;
		case "bt":
			if (w[1].equals("on")) BluetoothAdapter.getDefaultAdapter().enable();
			else BluetoothAdapter.getDefaultAdapter().disable();
			break;
		case "found":
			device(w[1], w[2]);
			phone.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_NAME, w[1])
					.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(w[2])));
			break;
		case "drop":
			for (DashDevice device : devices) device.drop();
			break;
		default:
			if (!w[0].isEmpty() && !w[0].startsWith("#")) throw new IllegalArgumentException("unknown action: " + action);
		}
		pass(w[0].equals("wait") ? 0 : 200); // a finger takes its time

	}

	/** Lets ms of the app's time pass, in real time too, so the device and the app's threads run on. */
	public void pass(long ms)
	{
		for (long t = 0; t <= ms; t += 50)
		{
			if (ms > 0) sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms > 0 ? 50 : 0));
			if (activity != null) frame(); // the screen's refresh
			List<Toast> shown = shadowOf(phone).getShownToasts();
			while (toasts.size() < shown.size())
			{
				String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts.size())), "text");
				toasts.add(text);
				if (out != null) out.println("toast: " + text);
			}
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void touch(float x, float y, long ms)
	{
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		pass(ms);
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	public Dialog frontDialog()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			if (dialogs.get(i).isShowing()) return dialogs.get(i);
		}
		return null;
	}

	private View front()
	{
		Dialog dialog = frontDialog();
		return (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
	}

	// a list row, a preference, a button or a check box that shows the text
	private void click(String text)
	{
		for (View view : views(front()))
		{
			if (view instanceof AdapterView && view.isShown())
			{
				AdapterView<?> list = (AdapterView<?>) view;
				for (int i = 0; i < list.getCount(); i++)
				{
					Object item = list.getItemAtPosition(i);
					Object shown = item instanceof Preference ? ((Preference) item).getTitle() : item;
					if (shown != null && Arrays.asList(shown.toString().split("\n")).contains(text))
					{
						list.performItemClick(null, i, list.getItemIdAtPosition(i));
						return;
					}
				}
			}
		}
		for (View view : views(front()))
		{
			if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
			{
				while (!view.isClickable()) view = (View) view.getParent();
				view.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("nothing shows " + text);
	}

	// types into the open text or number dialog and confirms it
	private void enter(String text)
	{
		for (View view : views(front()))
		{
			if (view instanceof EditText) ((EditText) view).setText(text);
			if (view instanceof NumberPicker) ((NumberPicker) view).setValue(Integer.parseInt(text));
		}
		((AlertDialog) frontDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static List<View> views(View root)
	{
		List<View> all = new ArrayList<>();
		all.add(root);
		for (int i = 0; i < all.size(); i++)
		{
			if (all.get(i) instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) all.get(i);
				for (int j = 0; j < group.getChildCount(); j++) all.add(group.getChildAt(j));
			}
		}
		return all;
	}

	// draws the screen, with the open dialog in its middle
	private Bitmap frame()
	{
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = frontDialog();
		if (dialog != null)
		{
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		return bitmap;
	}

	/** A PNG of the screen. */
	public void shot(File file) throws IOException
	{
		Bitmap bitmap = frame();
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream png = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		if (out != null) out.println("shot: " + file);
	}
}
