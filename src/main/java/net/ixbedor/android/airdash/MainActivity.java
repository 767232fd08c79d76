/*
 * Sets up a full-screen, two-page pager holding a dashboard view and a preferences page, and ties
 * them to a shared serial Bluetooth connection object and a GPS helper that are both built in
 * onCreate. Bluetooth and custom broadcasts feed adapter state, discovered devices and a
 * screen-off request into that connection object. The lifecycle methods decide when to connect: on
 * resume (after a 5 second delay), on a new launch intent, and again after a pause that cut a live
 * link. On first start the resource assets are copied to external storage.
 */
package net.ixbedor.android.airdash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the screen on and the status bar hidden through window flags, and re-applies both after
 * delays posted on mDecorHandler.
 */
public class MainActivity extends Activity 
{
	NonSwipeableViewPager mViewPager;
	
	Vibrator vib;

	/**
	 * Turns on the debug toasts and logs in the lifecycle methods; it is separate from
	 * SerialCommunicationAndroid.D, which controls the connection logs.
	 */
	boolean D = false;

	/**
	 * Static so that the static DashboardFragment can reach the connection object; each onCreate
	 * replaces it with a new instance.
	 */
	static SerialCommunicationAndroid port;
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	PrefsFragment settingsFragment;
	
	Cockpit mainDash; // reference for display functions
	
	gpsSpeedometer speedo;
	
	DashboardFragment dashboardFragment;
	
	ActionReceiver disableScreenOnReceiver;
	IntentFilter disableScreenOnfilter;
	
	/**
	 * Shared with the connection object and the GPS helper, so the callbacks they post run on the
	 * thread that created it.
	 */
	Handler mHandler; // handler for timed functions
	/**
	 * Only carries delayed window-flag tasks, so clearing it in onWindowFocusChanged never touches
	 * work posted on mHandler.
	 */
	Handler mDecorHandler;
	
	boolean autoConnect;
	
	boolean startedFromPowerLauncher;
	
	/**
	 * Set in onPause to whether a link was live, so that the next onResume reconnects even when
	 * auto-connect is off.
	 */
	boolean activityLeftConnected = false;
	
	/**
	 * Index of the visible pager page, updated by PageListener and read by onBackPressed.
	 */
	private int currentPage;
	
	// collects devices found during bluetooth discovery
	final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Each found device is stored twice in the same order: the object goes into
				// newDevices and a "name, newline, address" line goes into the list adapter shown
				// to the user.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (SerialCommunicationAndroid.D) Log.d("CONNECTTEST", "found " + device.getName() + " @ " + device.getAddress());
				
				port.newDevices.add(device);
				
				String name = device.getName();
				// Devices that report no name still get a label, so the list line always has text
				// before the address.
				if (name == null)
				{
					name = "New Device";
				}
				port.arrayAdapter.add(name + "\n" + device.getAddress());
				
