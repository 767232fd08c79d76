/*
 * Stand-in for the Bluetooth radio's link to a remote device (a Robolectric shadow of
 * BluetoothDevice): each RFCOMM socket is a new one that knows its device, so the dash device
 * stand-in at that address can answer on it.
 */
package dashdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class RadioDevice extends ShadowBluetoothDevice
{
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
	{
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ReflectionHelpers.setField(socket, "mDevice", device);
		DashDevice.answer(socket);
		return socket;
	}
}
