/*
 * Holds one queued GATT operation: the connection it runs on, its characteristic or descriptor
 * argument, and its kind.
 */
package de.lorvenex.easyapp.ble;

import android.bluetooth.BluetoothGatt;

public class BluetoothGattTransfer {
	BluetoothGatt gatt;
	Object dataObject;
	BluetoothService.BluetoothGattTransferType type;

	BluetoothGattTransfer(BluetoothGatt gatt, Object dataObject, BluetoothService.BluetoothGattTransferType type) {
		this.gatt = gatt;
		this.dataObject = dataObject;
		this.type = type;
	}


}