				if (SerialCommunicationAndroid.D) Log.d("CONNECTTEST", "added " + device.getName());
			}
		}
	};
	
	// follows bluetooth adapter state changes
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// MIN_VALUE is the default when the extra is missing, and it falls through to the
				// default branch.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				
				switch (state)
				{
				// Clearing all three flags makes the connection object treat the link as gone
				// without trying to recover it.
				case BluetoothAdapter.STATE_OFF:
					port.recoveryRequired = false;
					port.connected = false;
					port.adapterEnabled = false;
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getApplicationContext(), getString(R.string.turning_on_bluetooth), Toast.LENGTH_SHORT).show();
						}
					});
					break;
				// A connect request made while the adapter was off resumes here by opening device
				// selection on the UI thread. Only after that is the adapter marked enabled.
				case BluetoothAdapter.STATE_ON:
					if (port.connectionTaskStarted)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								port.chooseDevice();
							}
						});
					}
					port.adapterEnabled = true;
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					if (SerialCommunicationAndroid.D) Log.d("CONNECTTEST", "turning off bluetooth");
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(getApplicationContext(), getString(R.string.turning_off_bluetooth), Toast.LENGTH_SHORT).show();
						}
					});
					break;
				default:
					break;
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// The activity runs full screen and keeps the display awake from the start; later methods
		// toggle these same flags.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Registers the trace library's uncaught exception handler with a report endpoint, before
		// any later setup step can throw.
		ExceptionHandler.register(MainActivity.this, 
				"http://reports.example/android_recver/trace.php");
		
		// The folder must exist before CopyAssets writes into it.
		CreateFolder();
		CopyAssets();
	
		mHandler = new Handler();
		mDecorHandler = new Handler();
		// The connection object and GPS helper are built before setContentView, so the static port
		// is set by the time the dashboard fragment wires itself up in onActivityCreated.
		port = new SerialCommunicationAndroid(this, mHandler); // initialise comm port, this and handler as arguments
		
		port.setMainReference(MainActivity.this);
		
		speedo = new gpsSpeedometer(this, mHandler, port); // initialise class for gps and pass serialcommunication reference
		
		setContentView(R.layout.activity_main);
		
		disableScreenOnReceiver = new ActionReceiver();
		disableScreenOnfilter = new IntentFilter();
		disableScreenOnfilter.addAction("power_launcher_screen_off");
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
         // When inverted is set, the screen is locked to reverse landscape, for example to read
         // the display mounted upside down.
         boolean inverted = sharedPref.getBoolean("invert_screen", false);
         
         if (inverted)
         {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
         }
		
		autoConnect = sharedPref.getBoolean("connect_on_start", false);
		
		startedFromPowerLauncher = this.getIntent().getBooleanExtra("powerStart", false);

		// The connection object's calibration flags, fuel mode and terms flag come from
		// preferences. fuel_mode is stored as a string, so parseInt turns "0" into 0.
		port.fuelIsCalibrating = sharedPref.getBoolean("fuel_calibration_mode",false);
		port.tempIsCalibrating = sharedPref.getBoolean("temp_calibration_mode",false);
		port.fuelMode = Integer.parseInt(sharedPref.getString("fuel_mode", "0"));
		port.termsAccepted = sharedPref.getBoolean("termsAccepted", false);
		// If the package lookup fails, newVersionNumber stays 0 and the dialog is never shown. For
		// example, with a saved code of 3 and an installed code of 4, the dialog shows once and 4
		// is stored, so the next start skips it.
		int newVersionNumber = 0;
		int savedVersionNumber = sharedPref.getInt("version code", 0); 
		
		 try {
			    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			    newVersionNumber = pi.versionCode;
			} catch(Exception e) {
	
			}
		 
		 if (newVersionNumber > savedVersionNumber)
		 {
			 showWhatsNewDialog();
			 SharedPreferences.Editor editor = sharedPref.edit();
			 editor.putInt("version code", newVersionNumber);
			 editor.commit();
		 }
		 
		 // Paired with the unregister in onDestroy, so screen-off requests are heard for the whole
		 // life of the activity.
		 this.registerReceiver(disableScreenOnReceiver, disableScreenOnfilter);
		
		List<Fragment> fragments = new Vector<Fragment>();
		
		// instantiate fragments for swipe views
		
		dashboardFragment = new DashboardFragment();
		fragments.add(dashboardFragment);
		// List order sets the page order: the dashboard is page 0 and settings is page 1, which
		// onBackPressed relies on.
		settingsFragment = new  PrefsFragment(MainActivity.this, port);
		fragments.add(settingsFragment);

		// Create the adapter that will return a fragment for each page.
		mSectionsPagerAdapter = new SectionsPagerAdapter(super.getFragmentManager(),fragments);

		// Set up the ViewPager with the sections adapter.
		mViewPager = super.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		mViewPager.setOffscreenPageLimit(2); // this is to create all the fragments when app starts
		
		PageListener pageListener = new PageListener();
		   mViewPager.setOnPageChangeListener(pageListener);
		
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() // called when this activity is visible again after a pause, activity is in foreground
	{
		if (SerialCommunicationAndroid.D) Log.d("CONNECTTEST", "onResume called");

		// Registered here and unregistered in onPause, so adapter state is only followed while the
		// activity is in the foreground.
		IntentFilter actionStateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, actionStateChangeFilter);
		
		// if apropriate start connecting
		if (autoConnect || startedFromPowerLauncher || activityLeftConnected)
		{
		   // Nothing connects until the terms are accepted; otherwise the user only gets a toast.
		   if (port.termsAccepted)
		   {
			   port.userWantsConnect = true;
			   if (SerialCommunicationAndroid.D) Log.d("CONNECTTEST", "from onResume in main userWantsConnect set to true");
				Handler connectDelayed = new Handler();
				Runnable connectRunnable = new Runnable()
				{
					@Override
					public void run() 
					{
						port.startBluetooth();	   
					}
				};
				// The posted runnable is not cancelled elsewhere, so it runs 5 seconds later even
				// if the activity has paused in between.
				connectDelayed.postDelayed(connectRunnable, 5000); // start connecting after 5 seconds
		   }
		   else
		   {
			   Toast.makeText(this, getString(R.string.accept_terms), Toast.LENGTH_LONG).show();
		   }
		  
		}
		
		// set flag to always on so app will not lock
		setScreenAlwaysOn();
		
		if(D) Toast.makeText(getApplicationContext(), "onResume called",Toast.LENGTH_LONG).show();
		
		// restart gps if connected
		if(port.connected && SerialCommunicationAndroid.useGps && speedo != null)
		{
			speedo.startUsingGps();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		startedFromPowerLauncher = intent.getBooleanExtra("powerStart",false);
		
		// Connects at once, without the onResume delay, when the launcher sends powerStart and
		// auto-connect is off.
		if (port.termsAccepted && !autoConnect && startedFromPowerLauncher)
		{
			port.userWantsConnect = true;
			
			port.startBluetooth();
		}
		
		if(D) Toast.makeText(getApplicationContext(), "onNewIntent Called startedfrom = " + startedFromPowerLauncher,Toast.LENGTH_LONG).show();
		
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() //called when activity goes out of focus but still visible
	{
		if(D) 
		{
			Log.d("CONNECTTEST", "onPause called");
			Toast.makeText(getApplicationContext(), "onPause called",Toast.LENGTH_LONG).show();
		}
		
		// Discovery is cancelled before the receiver goes away, so that it does not keep scanning
		// in the background.
		if (port.mBluetoothAdapter != null)
		{
		    if (port.mBluetoothAdapter.isDiscovering()) 
		    {
			    port.mBluetoothAdapter.cancelDiscovery(); // stop any device discovery
		    }
		}
		
		// Recorded before stopBluetooth clears the link, so the value reflects the state while the
		// activity was still in the foreground.
		activityLeftConnected = port.connected;
		
		if (port.connected)// if connection is active stop it
		{
			port.stopBluetooth();		
		}
		
		// Must match the registerReceiver in onResume; each pause undoes exactly one resume.
		unregisterReceiver(bluetoothReceiver);
		
		if(port.useGps)
		{
			if (speedo != null)
			{
				speedo.stopUsingGPS();
			}
		}
		
		super.onPause();
	}
	
	
	@Override
	protected void onStop() // called when activity removed from screen, activity loses visibility
	{
		if(D) 
		{
			Toast.makeText(getApplicationContext(), "onStop called",Toast.LENGTH_LONG).show();
			Log.d("CONNECTTEST","called onStop in mainactivity");
		}

		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// The link is stopped and the screen-off receiver released before the process is ended
		// with exit(0).
		port.stopBluetooth();
		this.unregisterReceiver(disableScreenOnReceiver);
		
		if(D) 
		{Toast.makeText(getApplicationContext(), "ondestroy called",Toast.LENGTH_LONG).show();
		}
		
		finish();
		Runtime.getRuntime().exit(0);
		
		super.onDestroy();
		
	}
	
	//handle back key, if on second view show first view
	
	@Override
	public void onBackPressed()
	{
		// From the settings page, Back returns to the dashboard instead of leaving the activity.
		if (currentPage > 0)
		{
			mViewPager.setCurrentItem(0);
		}
		else
		{
			super.onBackPressed();
		}
		
	}
	
	private void showWhatsNewDialog()
	{
		View layout = LayoutInflater.from(this).inflate(R.layout.whatsnew_dialog, null);
		
		AlertDialog.Builder whatsNewBuilder = new AlertDialog.Builder(this);
		// Fallback title text, used when the version name can't be read.
		String whatsNew = "this version";
		try
		{
			whatsNew = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		   catch (PackageManager.NameNotFoundException e)
		{	
		}
		whatsNewBuilder.setView(layout).setTitle(getString(R.string.whats_new) + " " + whatsNew)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	        	  dialog.dismiss();
	           }
	       });
		
		AlertDialog whatsNewDialog = whatsNewBuilder.create();
		whatsNewDialog.show();
	}
	
	/**
	 * Handles the "power_launcher_screen_off" action registered in onCreate.
	 */
	public class ActionReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	     
	        if ("power_launcher_screen_off".equals(action))
	        {
	             removeScreenAlwaysOn();
	        }
	    }
	};
	
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter 
	{
		
		private List<Fragment> fragments;
		
		public SectionsPagerAdapter(FragmentManager fm, List<Fragment> argfragments) 
		{
			super(fm);
			this.fragments = argfragments;
		}

		@Override
		public Fragment getItem(int position) 
		{
			// Pages come straight from the list passed in, so getCount and the page positions
			// follow its size and order.
			return fragments.get(position);
		}

		@Override
		public int getCount()
		{
		    return fragments.size();
		}

	}
	
	/**
	 * Static, so it reaches the activity only through getActivity() and the static port.
	 */
	public static class DashboardFragment extends Fragment
	{

		Cockpit dashBoard;

		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) 
		{
			View rootView = inflater.inflate(R.layout.dashboard, container, false);
			dashBoard = rootView.findViewById(R.id.dash_board);
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
			boolean  shouldDisplayGear = sharedPref.getBoolean("display_gear",false);
			int rpmScale= Integer.parseInt(sharedPref.getString("rpm_scale", "0"));
			
			dashBoard.showGear = shouldDisplayGear;
			
			// The rpm_scale choice maps to the top of the rpm scale: 0 gives 8000, 1 gives 12000,
			// 2 gives 14000, and any other value, such as 3, gives 16000.
			if (rpmScale == 0)
			{
			 dashBoard.setMaxRpm(8000);
			}
			else if (rpmScale == 1)
			{
			 dashBoard.setMaxRpm(12000);
			}
			else if (rpmScale == 2)
			{
				dashBoard.setMaxRpm(14000);
			}
			else
			{
				dashBoard.setMaxRpm(16000);
			}
			
			
			
			return rootView;
		}
		
		@Override
		public void onActivityCreated (Bundle savedInstanceState)
		{
			super.onActivityCreated (savedInstanceState);
			
			// Links are made in both directions: the port to the dashboard, the dashboard to the
			// port and activity, and the activity on to the GPS helper. This needs both the view
			// from onCreateView and the port from onCreate.
			port.setDashboardReference(dashBoard);
			dashBoard.setSerialCommReference(port);
			dashBoard.setMainReference((MainActivity) this.getActivity());
			((MainActivity) this.getActivity()).setSpeedoReference(dashBoard);
		}
		
	}
	
