/*
 * Runs one Bluetooth LE session with a door device, from connectGatt through a configured
 * service-discovery delay to an SDCSService that authenticates with the device's current crypto
 * key. If the device answers FAILURE_DETAIL while authenticating, the code retries with the
 * passphrase manager's keys in turn. Once connected, it runs multi-step sequences (parameter
 * download and upload, user download and upload, event download, open door, key change), and
 * onReceive sends the next command whenever a response arrives. The start* methods only post an
 * event to a private SMEventManager that has the three state machines attached; results, errors
 * and progress also go to the global manager. The counters userCount, eventPos and keyLoopIndex
 * are shared between the starting methods and onReceive, so only one sequence may run at a time.
 */
package de.lorvenex.easyapp.ble.sdcs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import de.lorvenex.easyapp.ble.BluetoothService;
import de.lorvenex.easyapp.ble.BluetoothServiceMessage;
import de.lorvenex.easyapp.ble.BluetoothServiceProvider;
import de.lorvenex.easyapp.ble.DeviceInformationService;
import de.lorvenex.easyapp.ble.sdcs.SDCSGattCallback.SDCSConnectionState;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.CheckAuthorizationCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.OpenDoorCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.SDCSSetCryptoKeyCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.SDCSSimpleCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexAddUserCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexFactoryResetResultEvent;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexFinishProgModeCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexGetEventAtPositionCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexGetUserAtPositionCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexSetBluetoothParameterCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexSetDateTimePacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexSetDeviceNameCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexSetReleaseTimeCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexSetSoundOnOpenCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands.LorvenexSetToggleModeCommandPacket;
import de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.responses.SDCSSimpleResponsePacket;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventManager;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventReceiver;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.SMConnectionErrorCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.SMConnectionErrorEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.SMProgressEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexAuthorizationResult;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexAuthorizationResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexDeleteAdminPhoneResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexEventGetResult;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexEventGetResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexEventsCountResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexEventsDownloadReadyEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexGetAdminUidResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexGetMasterCardResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexGetPassageCardResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexOpenDoorResult;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexOpenDoorResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexParameterDownloadReadyEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexParameterDownloadResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexParameterUploadReadyEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexUserGetResult;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexUserGetResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexUsersCountResultEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexUsersDownloadReadyEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexUsersUploadReadyEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.statemachines.SDCSGattStateMachine;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.statemachines.LorvenexCommandsStateMachine;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.statemachines.LorvenexOpenDoorStateMachine;
import de.lorvenex.easyapp.ble.sdcs.lorvenex.OpenDoorReleaseMode;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.data.devices.DevicePassphraseManager;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.devices.events.EventCode;
import de.lorvenex.easyapp.data.devices.events.EventDateTime;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The same instance is passed to connectGatt as the GATT callback, so the overrides below receive
 * this device's link events. It hands out its UUID subscriber maps to the BluetoothService objects
 * it creates and gets their results back through onReceive. Global state-machine events arrive
 * through processEvent.
 */
public class SDCSGatt extends BluetoothGattCallback implements BluetoothServiceProvider, SMEventReceiver {
    private BluetoothDevice sdcsDevice;
    /**
     * Package-visible progress marker for the session. connect() sets CONNECTING, the link
     * callback sets DISCOVERING_SERVICES, service setup sets AUTHENTICATING, and an Authenticated
     * message sets AUTHENTICATED. The CHECK_AUTHORIZATION reply sets AUTHORIZED, and
     * disconnectRunnable sets DISCONNECTED. It is set back to CONNECTED when SDCSService cannot be
     * built.
     */
    SDCSGattCallback.SDCSConnectionState connectionState;
    private BluetoothGatt bluetoothGatt;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so
     * teardown, the discovery delay and the post-discovery setup all run on that thread and not on
     * the GATT callback thread.
     */
    private Handler gattHandler = new Handler();
    /**
     * Final teardown of the link. disconnect() posts it 200 ms after asking the stack to
     * disconnect. The STATE_DISCONNECTED branch removes any pending copy and posts it at once, so
     * it normally runs once; if it runs a second time, the null check makes that a no-op.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connectionState = SDCSConnectionState.DISCONNECTED;
            if (bluetoothGatt != null) {
                // Queued jobs registered for this gatt are cleared before the handle is closed and
                // nulled; the null lets the next connect() build a fresh gatt through connectGatt
                // instead of reusing this one.
                BluetoothService.clearGattJobs(bluetoothGatt);
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
        }
    };
    private SDCSService sdcsService = null;
    private DeviceInformationService mDeviceInformationService = null;
    /**
     * New SecureRandom value on every connect(); it is handed to the SDCSService constructor in
     * startSdcsService, so each session authenticates with its own challenge.
     */
    private int challenge = 0;
    private Device device;
    /**
     * Four subscriber maps, keyed by characteristic UUID, that services fill through
     * getSubscriberMap. The matching GATT callback scans the map and forwards the event to the
     * service registered for that UUID. Descriptor writes are matched on the UUID of the
     * descriptor's owning characteristic.
     */
    ArrayMap<UUID, BluetoothService> characteristicWriteReceiverHashMap = null;
    ArrayMap<UUID, BluetoothService> characteristicChangedReceiverHashMap = null;
    ArrayMap<UUID, BluetoothService> characteristicReadReceiverHashMap = null;
    ArrayMap<UUID, BluetoothService> descriptorWriteReceiverHashMap = null;
    /**
     * Guards the whole connect-to-authenticate phase: connect() arms it for 7500 ms, and an
     * Authenticated message or disconnect() disarms it. Its isRunning flag also tells
     * onConnectionStateChange whether a failed link counts as a timeout.
     */
    private ConnectionTimeoutHandler connectionTimeoutHandler = new ConnectionTimeoutHandler();
    /**
     * Per-connection event bus that drives this object's own state machines, separate from the
     * app-wide global instance that receives the broadcast copies.
     */
    private SMEventManager eventManager = new SMEventManager();
    private SDCSGattStateMachine sdcsGattStateMachine = new SDCSGattStateMachine(this);
    private LorvenexCommandsStateMachine lorvenexCommandsStateMachine =  new LorvenexCommandsStateMachine();
    private LorvenexOpenDoorStateMachine lorvenexOpenDoorStateMachine =  new LorvenexOpenDoorStateMachine();
    /**
     * Set true at the start of connect(), before any link exists, and false in disconnect().
     * writeToPipe refuses to send while it is false.
     */
    boolean connected = false;
    /**
     * Set when service discovery returns nothing; the next STATE_DISCONNECTED then reopens the
     * gatt instead of tearing the session down.
     */
    boolean reconnect = false;
    boolean abort = false;
    /**
     * Index into DevicePassphraseManager for the authentication fallback loop. connect() starts it
     * at keyCount-1, and each retry uses the key at the current index and then decrements it.
     * evaluateKey records that a fallback key was tried, so the index that worked is saved once
     * authentication succeeds.
     */
    private int keyLoopIndex;
    private boolean evaluateKey;
    /**
     * Snapshot taken by startUsersUpload. Upload sends it from the last element to the first,
     * indexed by userCount-1.
     */
    private ArrayList<UserDevicePermission> userDevicePermissionsForUpload;
    /**
     * During user download this is the count the device reported; during user upload it is the
     * number of entries still to send. The two sequences share it, so they must not overlap.
     */
    private int userCount;
    /**
     * Denominator for user-upload progress: one step for the clear command plus one per user, e.g.
     * 4 users give 5.
     */
    private int progressMaxValue;
    /**
     * Set by startOpenDoor. openDoor reads it to build the command, and the OPEN_DOOR reply
     * handler copies it into the result.
     */
    OpenDoorReleaseMode openDoorReleaseMode;
    /**
     * Events are fetched from position eventsCount down to 1; eventPos is the next position to ask
     * for and reaching 0 ends the download.
     */
    private int eventsCount;
    private int eventPos;

