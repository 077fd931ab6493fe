package de.lorvenex.easyapp.ble;

/**
 * A message from a BluetoothService to its BluetoothServiceProvider: the sending service, a
 * message code defined by that service (e.g. SDCSService.Connected) and optional data.
 */
public class BluetoothServiceMessage {
	private final BluetoothService caller;
	private final int message;
	/**
	 * May be null. Its type depends on the message code, e.g. a String for the
	 * DeviceInformationService codes.
	 */
	private final Object data;

	public BluetoothServiceMessage(BluetoothService caller, int message, Object data) {
		this.caller = caller;
		this.message = message;
		this.data = data;
	}

	public BluetoothService getCaller() {
		return caller;
	}

	public int getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