/**
 * Builds a preference screen from R.xml.preferences.
 */
public static class SettingsFragment extends PreferenceFragment
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

	}
}

/**
 * Passes the dashboard view on to the GPS helper, so speed updates have a view to draw on.
 */
public void setSpeedoReference(Cockpit _speedo)
{
	mainDash = _speedo;
	speedo.setCockpitReference(mainDash);
}

/**
 * Shows the status bar for two seconds. onWindowFocusChanged can cancel the pending re-hide if
 * focus is lost first.
 */
public void displayStatusBarTimed()
{
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // turn on status bar
	
	mDecorHandler.postDelayed(new Runnable()
	{
		@Override
		public void run()
		{
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // turn off status bar
		}			
	},2000); // hide it after two seconds
}

/**
 * Lets the screen sleep after one second, drops the wish to connect, stops the link and switches
 * the adapter off.
 */
public void removeScreenAlwaysOn() // called when the power launcher sends screen off
{
	 mDecorHandler.postDelayed(new Runnable()
     {
         @Override
         public void run()
         {
        	 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         }
         },1000);
	 
	 port.userWantsConnect = false;
	 
	 port.stopBluetooth();
	 
	 if (port.mBluetoothAdapter != null)
	 {
	          port.mBluetoothAdapter.disable();
	 }
     
	 // Cleared so that the next onResume does not reconnect because of the launcher.
	 startedFromPowerLauncher = false;
} 