    /**
     * Taken in connect() and used only in log lines for the authentication duration and the
     * timeout delay.
     */
    private long connectionStartTime;

    /**
     * Each instance registers with the global event manager and attaches its three state machines
     * to its own private manager. The maps are created first, so services started later can
     * subscribe immediately.
     */
    public SDCSGatt(BluetoothDevice sdcsDevice, Device device) {
        this.sdcsDevice = sdcsDevice;
        this.device = device;
        connectionState = SDCSGattCallback.SDCSConnectionState.DISCONNECTED;
        characteristicWriteReceiverHashMap = new ArrayMap<>();
        characteristicChangedReceiverHashMap = new ArrayMap<>();
        characteristicReadReceiverHashMap = new ArrayMap<>();
        descriptorWriteReceiverHashMap = new ArrayMap<>();
        SMEventManager.getGlobalInstance().addEventReceiver(this);
        lorvenexCommandsStateMachine.attachToEventManager(eventManager);
        lorvenexOpenDoorStateMachine.attachToEventManager(eventManager);
        sdcsGattStateMachine.attachToEventManager(eventManager);
    }

    @Override
    public String toString() {
        return "Uid: " + uid() + " Name: " + device.getName() + " Connected: " + connected + " RSSI: " + device.getRssi();
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.sdcsDevice;
    }

    /**
     * The Bluetooth address with its colons removed: six colon-separated hex pairs become one
     * 12-character string, used as this connection's identifier.
     */
    public String uid() {
        return sdcsDevice.getAddress().replace(":", "");
    }

    @Override
    public ArrayMap<UUID, BluetoothService> getSubscriberMap(BluetoothServiceProvider.CallbackType callbackType) {
        switch(callbackType) {
            case CharRead:
                return characteristicReadReceiverHashMap;
            case CharChanged:
                return characteristicChangedReceiverHashMap;
            case CharWrite:
                return characteristicWriteReceiverHashMap;
            case DescWrite:
                return descriptorWriteReceiverHashMap;
        }
        return null;
    }


