/*
 * Stand-in for the phone's Bluetooth radio (a Robolectric shadow of BluetoothAdapter): turning the
 * adapter on or off goes through its TURNING and final states, each announced with the
 * ACTION_STATE_CHANGED broadcast, as a phone does.
 */
package dashdevice;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class RadioAdapter extends ShadowBluetoothAdapter
{
	@Implementation
	protected boolean enable()
	{
		turn(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
		return true;
	}

	@Implementation
	protected boolean disable()
	{
		turn(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
		return true;
	}

	private void turn(int... states)
	{
		for (int state : states)
		{
			setState(state);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
	}
}
