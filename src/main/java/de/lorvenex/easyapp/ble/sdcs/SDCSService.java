/*
 * Runs an encrypted command channel over one characteristic of a device's data service. The
 * constructor locates the service and its pipe, then queues a descriptor write to enable
 * notifications, and that write's callback reports Connected. authenticate sends a challenge. The
 * reply arrives through onCharacteristicChanged and is checked in onAuthResponse, which answers
 * with a finish packet and swaps in a session key built from both challenges. The AUTH_FINISH
 * reply then yields Authenticated or AuthenticationError. Afterwards writeToPipe encrypts commands
 * and arms a timeout that any pipe notification cancels. The IV is chained in both directions:
 * bytes 2 to 17 of each sent packet, and bytes 3 to 18 of each parsed reply, become the next IV.
 */
package de.lorvenex.easyapp.ble.sdcs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import de.lorvenex.easyapp.ble.BluetoothService;
import de.lorvenex.easyapp.ble.BluetoothServiceMessage;
import de.lorvenex.easyapp.ble.BluetoothServiceProvider;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSSimpleResponsePacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSStatusCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SDCSService extends BluetoothService {
	/**
	 * Event codes carried in each BluetoothServiceMessage so the provider can tell which event
	 * happened.
	 */
	public static final int Authenticated = 1;
	public static final int AuthenticationError = 2;
	public static final int CharacteristicChanged = 3;
	public static final int Connected = 4;
	public static final int CommunicationTimeout = 9;
	/**
	 * Standard descriptor that is written to turn on notifications for the pipe.
	 */
	public final static UUID
			CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final UUID JUNO_DATA_SERVICE_UUID = UUID.fromString("5DCBED00-9D94-11E5-8994-FEFF819CDC9F");
	public static final UUID JUNO_DATA_PIPE_UUID = UUID.fromString("5DCBED20-9D94-11E5-8994-FEFF819CDC9F");
	private SecretKeySpec sessionKey = null;
	/**
	 * Starts as the key passed in and is replaced by the derived session key once the challenge
	 * reply checks out.
	 */
	private SecretKeySpec cryptoKey = null;
	/**
	 * Replaced after every packet sent or successfully parsed, so sends and replies must stay in
	 * step with the device.
	 */
	private IvParameterSpec iv = null;
	private BluetoothGattService junoDataService = null;
	/**
	 * Commands are written to, and replies notified on, this same characteristic.
	 */
	BluetoothGattCharacteristic junoPipe = null;
	private Cipher mCipher = null;
	private byte[] key;
	private boolean authenticated = false;
	private boolean commandReady = false;
	/**
	 * Sent in the challenge; it must come back complemented and also goes into the session key.
	 */
	private int challengeTS;
	/**
	 * Armed by writeToPipe and cancelled by any pipe notification or by stop(); if it fires, the
	 * provider receives CommunicationTimeout.
	 */
	protected Runnable characteristicWriteTimeOut = new Runnable() {
		@Override
		public void run() {
			BluetoothServiceMessage message = new BluetoothServiceMessage(SDCSService.this, CommunicationTimeout, String.format("Timeout executing last command. No response from target"));
			sendMessageToProvider(message, 0);
		}
	};
	private BSLState bslState = BSLState.Idle;
	private int bslCurrentDataAddress;
	private byte bslCurrentSegment;

	/**
	 * Throws if the service or the pipe is absent. If the pipe lacks the configuration descriptor,
	 * no descriptor write is queued, so Connected is never reported. A failure to create the
	 * cipher is only printed.
	 */
	public SDCSService(byte[] cryptoKey, int challenge, BluetoothGatt junoGatt) throws SDCSServiceInstantiationException {
		super(junoGatt);
		key = cryptoKey;
		this.cryptoKey = new SecretKeySpec(cryptoKey, "AES");
		byte[] ivByte = new byte[16];
		this.iv = new IvParameterSpec(ivByte);

		this.junoDataService = gatt.getService(JUNO_DATA_SERVICE_UUID);
		if (junoDataService == null) {
			throw new SDCSServiceInstantiationException("No SDCS Service found!");
		}
		challengeTS = challenge;
		try {
			mCipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}

		if ((junoPipe = junoDataService.getCharacteristic(JUNO_DATA_PIPE_UUID)) != null) {
			// Enables delivery of notifications locally, while the descriptor write enables them
			// on the device.
			gatt.setCharacteristicNotification(junoPipe, true);
			BluetoothGattDescriptor descriptor = junoPipe.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				writeDescriptorOnUIThread(descriptor);
			}
		} else {
			throw new SDCSServiceInstantiationException("No SDCS Data Pipe found!");
		}
	}

	/**
	 * Stores the provider first, then registers for descriptor-write, changed and write callbacks
	 * keyed by the pipe UUID; read callbacks are not registered.
	 */
	@Override
	public void setCallbackProvider(BluetoothServiceProvider provider) {
		super.setCallbackProvider(provider);
		provider.getSubscriberMap(BluetoothServiceProvider.CallbackType.DescWrite).put(JUNO_DATA_PIPE_UUID, this);
		provider.getSubscriberMap(BluetoothServiceProvider.CallbackType.CharChanged).put(JUNO_DATA_PIPE_UUID, this);
		provider.getSubscriberMap(BluetoothServiceProvider.CallbackType.CharWrite).put(JUNO_DATA_PIPE_UUID, this);
	}

	public void writeToPipe(SDCSCommandPacket packet) {
		// Default timeout in milliseconds.
		writeToPipe(packet, 4000);
	}

	public void writeToPipe(SDCSCommandPacket packet, long timeout) {
		// Does nothing before authentication completes.
		if (authenticated && junoPipe != null) {
			commandReady = false;
			try {
				packet.encryptPacket(cryptoKey, iv);
				packet.log(gatt.getDevice().getAddress());
				// Must follow encryptPacket because it reads the encrypted bytes; for example,
				// bytes 2 through 17 of the outgoing packet seed the next encryption. On an
				// encryption exception nothing is sent and no timeout is armed.
				iv = new IvParameterSpec(packet.packet(), 2, 16);
				junoPipe.setValue(packet.packet());
				writeCharacteristicOnUIThread(junoPipe);
				handler.postDelayed(characteristicWriteTimeOut, timeout);
			} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	void stop() {
		handler.removeCallbacks(characteristicWriteTimeOut);
	}

	/**
	 * Only swaps the key and resets the IV; authenticated stays as it was, so authenticate() still
	 * returns early after an earlier success.
	 */
	public void resetAuthentication(byte[] newKey) {
		// Generate new key and IVByte array
		cryptoKey = new SecretKeySpec(newKey, "AES");
		byte[] ivByte = new byte[16];
		iv = new IvParameterSpec(ivByte);
	}


	/**
	 * Encrypts the challenge with the current key and IV and arms no timeout; junoPipe is non-null
	 * because the constructor throws otherwise.
	 */
	public void authenticate() {
		if (authenticated) {
			return;
		}

		SDCSCommandPacket packet = SDCSCommandPacket.buildChallenge(cryptoKey, iv, challengeTS);
		iv = new IvParameterSpec(packet.packet(), 2, 16);
		junoPipe.setValue(packet.packet());
		packet.log(gatt.getDevice().getAddress());
		writeCharacteristicOnUIThread(junoPipe);
	}

	/**
	 * Finish the authentication process
	 * Generate sessionkey
	 *
	 * @param characteristic
	 */
	private boolean onAuthResponse(BluetoothGattCharacteristic characteristic) {
		// Every path that does not return true reports AuthenticationError to the provider.
		SDCSSimpleResponsePacket parsedPacket;

		// Only 19- or 20-byte replies are accepted, and only before authentication; any other
		// length is treated as an error.
		if (!authenticated && (characteristic.getValue().length == 19 || characteristic.getValue().length == 20)) {
			try {
				// The next IV is taken from the raw received bytes but adopted only after parsing
				// with the old IV succeeds.
				IvParameterSpec newIV = new IvParameterSpec(characteristic.getValue(), 3, 16);
				parsedPacket = SDCSCommandPacket.parsePacket(cryptoKey, iv, characteristic.getValue());
				iv = newIV;
				parsedPacket.log(gatt.getDevice().getAddress());

				// For example, with challengeTS = 5 the reply must carry ~5 = -6 here; on a
				// mismatch the method falls through to the error report.
				int challenge = parsedPacket.buffer().getInt(3);
				int challengeResponse = parsedPacket.buffer().getInt(7);
				// The device's own challenge is answered with its bitwise complement in the finish
				// packet.
				int nC = ~challengeResponse;
				// Check if the response on our challenge (nT) is correct
				if (challenge == ~challengeTS) {
					SDCSCommandPacket sendPacket = SDCSCommandPacket.buildFinish(cryptoKey, iv, nC);
					iv = new IvParameterSpec(sendPacket.packet(), 2, 16);
					junoPipe.setValue(sendPacket.packet());
					sendPacket.log(gatt.getDevice().getAddress());
					writeCharacteristicOnUIThread(junoPipe);

					// Session key layout, little-endian: bytes 0–3 hold challengeTS, 4–7
					// challengeResponse, 8–11 ~challengeTS and 12–15 nC; for example, challengeTS
					// = 1 gives 01 00 00 00 and then FE FF FF FF at bytes 8–11. The finish packet
					// is already encrypted with the old key, and every later parse uses the new
					// one.
					ByteBuffer bb = ByteBuffer.allocate(16);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.putInt(challengeTS);
					bb.putInt(4, challengeResponse);
					bb.putInt(8, ~challengeTS);
					bb.putInt(12, nC);
					cryptoKey = new SecretKeySpec(bb.array(), "AES");
					Log.d("SDCSService", gatt.getDevice().getAddress() + " - Sessionkey established (" + gatt.getDevice().getAddress() + ")");
					// From here writeToPipe is allowed, even before the device's AUTH_FINISH reply
					// arrives.
					authenticated = true;
					return true;
				}
			} catch (SDCSCommandPacket.JunoCommandCipherException e) {
				e.printStackTrace();
			}
		}
		sendMessageToProvider(new BluetoothServiceMessage(this, AuthenticationError, null), 0);
		return false;
	}

	private void onAuthFinish(BluetoothGattCharacteristic characteristic) {
		SDCSSimpleResponsePacket parsedPacket;
		// Here the IV is replaced before parsing, and the parse itself uses the new IV.
		IvParameterSpec newIV = new IvParameterSpec(characteristic.getValue(), 3, 16);
		this.iv = newIV;

		try {
			parsedPacket = SDCSCommandPacket.parsePacket(cryptoKey, newIV, characteristic.getValue());
			parsedPacket.log(gatt.getDevice().getAddress());
		} catch (SDCSCommandPacket.JunoCommandCipherException e) {
			e.printStackTrace();
		}

		// Success is judged from raw byte 2 of the reply, whether or not the parse above
		// succeeded.
		if (characteristic.getValue()[2] == SDCSStatusCode.OPERATION_OK.toByte()) {
			BluetoothServiceMessage message = new BluetoothServiceMessage(this, Authenticated, null);
			sendMessageToProvider(message, 0);
		} else {
			BluetoothServiceMessage message = new BluetoothServiceMessage(this, AuthenticationError, null);
			sendMessageToProvider(message, 0);
		}
	}


	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		SDCSSimpleResponsePacket parsedPacket;

		// Any pipe notification cancels the pending timeout, including authentication replies.
		if (JUNO_DATA_PIPE_UUID.equals(characteristic.getUuid())) {
			handler.removeCallbacks(characteristicWriteTimeOut);
			// The opcode comes from raw byte 0, before any decryption.
			byte opcode = characteristic.getValue()[0];
			if (opcode == SDCSCommand.AUTH_CHALLENGE.getValue()) {
				// Login response
				onAuthResponse(characteristic);
			} else if (opcode == SDCSCommand.AUTH_FINISH.getValue()) {
				// Login finish
				onAuthFinish(characteristic);
			} else {
				try {
					// Same IV rule as the auth reply: on a parse failure the IV stays unchanged
					// and the provider gets nothing.
					IvParameterSpec newIV = new IvParameterSpec(characteristic.getValue(), 3, 16);
					parsedPacket = SDCSCommandPacket.parsePacket(cryptoKey, iv, characteristic.getValue());
					parsedPacket.log(gatt.getDevice().getAddress());
					iv = newIV;
					BluetoothServiceMessage message = new BluetoothServiceMessage(this, CharacteristicChanged, parsedPacket);
					sendMessageToProvider(message, 0);
				} catch (SDCSCommandPacket.JunoCommandCipherException e) {
					e.printStackTrace();
				}
			}
		}
		super.onCharacteristicChanged(gatt, characteristic);
	}


	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Connected is sent for the pipe's descriptor write whatever the status, and super then
		// frees the queue.
		if (JUNO_DATA_PIPE_UUID.equals(descriptor.getCharacteristic().getUuid())) {
			BluetoothServiceMessage message = new BluetoothServiceMessage(this, Connected, null);
			sendMessageToProvider(message, 0);
		}
		super.onDescriptorWrite(gatt, descriptor, status);
	}

	private enum BSLState {
		Idle,
		Started,
		SendingPassword,
		Erasing,
		Addressing,
		Programming,
		Stopping,
	}

	/**
	 * Thrown by the constructor when the data service or the pipe characteristic is missing.
	 */
	public static class SDCSServiceInstantiationException extends Exception {
		public SDCSServiceInstantiationException(String message) {
			super(message);
		}
	}
}