    @Override
    public synchronized void onReceive(final BluetoothServiceMessage rxMessage) {
        if (rxMessage.getCaller() instanceof DeviceInformationService) {
            rxMessage.getMessage();
        } else if (rxMessage.getCaller() instanceof SDCSService) {
            switch (rxMessage.getMessage()) {
                case SDCSService.Connected: // connected
                    // Forwarded only to the private manager, where the state machines decide what
                    // follows the link coming up.
                    eventManager.sendEvent(new SMEvent(SMEventCode.evConnected));
                    break;
                case SDCSService.Authenticated: // authenticated
                    // Persists which key worked only if the fallback loop ran. Example with 3
                    // keys: keyLoopIndex starts at 2; the first failure uses key 2 and leaves the
                    // index at 1, so on success 1+1=2 is saved. If the retry with index -1
                    // succeeded, the index is -2 and null is stored instead.
                    if (evaluateKey) {
                        if (keyLoopIndex == -2) {
                            device.setKeyIndex(null);
                        } else {
                            device.setKeyIndex(keyLoopIndex+1);
                        }
                        Devices.instance().saveToFile();
                    }
                    // Disarms the 7500 ms guard so that it cannot fire a timeout and disconnect
                    // after authentication has already succeeded.
                    connectionTimeoutHandler.stop();
                    connectionState = SDCSGattCallback.SDCSConnectionState.AUTHENTICATED;
                    // Raises the link priority for the command traffic that follows.
                    // evAuthenticated is sent only while a gatt still exists, so a session torn
                    // down meanwhile does not advance its state machines.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        eventManager.sendEvent(new SMEvent(SMEventCode.evAuthenticated));
                        Log.d("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - Authentication duration: " + String.valueOf(System.currentTimeMillis() - connectionStartTime) + "ms");
                    }
                    break;
                case SDCSService.CharacteristicChanged: // simple response packet
                    // Only simple response packets are handled. Their command() echoes the command
                    // being answered, and most cases below send the next command of the current
                    // sequence.
                    if (rxMessage.getData() instanceof SDCSSimpleResponsePacket) {
                        SDCSSimpleResponsePacket rxPacket = (SDCSSimpleResponsePacket) rxMessage.getData();
                        switch (rxPacket.command()) {
                            // Authentication failure is told apart from a failed command by
                            // connectionState: while AUTHENTICATING it triggers the next key;
                            // otherwise it is reported as evFailureDetail plus a ConnectionError.
                            case FAILURE_DETAIL:
                                if (connectionState == SDCSConnectionState.AUTHENTICATING) {
                                    // Retries continue while the index is at least -1 and the
                                    // manager returns a key. After the retry with index -1 the
                                    // index is -2, so the next failure, or a null key, ends the
                                    // loop with AuthenticationError.
                                    if (keyLoopIndex >= -1) {
                                        // Prooviere nächsten Key;
                                        byte keyArray[] = DevicePassphraseManager.instance().keyForKeyIndex(keyLoopIndex);
                                        if (keyArray != null) {
                                            evaluateKey = true;
                                            keyLoopIndex--;
                                            // The service is given the new key and authentication
                                            // restarts. The return skips the error report below,
                                            // because the outcome arrives later as another
                                            // Authenticated or FAILURE_DETAIL message.
                                            sdcsService.resetAuthentication(keyArray);
                                            sdcsService.authenticate();
                                            return;
                                        }
                                    }
                                    // Key Loop durch
                                    sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.AuthenticationError));
                                } else {
                                    eventManager.sendEvent(new SMEvent(SMEventCode.evFailureDetail));
                                    sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ConnectionError));
                                }
                                break;
                            case CHECK_AUTHORIZATION:
                                    // The role event depends on the reply. Admin rights count as
                                    // admin only while prog mode is active; admin without prog
                                    // mode, or release or toggle rights, counts as a user, and no
                                    // rights at all gives evNotAuthorized. The full result then
                                    // goes to the global manager.
                                    connectionState = SDCSConnectionState.AUTHORIZED;
                                    LorvenexAuthorizationResult authorizationResult = new LorvenexAuthorizationResult(rxPacket);
                                    if (authorizationResult.hasAdminRights() && authorizationResult.isProgModeActive()) {
                                        eventManager.sendEvent(new SMEvent(SMEventCode.evAuthorizedAsAdmin));
                                    } else {
                                        if (authorizationResult.hasReleaseRights() || authorizationResult.hasToggleRights() || authorizationResult.hasAdminRights()) {
                                            eventManager.sendEvent(new SMEvent(SMEventCode.evAuthorizedAsUser));
                                        } else {
                                            eventManager.sendEvent(new SMEvent(SMEventCode.evNotAuthorized));
                                        }
                                    }
                                    SMEventManager.getGlobalInstance().sendEvent(new LorvenexAuthorizationResultEvent(this, authorizationResult));
                                break;
                            case FINISH_PROG_MODE:
                                eventManager.sendEvent(new SMEvent(SMEventCode.evProgModeFinished));
                                break;
                            case OPEN_DOOR:
                                // The payload needs at least 2 bytes: byte 0 is the release state
                                // and byte 1 equals 1 for the flag passed third. Any other value
                                // of byte 1 gives false.
                                if (payloadTooShort(rxPacket, 2)) {
                                    break;
                                }
                                LorvenexOpenDoorResult openDoorResult = new LorvenexOpenDoorResult(LorvenexOpenDoorResult.ReleaseState.fromValue(rxPacket.rawData()[0]), openDoorReleaseMode, (rxPacket.rawData()[1] == 1) ? true : false);
                                LorvenexOpenDoorResultEvent openDoorResultEvent =  new LorvenexOpenDoorResultEvent(this, openDoorResult);
                                eventManager.sendEvent(openDoorResultEvent);
                                SMEventManager.getGlobalInstance().sendEvent(openDoorResultEvent);
                                break;
                            case SET_DATE_TIME:
                                eventManager.sendEvent(new SMEvent(SMEventCode.evSetDateTimeResult));
                                break;
                            //*** Parameter Download
                            //* device name als Komamdo
                            case GET_CYLINDER_NAME:
                                // Parameter download chain started by downloadParameter. Each GET
                                // reply is published raw and the next GET is sent, in this order:
                                // name, lock type, version, sound, release time, bluetooth
                                // parameter, toggle mode. The progress figures are 100·k/7
                                // truncated, e.g. k=1 gives 14 and k=6 gives 85.
                                LorvenexParameterDownloadResultEvent resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);
                                sendGetParameterPacket(SDCSCommand.GET_LOCK_TYPE);
                                SMProgressEvent progressEvent = new SMProgressEvent(14);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //* lock type als Komamdo
                            case GET_LOCK_TYPE:
                                resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);
                                sendGetParameterPacket(SDCSCommand.GET_CYLINDER_VERSION);
                                progressEvent = new SMProgressEvent(28);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //* cylinder version als Komamdo
                            case GET_CYLINDER_VERSION:
                                resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);
                                sendGetParameterPacket(SDCSCommand.GET_SOUND_ON_OPEN);
                                progressEvent = new SMProgressEvent(42);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //* getSound on open als Komamdo
                            case GET_SOUND_ON_OPEN:
                                resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);
                                sendGetParameterPacket(SDCSCommand.GET_RELEASE_TIME);
                                progressEvent = new SMProgressEvent(57);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //* getReleaseTime als Komamdo
                            case GET_RELEASE_TIME:
                                resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);
                                sendGetParameterPacket(SDCSCommand.GET_BLUETOOTH_PARAMETER);
                                progressEvent = new SMProgressEvent(71);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //* getBluetoothOption  als Komamdo
                            case GET_BLUETOOTH_PARAMETER:
                                resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);
                                sendGetParameterPacket(SDCSCommand.GET_TOGGLE_MODE);
                                progressEvent = new SMProgressEvent(85);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //* getToggleMode als Komamdo
                            case GET_TOGGLE_MODE:
                                // Last step of the download chain: the ready event goes to the
                                // private manager, which ends the sequence there, and to the
                                // global one; 100% is published after that.
                                resultEvent = new LorvenexParameterDownloadResultEvent(this, rxPacket.command(), rxPacket.rawData());
                                SMEventManager.getGlobalInstance().sendEvent(resultEvent);

                                LorvenexParameterDownloadReadyEvent readyEvent = new LorvenexParameterDownloadReadyEvent(this);
                                eventManager.sendEvent(readyEvent);
                                SMEventManager.getGlobalInstance().sendEvent(readyEvent);

                                progressEvent = new SMProgressEvent(100);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            //*** Parameter Upload
                            //* device name als Komamdo
                            case SET_CYLINDER_NAME:
                                // Parameter upload chain started by uploadParameter with the name.
                                // Each acknowledgement sends the next value from the Device
                                // object: sound, release time, bluetooth parameter, toggle mode.
                                // That makes five steps, so progress rises 20 points per
                                // acknowledgement.
                                writeToPipe(new LorvenexSetSoundOnOpenCommandPacket(device.isSoundOn()));
                                progressEvent = new SMProgressEvent(20);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            case SET_SOUND_ON_OPEN:
                                // The cast keeps only the low 8 bits of the unlock time, so the
                                // value must fit in one byte; 300, for example, would be sent as
                                // 44.
                                writeToPipe(new LorvenexSetReleaseTimeCommandPacket((byte)device.getUnlockTime()));
                                progressEvent = new SMProgressEvent(40);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            case SET_RELEASE_TIME:
                                writeToPipe(new LorvenexSetBluetoothParameterCommandPacket(device.getBluetoothOption()));
                                progressEvent = new SMProgressEvent(60);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            case SET_BLUETOOTH_PARAMETER:
                                writeToPipe(new LorvenexSetToggleModeCommandPacket(device.isContinuousUnlockModeActive()));
                                progressEvent = new SMProgressEvent(80);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                break;
                            // Final upload acknowledgement: 100% is published before the ready
                            // event, the reverse of the order used at the end of the download
                            // chain.
                            case SET_TOGGLE_MODE:
                                progressEvent = new SMProgressEvent(100);
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                LorvenexParameterUploadReadyEvent uploadReadyEvent = new LorvenexParameterUploadReadyEvent(this);
                                eventManager.sendEvent(uploadReadyEvent);
                                SMEventManager.getGlobalInstance().sendEvent(uploadReadyEvent);
                                break;
                            //*** User Download
                            //* number of users als Kommando
                            case GET_NUMBER_OF_USERS:
                                if (payloadTooShort(rxPacket, 1)) {
                                    break;
                                }
                                // Masked so the count reads as 0..255; a byte of 0xC8 becomes 200
                                // rather than -56. The download has 4 fixed steps (count, master
                                // card, admin uid, passage card) plus one per user, which gives
                                // the progress denominator 4+userCount.
                                userCount = rxPacket.rawData()[0] & 0xFF;
                                LorvenexUsersCountResultEvent usersCountResultEvent = new LorvenexUsersCountResultEvent(this, rxPacket.rawData()[0]);
                                SMEventManager.getGlobalInstance().sendEvent(usersCountResultEvent);
                                // Example with 6 users: the denominator is 10, so the fixed steps
                                // report 10, 20, 30 and 40, and the user at position k reports
                                // 100·(4+k)/10.
                                progressEvent = new SMProgressEvent((100 * (1) / (4 + userCount)));
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                sendGetParameterPacket(SDCSCommand.GET_MASTER_CARD);
                                break;
                            case GET_MASTER_CARD:
                                // A card value is published only when the payload is exactly 7
                                // bytes, as a hex string. Any other length is skipped silently,
                                // and the chain still moves on to the next request.
                                if (rxPacket.rawData().length == 7) {
                                    LorvenexGetMasterCardResultEvent getMasterCardResultEvent = new LorvenexGetMasterCardResultEvent(this, SDCSUtils.bytesToHex(rxPacket.rawData(), false));
                                    SMEventManager.getGlobalInstance().sendEvent(getMasterCardResultEvent);
                                }
                                progressEvent = new SMProgressEvent((100 * (2) / (4 + userCount)));
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                sendGetParameterPacket(SDCSCommand.GET_ADMIN_UID);
                                break;
                            case GET_ADMIN_UID:
                                if (rxPacket.rawData().length == 7) {
                                    LorvenexGetAdminUidResultEvent getAdminUidResultEvent = new LorvenexGetAdminUidResultEvent(this, SDCSUtils.bytesToHex(rxPacket.rawData(), false));
                                    SMEventManager.getGlobalInstance().sendEvent(getAdminUidResultEvent);
                                }
                                progressEvent = new SMProgressEvent((100 * (3) / (4 + userCount)));
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                sendGetParameterPacket(SDCSCommand.GET_PASSAGE_CARD);
                                break;
                            case GET_PASSAGE_CARD:
                                if (rxPacket.rawData().length == 7) {
                                    LorvenexGetPassageCardResultEvent getPassageCardResultEvent = new LorvenexGetPassageCardResultEvent(this, SDCSUtils.bytesToHex(rxPacket.rawData(), false));
                                    SMEventManager.getGlobalInstance().sendEvent(getPassageCardResultEvent);
                                }
                                progressEvent = new SMProgressEvent((100 * (4) / (4 + userCount)));
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                // A device with no users finishes here after the three card
                                // requests; otherwise user positions are fetched starting at 1.
                                if (userCount == 0) {
                                    LorvenexUsersDownloadReadyEvent usersDownloadReadyEvent = new LorvenexUsersDownloadReadyEvent(this);
                                    eventManager.sendEvent(usersDownloadReadyEvent);
                                    SMEventManager.getGlobalInstance().sendEvent(usersDownloadReadyEvent);
                                } else {
                                    sendGetUserPacket(1);
                                }
                                break;
                            //* User ab Pos als Kommando, Anzahl bekannt
                            case GET_USER_AT_POS:
                                // The payload must have at least 10 bytes: byte 0 is the position,
                                // byte 1 equals 1 for a card (anything else means mobile), the uid
                                // comes from the rawData(2, 8) slice, and byte 9 equals 0 for
                                // Permitted (anything else means ContinuouslyPermitted).
                                if (payloadTooShort(rxPacket, 10)) {
                                    break;
                                }
                                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                int position = rxPacket.rawData()[0] & 0xFF;
                                TokenType tokenType = rxPacket.rawData()[1] == 1 ? TokenType.Card : TokenType.Mobile;
                                String uid = SDCSUtils.bytesToHex(rxPacket.rawData(2, 8), false);
                                Permission permission = rxPacket.rawData()[9] == 0 ? Permission.Permitted : Permission.ContinuouslyPermitted;
                                LorvenexUserGetResult userGetResult = new LorvenexUserGetResult(position, tokenType, permission, uid);
                                LorvenexUserGetResultEvent lorvenexUserGetResultEvent = new LorvenexUserGetResultEvent(this, userGetResult);
                                SMEventManager.getGlobalInstance().sendEvent(lorvenexUserGetResultEvent);
                                progressEvent = new SMProgressEvent(100 * (4 + position) / (4 + userCount));
                                SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                // The next request follows the position the device echoed, not a
                                // local counter, and ends after position userCount. With 3 users,
                                // the reply for position 3 gives nextPos 4 > 3, so the download is
                                // reported ready.
                                int nextPos = position + 1;
                                if (nextPos > userCount) {
                                    LorvenexUsersDownloadReadyEvent usersDownloadReadyEvent = new LorvenexUsersDownloadReadyEvent(this);
                                    eventManager.sendEvent(usersDownloadReadyEvent);
                                    SMEventManager.getGlobalInstance().sendEvent(usersDownloadReadyEvent);
                                } else {
                                    sendGetUserPacket(nextPos);
                                }
                                break;
                            // User upload first clears the device, then adds entries from the end
                            // of the snapshot backwards. This branch sends index userCount-1 and
                            // reports 100/progressMaxValue, e.g. 20 for 4 users. If the snapshot
                            // is empty, the upload is reported ready right after the clear.
                            case REMOVE_ALL_USER_PERMISSIONS:
                                if (userCount > 0) {
                                    writeToPipe(new LorvenexAddUserCommandPacket(userDevicePermissionsForUpload.get(userCount-1)));
                                    progressEvent = new SMProgressEvent(100 / progressMaxValue);
                                    SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                } else {
                                    LorvenexUsersUploadReadyEvent usersUploadReadyEvent = new LorvenexUsersUploadReadyEvent(this);
                                    eventManager.sendEvent(usersUploadReadyEvent);
                                    SMEventManager.getGlobalInstance().sendEvent(usersUploadReadyEvent);
                                }
                                break;
                            case ADD_USER_PERMISSION:
                                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                // Each acknowledgement counts down one sent entry. With 4 users:
                                // the clear sent index 3; the acknowledgements then send index 2
                                // (40%), index 1 (60%) and index 0 (80%), and the fourth
                                // acknowledgement reaches 0, publishes 100% and signals ready.
                                userCount--;
                                if (userCount > 0) {
                                    writeToPipe(new LorvenexAddUserCommandPacket(userDevicePermissionsForUpload.get(userCount-1)));
                                    progressEvent = new SMProgressEvent(100 * (progressMaxValue-userCount) / progressMaxValue);
                                    SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                } else {
                                    progressEvent = new SMProgressEvent(100);
                                    SMEventManager.getGlobalInstance().sendEvent(progressEvent);
                                    LorvenexUsersUploadReadyEvent usersUploadReadyEvent = new LorvenexUsersUploadReadyEvent(this);
                                    eventManager.sendEvent(usersUploadReadyEvent);
                                    SMEventManager.getGlobalInstance().sendEvent(usersUploadReadyEvent);
                                }
                                break;
                            case GET_NUMBER_OF_EVENTS:
                                if (payloadTooShort(rxPacket, 2)) {
                                    break;
                                }
                                // The first two payload bytes are read as a little-endian signed
                                // 16-bit count; bytes 0x2C 0x01, for example, give 300. With zero
                                // events the download finishes at once, and REMOVE_ALL_EVENTS is
                                // never sent.
                                ByteBuffer byteBuffer = ByteBuffer.wrap(rxPacket.rawData());
                                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                eventsCount = byteBuffer.getShort() ;
                                eventPos = eventsCount;
                                SMEventManager.getGlobalInstance().sendEvent(new LorvenexEventsCountResultEvent(eventsCount));
                                if (eventPos == 0) {
                                    LorvenexEventsDownloadReadyEvent eventsDownloadReadyEvent = new LorvenexEventsDownloadReadyEvent(this);
                                    eventManager.sendEvent(eventsDownloadReadyEvent);
                                    SMEventManager.getGlobalInstance().sendEvent(eventsDownloadReadyEvent);
                                } else {
                                    sendGetEventPacket(eventPos);
                                }
                                break;
                            case GET_EVENT_AT_POS:
                                // The payload needs at least 15 bytes: the uid comes from the
                                // rawData(0, 6) slice, byte 7 is the unsigned event code, and
                                // bytes 8 (high) and 9 (low) form the first BCD argument. Bytes 10
                                // to 13 are the remaining date/time fields and byte 14 is the
                                // battery value.
                                if (payloadTooShort(rxPacket, 15)) {
                                    break;
                                }
                                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                String eventUid = SDCSUtils.bytesToHex(rxPacket.rawData(0, 6), false);
                                EventCode eventCode = EventCode.fromValue(rxPacket.rawData()[7] & 0xFF);
                                EventDateTime eventDateTime = EventDateTime.fromBCD((short)(rxPacket.rawData()[9] + (rxPacket.rawData()[8]<<8)), rxPacket.rawData()[10], rxPacket.rawData()[11], rxPacket.rawData()[12], rxPacket.rawData()[13]);
                                DeviceBatteryState batteryState = DeviceBatteryState.fromBatteryValue(rxPacket.rawData()[14]);
                                LorvenexEventGetResult eventResult = new LorvenexEventGetResult(eventUid, eventCode, eventDateTime, batteryState);
                                LorvenexEventGetResultEvent eventResultEvent = new LorvenexEventGetResultEvent(this, eventResult);
                                SMEventManager.getGlobalInstance().sendEvent(eventResultEvent);
                                // Counting down from eventsCount, progress is the share already
                                // fetched: with 4 events the replies report 25, 50, 75 and 100.
                                // After position 1, REMOVE_ALL_EVENTS is sent, and only its
                                // acknowledgement emits the ready event.
                                eventPos--;
                                SMEventManager.getGlobalInstance().sendEvent(new SMProgressEvent(100 * (eventsCount - eventPos) / eventsCount));
                                if (eventPos == 0) {
                                    sendGetParameterPacket(SDCSCommand.REMOVE_ALL_EVENTS);
                                } else {
                                    sendGetEventPacket(eventPos);
                                }
                                break;
                            case REMOVE_ALL_EVENTS:
                                LorvenexEventsDownloadReadyEvent eventsReadyEvent = new LorvenexEventsDownloadReadyEvent(this);
                                eventManager.sendEvent(eventsReadyEvent);
                                SMEventManager.getGlobalInstance().sendEvent(eventsReadyEvent);
                                break;
                            case DELETE_ADMIN_PHONE:
                                if (payloadTooShort(rxPacket, 1)) {
                                    break;
                                }
                                // Byte 0 of the reply is passed on unchanged, as a boxed value, in
                                // an event that goes to both managers.
                                LorvenexDeleteAdminPhoneResultEvent deleteAdminPhoneResultEvent = new LorvenexDeleteAdminPhoneResultEvent(this, new Integer(rxPacket.rawData()[0]));
                                eventManager.sendEvent(deleteAdminPhoneResultEvent);
                                SMEventManager.getGlobalInstance().sendEvent(deleteAdminPhoneResultEvent);
                                break;
                            case FACTORY_RESET:
                                LorvenexFactoryResetResultEvent factoryResetResultEvent = new LorvenexFactoryResetResultEvent(this);
                                eventManager.sendEvent(factoryResetResultEvent);
                                SMEventManager.getGlobalInstance().sendEvent(factoryResetResultEvent);
                                break;
                            case SET_ENCRYPTION_KEY:
                                // A single event object goes to both managers, so the private
                                // state machine and the global listeners see the same instance.
                                SMEvent smEvent = new SMEvent(SMEventCode.evSetCryptoKeyResult);
                                eventManager.sendEvent(smEvent);
                                SMEventManager.getGlobalInstance().sendEvent(smEvent);
                                break;
                        }
                    }
                    break;
                case SDCSService.AuthenticationError: // packet format error
                    sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.PacketFormatError));
                    break;
                case SDCSService.CommunicationTimeout: // connection timeout
                    // Unlike the other error messages, a communication timeout also ends the link,
                    // through disconnect().
                    sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ConnectionTimeout));
                    disconnect();
                    break;
            }
        }
    }

    /**
     * The private manager gets the event first, so this connection's state machines react before
     * the app-wide listeners.
     */
    private void sendConnectionErrorEvent(SMConnectionErrorEvent event) {
        eventManager.sendEvent(event);
        SMEventManager.getGlobalInstance().sendEvent(event);
    }

    /**
     * A null payload, or one with fewer than minLength bytes, counts as too short, and
     * PacketFormatError is reported here as a side effect. Callers then break without sending the
     * next command, so the running sequence goes no further.
     */
    private boolean payloadTooShort(SDCSSimpleResponsePacket packet, int minLength) {
        byte[] data = packet.rawData();
        if (data != null && data.length >= minLength) {
            return false;
        }
        sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.PacketFormatError));
        return true;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for(int i = 0; i < characteristicReadReceiverHashMap.size(); i++) {
            if (characteristicReadReceiverHashMap.keyAt(i).equals(characteristic.getUuid())) {
                characteristicReadReceiverHashMap.valueAt(i).onCharacteristicRead(gatt, characteristic, status);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor writes are routed by the UUID of the descriptor's parent characteristic, the
        // same key that services use in the other maps.
        for(int i = 0; i < descriptorWriteReceiverHashMap.size(); i++) {
            if (descriptorWriteReceiverHashMap.keyAt(i).equals(descriptor.getCharacteristic().getUuid())) {
                descriptorWriteReceiverHashMap.valueAt(i).onDescriptorWrite(gatt, descriptor, status);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for(int i = 0; i < characteristicWriteReceiverHashMap.size(); i++) {
            if (characteristicWriteReceiverHashMap.keyAt(i).equals(characteristic.getUuid())) {
                characteristicWriteReceiverHashMap.valueAt(i).onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for(int i = 0; i < characteristicChangedReceiverHashMap.size(); i++) {
            if (characteristicChangedReceiverHashMap.keyAt(i).equals(characteristic.getUuid())) {
                characteristicChangedReceiverHashMap.valueAt(i).onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (bluetoothGatt != null) {
            Log.d("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - onServicesDiscovered: Status=" + String.valueOf(status));
            BluetoothService.setTransferInProgressReady();
            gattHandler.postDelayed(() -> {
                try {
                    if (bluetoothGatt != null && (bluetoothGatt.getServices() == null || bluetoothGatt.getServices().isEmpty())) {
                        Log.d("SDCSGatt", device.getUid() + " - No Services reported, reconnecting...");
                        reconnect = true;
                        bluetoothGatt.disconnect();
                    } else {
                        startSdcsService(device.currentCryptoKey());
                        // The state is set only after startSdcsService returns, so the catch below
                        // leaves the session in CONNECTED with a ServiceNotFound error instead.
                        connectionState = SDCSConnectionState.AUTHENTICATING;
                    }
                } catch (SDCSService.SDCSServiceInstantiationException e) {
                    connectionState = SDCSConnectionState.CONNECTED;
                    Log.d("SDCSGatt", device.getUid() + " - SDCSServiceInstantiationException: " + e.getMessage());
                    sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ServiceNotFound));
                }
            }, 1);
        } else {
            Log.d("SDCSGatt", "--:--:--:--:--:-- - onServicesDiscovered: Status=" + String.valueOf(status));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (bluetoothGatt != null) {
            Log.d("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - onConnectionStateChange: Status=" + String.valueOf(status) + " NewState=" + (newState != BluetoothGatt.STATE_CONNECTED ? "STATE_DISCONNECTED" : "STATE_CONNECTED"));
        } else {
            Log.d("SDCSGatt", "--:--:--:--:--:-- - onConnectionStateChange: Status=" + String.valueOf(status) + " NewState=" + (newState != BluetoothGatt.STATE_CONNECTED ? "STATE_DISCONNECTED" : "STATE_CONNECTED"));
        }
        // The reconnect and 133 branches reopen a gatt without touching the connection timer or
        // emitting evDisconnected. A retry therefore stays within the original 7500 ms window,
        // because start() is not called again.
        switch (newState) {
            case BluetoothGatt.STATE_DISCONNECTED:
                if (reconnect) {
                    reconnect = false;
                    bluetoothGatt.close();
                    bluetoothGatt = sdcsDevice.connectGatt(AppHolder.getContext(), false, this, BluetoothDevice.TRANSPORT_LE);
                } else if (status == 133) {
                    // GATT error 133: close and connect again
                    bluetoothGatt.close();
                    bluetoothGatt = sdcsDevice.connectGatt(AppHolder.getContext(), false, this, BluetoothDevice.TRANSPORT_LE);
                } else {
                    // A non-success status is classed as ConnectionTimeout while the connect timer
                    // is still armed, meaning authentication never completed, and as
                    // ConnectionError after it. A clean disconnect reports no error at all.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if(connectionTimeoutHandler.isRunning) {
                            sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ConnectionTimeout));
                        } else {
                            sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ConnectionError));
                        }
                    }
                    connectionTimeoutHandler.stop();
                    // Any delayed teardown that disconnect() queued is replaced by an immediate
                    // one, so the gatt is closed once, without the 200 ms wait.
                    gattHandler.removeCallbacks(disconnectRunnable);
                    gattHandler.post(disconnectRunnable);
                    // Disconnect wird hierher weitergereicht
                    eventManager.sendEvent(new SMEvent(SMEventCode.evDisconnected));
                    SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evDisconnected));
                }
                break;
            case BluetoothGatt.STATE_CONNECTED:
                // Discovery is delayed by serviceDiscoveryDelay from the setup parameters. The
                // null check covers a teardown that ran during the delay.
                connectionState = SDCSConnectionState.DISCOVERING_SERVICES;
                Log.d("SDSCGatt", "Starting ServiceDiscovery in " + String.valueOf(SetupDatabase.instance().setupParameters().serviceDiscoveryDelay) + "ms");
                gattHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothGatt != null) {
                            BluetoothService.serviceDiscoveryOnUIThread(bluetoothGatt);
                        }
                    }
                }, SetupDatabase.instance().setupParameters().serviceDiscoveryDelay);
                break;
            default:
                Log.e("SDCSGatt", "SDCS connection state unknown");
                break;
        }
    }

    /**
     * Each call draws a new challenge and clears the reconnect flag. It reuses an existing gatt
     * through connect(), or opens a direct LE connection (autoConnect false). keyLoopIndex starts
     * at the highest key index, e.g. 2 for three keys. connected turns true immediately, before
     * the link is up.
     */
    public void connect() {
        connectionStartTime = System.currentTimeMillis();
        challenge = new SecureRandom().nextInt();
        reconnect = false;
        if (bluetoothGatt == null) {
            bluetoothGatt = sdcsDevice.connectGatt(AppHolder.getContext(), false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt.connect();
        }
        Log.d("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - Connecting... ");
        keyLoopIndex = DevicePassphraseManager.instance().keyCount()-1;
        evaluateKey = false;
        // Arms the 7500 ms guard; if a guard from an earlier attempt is still armed, start()
        // ignores this call and the earlier deadline stays.
        connectionTimeoutHandler.start(7500);
        connected = true;
        connectionState = SDCSConnectionState.CONNECTING;
    }

    /**
     * Does nothing without a gatt. Only in the CONNECTING state does this method emit
     * evDisconnected itself; in the other states that event comes from the STATE_DISCONNECTED
     * callback branch. The teardown runs 200 ms later, or sooner if that callback arrives first.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            Log.i("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - Disconnecting...");
            connectionTimeoutHandler.stop();
            if (sdcsService != null) {
                sdcsService.stop();
            }
            if (connectionState == SDCSConnectionState.CONNECTING) {
                eventManager.sendEvent(new SMEvent(SMEventCode.evDisconnected));
                SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evDisconnected));
            }
            bluetoothGatt.disconnect();
            connected = false;
            gattHandler.postDelayed(disconnectRunnable, 200);
        }
    }

    /**
     * Requires that startSdcsService has already run after service discovery, because sdcsService
     * is dereferenced without a check.
     */
    public void authenticate() {
        sdcsService.authenticate();
    }

    /**
     * Authorization sends the local user's uid; when no local user exists, the session is dropped
     * instead of sending anything.
     */
    public void authorize() {
        User user = Users.instance().getLocalUser();
        if (user != null) {
            writeToPipe(new CheckAuthorizationCommandPacket(user.uidToArray()));
        } else {
            disconnect();
        }
    }

    public void exitProgMode() {
        writeToPipe(new LorvenexFinishProgModeCommandPacket());
    }

    /**
     * Used for every command that has no payload, not only the GET requests: the clearing, reset
     * and delete commands go through it too.
     */
    private void sendGetParameterPacket(SDCSCommand command) {
        writeToPipe(new SDCSSimpleCommandPacket(command));
    }

    private void sendGetUserPacket(int pos) {
        writeToPipe(new LorvenexGetUserAtPositionCommandPacket(pos));
    }

    private void sendGetEventPacket(int pos) {
        writeToPipe(new LorvenexGetEventAtPositionCommandPacket(pos));
    }

    public void openDoor() {
        // The continuous flag is true only for ContinuousRelease, and false otherwise, including
        // when startOpenDoor never set a mode.
        writeToPipe(new OpenDoorCommandPacket(openDoorReleaseMode == OpenDoorReleaseMode.ContinuousRelease));
    }

    /**
     * Only the first request is sent here; every later step is chained from the replies in
     * onReceive.
     */
    public void downloadParameter() {
        // Start Download Parameter
        sendGetParameterPacket(SDCSCommand.GET_CYLINDER_NAME);
    }

    /**
     * If the name cannot be encoded, the exception is only printed and nothing is sent, so the
     * upload chain never starts.
     */
    public void uploadParameter() {
        try {
            writeToPipe(new LorvenexSetDeviceNameCommandPacket(device.getName()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void downloadUsers() {
        sendGetParameterPacket(SDCSCommand.GET_NUMBER_OF_USERS);
    }

    /**
     * startUsersUpload must run first, because the REMOVE_ALL_USER_PERMISSIONS handler reads the
     * snapshot list and the counter it sets.
     */
    public void uploadUsers() {
        sendGetParameterPacket(SDCSCommand.REMOVE_ALL_USER_PERMISSIONS);
    }

    public void setDateTime() { writeToPipe(new LorvenexSetDateTimePacket()); }

    public void downloadEvents() {
        sendGetParameterPacket(SDCSCommand.GET_NUMBER_OF_EVENTS);
    }

    public void deleteAdminPhone() {
        sendGetParameterPacket(SDCSCommand.DELETE_ADMIN_PHONE);
    }

    public void factoryReset() {
        sendGetParameterPacket(SDCSCommand.FACTORY_RESET);
    }

    public void setCryptoKey() {
        // Without a pending new key index, no packet is sent; evFailureDetail goes only to the
        // private manager, so the state machine sees the key change as failed.
        if (device.getNewKeyIndex() != null) {
            byte[] keyArray = DevicePassphraseManager.instance().keyForKeyIndex(device.getNewKeyIndex());
            writeToPipe(new SDCSSetCryptoKeyCommandPacket(keyArray));
        } else {
            eventManager.sendEvent(new SMEvent(SMEventCode.evFailureDetail));
        }
    }

    public SDCSGattCallback.SDCSConnectionState connectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * AUTHORIZED also counts as authenticated, because authorization only happens after
     * authentication succeeded.
     */
    public boolean isAuthenticated() {
        return connectionState == SDCSConnectionState.AUTHENTICATED || connectionState == SDCSConnectionState.AUTHORIZED;
    }

    public void writeToPipe(final SDCSCommandPacket commandPacket) {
        // Packets are dropped silently before the service exists or after disconnect().
        // FACTORY_RESET alone uses the overload with the extra argument 6000.
        if (sdcsService != null && connected) {
            if (commandPacket.command() == SDCSCommand.FACTORY_RESET) {
                sdcsService.writeToPipe(commandPacket, 6000);
            } else {
                sdcsService.writeToPipe(commandPacket);
            }
        }
    }

    public List<BluetoothGattService> services() {
        // Requires a live gatt; between teardown and the next connect() the field is null.
        return bluetoothGatt.getServices();
    }

    public void close() {
        // Closes the handle but leaves bluetoothGatt and connectionState unchanged, unlike
        // disconnectRunnable, which also nulls the field.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            BluetoothService.clearGattJobs(bluetoothGatt);
        }
    }

    public void startDeviceInformationService() {
        // Starts the standard Device Information reads; the service reports back through onReceive
        // because this object is set as its callback provider.
        if (bluetoothGatt != null) {
            mDeviceInformationService = new DeviceInformationService(bluetoothGatt);
            mDeviceInformationService.setCallbackProvider(this);
            mDeviceInformationService.readAllValues();
        }
    }

    private void startSdcsService(byte[] cryptoKey) throws SDCSService.SDCSServiceInstantiationException {
        // The discovered service UUIDs are logged for diagnosis. The SDCSService constructor may
        // throw SDCSServiceInstantiationException, which onServicesDiscovered handles. Registering
        // this object as callback provider routes the service's messages into onReceive.
        if (bluetoothGatt != null) {
            Log.d("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - " + String.valueOf(bluetoothGatt.getServices().size()) + " Services discovered:");
            for (BluetoothGattService service : bluetoothGatt.getServices()) {
                Log.d("SDCSGatt", "         |- " + service.getUuid().toString());
            }

            sdcsService = new SDCSService(cryptoKey, challenge, bluetoothGatt);
            sdcsService.setCallbackProvider(this);
        }
    }

    public void startOpenDoor(OpenDoorReleaseMode openDoorReleaseMode) {
        // The mode is stored before the event is posted, so whatever the event triggers already
        // sees the right release mode when it builds the command.
        this.openDoorReleaseMode = openDoorReleaseMode;
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartOpenDoor));
    }

    public void startParameterDownload() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartParameterDownload));
    }

    public void startParameterUpload() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartParameterUpload));
    }

    public void startUsersDownload() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartUsersDownload));
    }

    public void startUsersUpload() {
        // Takes the permitted entries for UserRole.User, and counter and progress denominator are
        // reset from them; with 4 entries, userCount is 4 and progressMaxValue 5.
        userDevicePermissionsForUpload = device.getPermittedUserDevicePermissionsForRole(UserRole.User);
        userCount = userDevicePermissionsForUpload.size();
        progressMaxValue = userCount + 1;
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartUsersUpload));
    }

    public void startEventsDownload() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartEventsDownload));
    }

    public void startDeleteAdminPhone() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartDeleteAdminPhone));
    }

    public void startFactoryReset() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartFactoryReset));
    }

    public void startSetCryptoKey() {
        eventManager.sendEvent(new SMEvent(SMEventCode.evStartSetCryptoKey));
    }

    @Override
    public void processEvent(SMEvent event) {
        if (event != null) {
            switch (event.eventCode()) {
                case evDisconnect:
                    abort = true;
                    disconnect();
                    break;
                case evDownloadParameter:
                    eventManager.sendEvent(event);
                    break;
                case evNoDataDownload:
                    eventManager.sendEvent(event);
                    break;
            }
        }
    }

    /**
     * Timer on the Looper of the thread that builds this object. The isRunning flag makes start()
     * and stop() idempotent. When it fires, it clears the flag, reports ConnectionTimeout to both
     * managers and calls disconnect().
     */
    class ConnectionTimeoutHandler extends Handler {

        boolean isRunning = false;

        private Runnable connectionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                isRunning = false;
                Log.d("SDCSGatt", bluetoothGatt.getDevice().getAddress() + " - Connection Timeout after " + String.valueOf(System.currentTimeMillis() - connectionStartTime) + "ms");
                sendConnectionErrorEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ConnectionTimeout));
                disconnect();
            }
        };

        /**
         * A second start while the timer is armed is ignored, keeping the first deadline rather
         * than extending it.
         */
        void start(int timeOutMS) {
            if (isRunning) {
                return;
            }
            isRunning = true;
            postDelayed(connectionTimeoutRunnable, timeOutMS);
        }

        /**
         * Clears the flag before removing the pending runnable; if the timer is not armed, nothing
         * happens.
         */
        void stop() {
            if (!isRunning) {
                return;
            }
            isRunning = false;
            removeCallbacks(connectionTimeoutRunnable);
        }
    };
}
