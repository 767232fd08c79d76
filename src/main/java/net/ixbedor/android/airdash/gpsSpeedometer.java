package net.ixbedor.android.airdash;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class gpsSpeedometer extends Service implements LocationListener
{

	Context mContext;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for GPS status
	boolean canGetLocation = false;

	int speed = 0;
	boolean metric = true;
	int fix = 0;
	private Handler mTimerHandler = new Handler();
	boolean speedAlert = false;
	volatile boolean threadRunning = false;
	boolean D = false;


	private final double[] average = new double[2];

	private long gpsTimeout = 5000;	// value in milliseconds

	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final long MIN_TIME_BW_UPDATES = 0;

	// Minimum speed (km/h) above which the speed values are averaged

	private static final double minSpeedAverage = 20.0D;

	static volatile boolean running = false;

	// Location, latitude and longitude
	Location location;
	Location prevLocation;
	double latitude;
	double longitude;

	double prevLatitude;
	double prevLongitude;
	
	int rawSpeed;
	
	long elapsedTime, averageFixTimeElapsed;
	volatile long locationChangeChrono;
	double speedChrono, lastChrono;
	double distance, lastDistance;

	// meters collected until whole decameters can be sent
	int distanceCounter;

	// Declaring a Location Manager
	private LocationManager locationManager;

	Timer mTimer1;
	TimerTask mTt1;
	Cockpit cockpit;
	SerialCommunicationAndroid port;
	Handler uiHandler;

	public gpsSpeedometer(Context context, Handler _handler, SerialCommunicationAndroid _port)
	{
		mContext = context;
		uiHandler = _handler;
		port = _port;
		locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
	}

	public boolean isGpsEnabled()
	{
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void startUsingGps()
	{
		// The static flag keeps the listener from being registered twice.
		if (!running) {
			// Zero minimum time and distance ask for every fix the provider produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
			        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,	this);
			running = true;
		}
	}

	public void setCockpitReference(Cockpit _cockpit) {
		cockpit = _cockpit;
	}

	public void onLocationChanged(Location _location) {
		fix++;
		location = _location;
		locationChangeChrono = System.currentTimeMillis();

		// we run a low resolution, non blocking timer thread

		if (!threadRunning) {
			new gpsThread();
		}

		if (D) Log.d("new location", "---------------start--fix-N° " + fix);

		// find distance from previous position

		if (prevLocation != null) {
			elapsedTime = location.getTime() - prevLocation.getTime();
			distance = location.distanceTo(prevLocation);

			if (D) Log.d("new location", "Time Elapsed since last location = " + elapsedTime + " millis");
			if (D) Log.d("new location", "distance from last location = " + distance + " meters");
			
			// The compound assignment truncates the sum to int, so fractional metres are dropped.
			distanceCounter += distance;

			// Only whole decameters are sent and the remainder carries over: 27 sends 2 and keeps
			// 7. Exactly 10 waits for the next fix.
			if (distanceCounter > 10) {
				int distanceToAdd = distanceCounter / 10;
				if (port != null) port.addDecameters(distanceToAdd);
				distanceCounter -= (distanceToAdd * 10);
			}
		}

		// if we already alarmed the user for no incoming GPS values, we clear the alarm
		// as soon as we have new location values

		if (speedAlert) {

			speedAlert = false;

			cockpit.setSpeedAlert(speedAlert);
		}
		
		if (location.hasSpeed())
		{
			// Metres per second to km/h: 10 m/s × 3.6 = 36 km/h.
			double dSpeed = location.getSpeed() * 3.6D;
			
			if (dSpeed > minSpeedAverage)
				setSpeed(dSpeed,true);
			else
				setSpeed(dSpeed,false);
			
			rawSpeed = (int) (dSpeed);
			if (D) Log.d("new location", "location has speed, raw value = " + rawSpeed);
		}
		else if (elapsedTime > 0) {

			// Metres per millisecond times 3600 gives km/h: 10 m over 1000 ms is 0.01 × 3600 = 36
			// km/h. A first fix, or one with the previous fix's time, has no speed to compute.
			double dSpeed = (distance / elapsedTime) * 3600;
			
			if (dSpeed > minSpeedAverage)
				setSpeed(dSpeed,true);
			else
				setSpeed(dSpeed,false);
			
			rawSpeed = (int) (dSpeed);
			if (D) Log.d("new location", "location has NOT speed, raw value = " + rawSpeed);
		}
		
		if (D) Log.d("new location", "---------------end----fix-N° " + fix);
		// Saved last so the next fix measures time and distance from this one.
		this.prevLocation = location;
	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (D) Log.d("new location","statusChanged" + status);
	}

	public IBinder onBind(Intent arg0) {

		return null;
	}

	/**
	 * Returns the last known value, 0 before any fix.
	 */
	public double getLatitude() {
		if (location != null)
			latitude = location.getLatitude();

		return latitude;
	}

	public double getLongitude() {
		if (location != null)
			longitude = location.getLongitude();

		return longitude;
	}

	/**
	 * Two-slot moving average. Without averaging, every slot takes the new value, so later
	 * averages start from it: [30,40] plus 50 averaged gives 45.
	 */
	private void setSpeed(double _addedValue, boolean _average) {

		double total = 0;

		// shift array to left
		for (int i = 0; i < average.length-1; i++)
			average[i] = average[i+1];

		// add new value at array tail
		average[average.length-1] = _addedValue;

		if (!_average) {
			for (int i = 0; i < average.length; i++)
				average[i] = _addedValue;
		}

		for (int i = 0; i < average.length; i++)
			total += average[i];

		// Truncated toward zero.
		speed = (int) (total / average.length);

		if (port != null) port.SetSpeedFromGps(speed);
		
		if (cockpit != null) {

			uiHandler.post(new Runnable() {
			    public void run() {
			        cockpit.setSpeed(speed, rawSpeed);
			    }
			});	
		}
		else {
			if (D) Log.d("GPS ","cockpit reference is null!!");
		}
	}

	/**
	 * Spherical law of cosines with inputs in degrees. Arc degrees × 60 × 1.1515 gives statute
	 * miles, then km when metric, otherwise nautical miles.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		if (metric) {
			dist = dist * 1.609344;
		} else {
			dist = dist * 0.8684;
		}
		return (dist);
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Exponential smoothing. A NaN prev passes curr through, and a NaN curr keeps prev. With ratio
	 * 4, prev 40 and curr 60 give 45.
	 */
	private float filter(float prev, float curr, int ratio) {
		if (!Float.isNaN(prev)) {
			if (Float.isNaN(curr)) {
				curr = prev;
			} else {
				curr = (float) (curr / ratio + (prev * (1.0 - 1.0 / ratio)));
			}
		}
		return curr;
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			running = false;
		}

		uiHandler.post(new Runnable() {
		    public void run() {
		        cockpit.setSpeedAlert(false);
		    }
		});
	}

	public void setMetric(boolean _metric) {
		metric = _metric;
	}

	class gpsThread implements Runnable {

		Thread t;

		gpsThread() {
			threadRunning = true;
			t = new Thread(this, "Thread");
			t.start();
		}

		public void run() {

			// we wait until GPS timeout, or until GPS is stopped
			while ((((System.currentTimeMillis() - locationChangeChrono) < gpsTimeout)) && running);

			// This stays set until the next fix clears it in onLocationChanged. Stopped GPS raises
			// no alert.
			speedAlert = running;

			uiHandler.post(new Runnable() {
			     public void run() {
			         cockpit.setSpeedAlert(speedAlert);
			     }
			});	

			threadRunning = false;
		}
	}
}
