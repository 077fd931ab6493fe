package de.lorvenex.easyapp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the five strings of the standard Device Information service (0x180A). Each value read is
 * sent to the provider with the message code of its characteristic; the codes map 1:1 to the
 * SDCSConnectionState values DEVICE_INFO_SOFTWARE_VERSION, FIRMWARE_VERSION, MANUFACTURER_NAME,
 * MODEL_NUMBER and HARDWARE_VERSION.
 */
public class DeviceInformationService extends BluetoothService {
	public static final int SoftwareRevision = 20;
	public static final int FirmwareRevision = 21;
	public static final int ManufacturerName = 22;
	public static final int ModelNumber = 23;
	public static final int HardwareRevision = 24;

	public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

	private static final UUID[] CHARACTERISTIC_UUIDS = {
			SOFTWARE_REVISION_UUID, FIRMWARE_REVISION_UUID, MANUFACTURER_NAME_UUID, MODEL_NUMBER_UUID, HARDWARE_REVISION_UUID
	};
	/**
	 * This array runs parallel to CHARACTERISTIC_UUIDS: index i here is the code for index i
	 * there. Reorder both arrays together.
	 */
	private static final int[] MESSAGE_CODES = {
			SoftwareRevision, FirmwareRevision, ManufacturerName, ModelNumber, HardwareRevision
	};

	/**
	 * The service stays null when the device has no Device Information service; readAllValues()
	 * then reads nothing.
	 */
	public DeviceInformationService(BluetoothGatt gatt) {
		super(gatt);
		service = gatt.getService(DEVICE_INFORMATION_SERVICE_UUID);
	}

	/**
	 * Reads are routed by characteristic UUID, so each one is registered here; an unrouted read
	 * would never release the shared GATT queue.
	 */
	@Override
	public void setCallbackProvider(BluetoothServiceProvider provider) {
		super.setCallbackProvider(provider);
		for (UUID uuid : CHARACTERISTIC_UUIDS) {
			provider.getSubscriberMap(BluetoothServiceProvider.CallbackType.CharRead).put(uuid, this);
		}
	}

	public void readAllValues() {
		if (service == null) {
			return;
		}
		for (UUID uuid : CHARACTERISTIC_UUIDS) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			if (characteristic != null) {
				// A characteristic the device lacks is skipped, so fewer than five messages may
				// arrive.
				readCharacteristicOnUIThread(characteristic);
			}
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The base class gets every read, failed ones included. Only successful reads reach the
		// provider.
		super.onCharacteristicRead(gatt, characteristic, status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			byte[] value = characteristic.getValue();
			int length = value != null ? value.length : 0;
			// Trailing zero bytes are cut off, so {0x41, 0x42, 0, 0} reads as "AB". A null or
			// all-zero value gives "".
			while (length > 0 && value[length - 1] == 0) {
				length--;
			}
			String text = length > 0 ? new String(value, 0, length, StandardCharsets.UTF_8) : "";
			sendMessageToProvider(new BluetoothServiceMessage(this, messageCode(characteristic.getUuid()), text), 0);
		}
	}

	private static int messageCode(UUID uuid) {
		for (int i = 0; i < CHARACTERISTIC_UUIDS.length; i++) {
			if (CHARACTERISTIC_UUIDS[i].equals(uuid)) {
				return MESSAGE_CODES[i];
			}
		}
		// A UUID not in the list gives 0. The codes here start at 20, so 0 matches none of them.
		return 0;
	}
}