/**
 * The one second delay mirrors removeScreenAlwaysOn. Losing focus before then cancels this task.
 */
public void setScreenAlwaysOn() // called when app enters resume state to start off always on flag
{
	 mDecorHandler.postDelayed(new Runnable()
     {
         @Override
         public void run()
         {
        	 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // turn on always on flag
         }
         },1000);
}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		if (mDecorHandler != null)
		{
			if (!hasFocus) 
			{
				// A null token removes every pending task on mDecorHandler, including the status
				// bar hide and the screen-on flag changes.
				mDecorHandler.removeCallbacksAndMessages(null);
			}
			else 
			{
				// On regaining focus, the status bar is hidden again after two seconds.
				mDecorHandler.postDelayed(new Runnable() {
					@Override		
					public void run()
					{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}, 2000);
			}
		}
	}

	/**
	 * Returns true when at least one letter or digit is present. Null and empty strings give
	 * false; "--1" gives true and "--" gives false.
	 */
	boolean isPrintable(String s)
	{
		boolean printable = false;

		if (s != null) {
			for (int i = 0; i < s.length(); i++) 
			{
				char c = s.charAt(i);
				if (Character.isLetterOrDigit(c)) 
				{
					printable = true;
					break;
				}
			}
		}
		return printable;
	}
	
	/**
	 * Builds the full dashapp/resources path on external storage, including any missing parent
	 * folders.
	 */
	public void CreateFolder()  // create folder on first execution 
	{  
	  File directory = new File(Environment.getExternalStorageDirectory()+ "/dashapp/resources"); 
	  if (!directory.exists())
	  {
	    directory.mkdirs();  // using mkdirs() instead of mkdir() lets us create non-existent parent directories 
	  }
	}
	
	/**
	 * Copies each file in the assets "Res" folder to dashapp/resources. Files that already exist
	 * are left as they are, so only missing files are copied on later starts.
	 */
	private void CopyAssets() // copy asset files to external storage
	{

	    AssetManager assetManager = getAssets();
	    String[] files = null;
	    try 
	    {
	        files = assetManager.list("Res");
	    } 
	    catch (IOException e) 
	    {

	    }
	    for(String filename : files) 
	    {
	        InputStream in = null;
	        OutputStream out = null;
	        File outFile = null;
	        try
	        {
	          in = assetManager.open("Res/" + filename);
	          outFile = new File(Environment.getExternalStorageDirectory().toString() +"/dashapp/resources/"+ filename);
	          // Skipping existing files keeps any copy already on external storage from being
	          // overwritten.
	          if (!outFile.exists())
	          {
	            out = new FileOutputStream(Environment.getExternalStorageDirectory().toString() +"/dashapp/resources/"+ filename);
	            copyFile(in, out);
	            in.close();
	            in = null;
	            out.flush();
	            out.close();
	            out = null;
	          }
	        } 
	        catch(Exception e)
	        {

	        }       
	        finally
	        {
	          // Streams left open by a skipped or failed copy are closed, and a copy cut short is
	          // removed so that the next start copies the file again.
	          try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) {}
	          if (out != null) outFile.delete();
	        }
	    }
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. It writes only the bytes actually read, so
	 * a last chunk of, say, 300 bytes writes 300 bytes. Neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Keeps currentPage in step with the pager so that onBackPressed knows which page is showing.
	 */
	public class PageListener extends ViewPager.SimpleOnPageChangeListener 
	{
		public void onPageSelected(int position)
		{
			
			currentPage = position; 
		}
	}
	
}
