// Stand-in for the lock device, used by the tests and by the start command: it advertises to the
// app's BLE scan and answers the app's GATT connection on Robolectric's Bluetooth shadows, with its
// own key, users, parameters and event log. It is built from plain primitives (javax.crypto AES,
// its own CRC-8), not from the app's SDCS classes.
package de.lorvenex.easyapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each GATT connection the app opens gets an SDCS service with one write-and-notify pipe and a
 * device information service built from the fields' current values. Its callback is wrapped in a
 * Link that re-posts every event on the main looper. Link.handle decrypts each write to the pipe
 * and answers it with a notification. 0xAC and 0xAF run a nonce challenge that replaces the stored
 * key with a per-link key, and 0xCA looks up a UID to grant release and admin rights. Later
 * commands read or change the public fields, so tests arrange and inspect the lock through them.
 */
public class StandInLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID SDCS_SERVICE = UUID.fromString("5DCBED00-9D94-11E5-8994-FEFF819CDC9F");
    public static final UUID SDCS_PIPE = UUID.fromString("5DCBED20-9D94-11E5-8994-FEFF819CDC9F");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final String[] DEVICE_INFORMATION_CHARACTERISTICS = {"2a28", "2a26", "2a29", "2a24", "2a27"};
    public static final byte[] DEFAULT_KEY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    /** One entry of the lock's user list; tokenType 1 is a card, 2 a phone. */
    public static class User {
        public int tokenType;
        public String uid;
        public boolean continuous;

        public User(int tokenType, String uid, boolean continuous) {
            this.tokenType = tokenType;
            this.uid = uid.toUpperCase();
            this.continuous = continuous;
        }
    }

    /** One entry of the lock's event log; year is the full year, e.g. 2024. */
    public static class Event {
        public String uid;
        public int code;
        public int year, month, day, hour, minute;
        public int battery;

        public Event(String uid, int code, int year, int month, int day, int hour, int minute, int battery) {
            this.uid = uid.toUpperCase();
            this.code = code;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.battery = battery;
        }
    }

    public final BluetoothDevice device;
    public byte[] key = DEFAULT_KEY.clone();
    public String adminUid;
    public String masterCard;
    public String passageCard;
    public boolean progMode;
    public final List<User> users = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public String name;
    public int lockType = 1;
    public String version = "FM0001-4-02";
    public boolean soundOn = true;
    public int releaseTime = 5;
    public byte[] bluetoothParameter = {0x01, 0x55, 0x05};
    public boolean toggleMode;
    public byte[] dateTime;
    public String softwareRevision = "1.0";
    public String firmwareRevision = "1.0";
    public String manufacturerName = "Stand-in";
    public String modelNumber = "Stand-in lock";
    public String hardwareRevision = "1";
    public int doorsOpened;
    /** Opcode of every frame received, as two upper-case hex digits, e.g. "AC". */
    public final List<String> frames = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    public StandInLock(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public void setPassphrase(String passphrase) {
        try {
            key = MessageDigest.getInstance("MD5").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers one advertisement to every scan callback registered on the default adapter's scanner. */
    public void advertise(final int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06});
        adv.put((byte) 17).put((byte) 0x07);
        adv.putLong(SDCS_SERVICE.getLeastSignificantBits()).putLong(SDCS_SERVICE.getMostSignificantBits());
        adv.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), rssi, SystemClock.elapsedRealtimeNanos());
        for (final ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** The lock goes out of range: its open link drops, and the phone's writes on that link fail. */
    public void dropLink() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt link = shadowOf(gatt);
            if (link.isConnected()) {
                link.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED);
                link.notifyDisconnection(device.getAddress());
            }
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService sdcs = new BluetoothGattService(SDCS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic pipe = new BluetoothGattCharacteristic(SDCS_PIPE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        pipe.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        sdcs.addCharacteristic(pipe);
        BluetoothGattService dis = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] values = {softwareRevision, firmwareRevision, manufacturerName, modelNumber, hardwareRevision};
        for (int i = 0; i < values.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString("0000" + DEVICE_INFORMATION_CHARACTERISTICS[i] + "-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(values[i].getBytes(StandardCharsets.UTF_8));
            dis.addCharacteristic(c);
        }
        shadowGatt.addDiscoverableService(sdcs);
        shadowGatt.addDiscoverableService(dis);
        shadowGatt.allowCharacteristicNotification(pipe);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        main.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /** One GATT connection: re-posts every callback to the app on the main looper and answers the pipe. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private byte[] linkKey;
        private byte[] iv = new byte[16];
        private int nT, nL;
        private boolean challenged, authed, release, toggle, admin;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            challenged = authed = release = toggle = admin = false;
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            main.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            if (SDCS_PIPE.equals(c.getUuid())) {
                main.post(() -> {
                    byte[] reply = handle(frame);
                    c.setValue(reply);
                    app.onCharacteristicChanged(g, c, reply);
                });
            }
        }

        private byte[] handle(byte[] f) {
            int op = f[0] & 0xFF;
            frames.add(String.format("%02X", op));
            if (f.length != 19) {
                return reply(0xFD, 0xFE, new byte[1]);
            }
            if (op == 0xAC) {
                challenged = authed = false;
                linkKey = key.clone();
                iv = new byte[16];
            }
            if (linkKey == null) {
                return reply(0xFD, 0xAE, new byte[1]);
            }
            byte[] cipherText = Arrays.copyOfRange(f, 2, 18);
            byte[] p = aes(Cipher.DECRYPT_MODE, linkKey, iv, cipherText);
            iv = cipherText;
            byte[] plain = Arrays.copyOf(f, 18);
            System.arraycopy(p, 0, plain, 2, 16);
            boolean crcOk = crc8(plain, 18) == (f[18] & 0xFF);
            ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            if (op == 0xAC) {
                // A wrong key leaves garbage: the CRC fails or the zero padding after nT is not zero.
                if (!crcOk || !Arrays.equals(Arrays.copyOfRange(p, 4, 16), new byte[12])) {
                    return reply(0xFD, 0xAE, new byte[1]);
                }
                nT = in.getInt(0);
                nL = random.nextInt();
                challenged = true;
                return reply(0xAC, 0x00, ints(~nT, nL));
            }
            if (op == 0xAF) {
                if (!challenged || authed || !crcOk || in.getInt(0) != ~nL) {
                    return reply(0xAF, 0xAE, new byte[0]);
                }
                linkKey = ints(nT, nL, ~nT, ~nL);
                authed = true;
                return reply(0xAF, 0x00, new byte[0]);
            }
            if (!crcOk || !authed) {
                return reply(0xFD, 0xAE, new byte[1]);
            }
            switch (op) {
                case 0xCA: {
                    String uid = hex(p, 0, 7);
                    boolean isAdmin = uid.equalsIgnoreCase(adminUid);
                    User user = findUser(uid);
                    release = isAdmin || user != null;
                    toggle = toggleMode && (isAdmin || (user != null && user.continuous));
                    admin = isAdmin && progMode;
                    return reply(op, 0x00, new byte[]{flag(release), flag(toggle), flag(isAdmin), flag(progMode)});
                }
                case 0x0D:
                    if (!release) {
                        return reply(0xFD, 0xAD, new byte[1]);
                    }
                    doorsOpened++;
                    int releaseState = (p[0] == 1 && toggle) ? 3 : 1;
                    return reply(op, 0x00, new byte[]{(byte) releaseState, flag(toggle)});
                case 0xF9:
                    return reply(op, 0x00, new byte[0]);
                default:
                    if (!admin) {
                        return reply(0xFD, 0xAD, new byte[1]);
                    }
                    return adminCommand(op, p);
            }
        }

        private byte[] adminCommand(int op, byte[] p) {
            byte[] none = new byte[0];
            switch (op) {
                case 0x32:
                    dateTime = Arrays.copyOf(p, 7);
                    return reply(op, 0x00, none);
                case 0x31:
                    return reply(op, 0x00, Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 16));
                case 0x10:
                    return reply(op, 0x00, new byte[]{(byte) lockType});
                case 0x11:
                    byte[] v = version.getBytes(StandardCharsets.UTF_8);
                    return reply(op, 0x00, Arrays.copyOf(v, Math.min(v.length, 16)));
                case 0x39:
                    return reply(op, 0x00, new byte[]{(byte) (soundOn ? 1 : 2)});
                case 0x37:
                    return reply(op, 0x00, new byte[]{(byte) releaseTime});
                case 0x23:
                    return reply(op, 0x00, bluetoothParameter.clone());
                case 0x35:
                    return reply(op, 0x00, new byte[]{(byte) (toggleMode ? 1 : 2)});
                case 0x30:
                    int length = 16;
                    while (length > 0 && p[length - 1] == 0) {
                        length--;
                    }
                    name = new String(p, 0, length, StandardCharsets.UTF_8);
                    return reply(op, 0x00, none);
                case 0x38:
                    soundOn = p[0] == 1;
                    return reply(op, 0x00, none);
                case 0x36:
                    releaseTime = p[0] & 0xFF;
                    return reply(op, 0x00, none);
                case 0x22:
                    bluetoothParameter = Arrays.copyOf(p, 3);
                    return reply(op, 0x00, none);
                case 0x34:
                    toggleMode = p[0] == 1;
                    return reply(op, 0x00, none);
                case 0x45:
                    return reply(op, 0x00, new byte[]{(byte) users.size()});
                case 0x12:
                    return reply(op, 0x00, uidBytes(masterCard));
                case 0x41:
                    return reply(op, 0x00, uidBytes(adminUid));
                case 0x43:
                    return reply(op, 0x00, uidBytes(passageCard));
                case 0x47: {
                    int pos = p[0] & 0xFF;
                    if (pos < 1 || pos > users.size()) {
                        return reply(0xFD, 0x1F, new byte[1]);
                    }
                    User u = users.get(pos - 1);
                    ByteBuffer out = ByteBuffer.allocate(10);
                    out.put((byte) pos).put((byte) u.tokenType).put(uidBytes(u.uid)).put(flag(u.continuous));
                    return reply(op, 0x00, out.array());
                }
                case 0xD4:
                    users.clear();
                    return reply(op, 0x00, none);
                case 0x46:
                    users.add(new User(p[0], hex(p, 1, 7), p[8] == 1));
                    return reply(op, 0x00, none);
                case 0x50:
                    return reply(op, 0x00, new byte[]{(byte) events.size(), (byte) (events.size() >> 8)});
                case 0x51: {
                    int pos = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                    if (pos < 1 || pos > events.size()) {
                        return reply(0xFD, 0x1F, new byte[1]);
                    }
                    Event e = events.get(pos - 1);
                    ByteBuffer out = ByteBuffer.allocate(15);
                    out.put(uidBytes(e.uid)).put((byte) e.code).put(bcd(e.year / 100)).put(bcd(e.year % 100))
                            .put(bcd(e.month)).put(bcd(e.day)).put(bcd(e.hour)).put(bcd(e.minute)).put((byte) e.battery);
                    return reply(op, 0x00, out.array());
                }
                case 0xD5:
                    events.clear();
                    return reply(op, 0x00, none);
                case 0xD2:
                    adminUid = null;
                    return reply(op, 0x00, new byte[]{0});
                case 0xD0:
                    key = DEFAULT_KEY.clone();
                    adminUid = masterCard = passageCard = null;
                    users.clear();
                    events.clear();
                    return reply(op, 0x00, none);
                case 0xA5:
                    key = p.clone();
                    return reply(op, 0x00, none);
                default:
                    return reply(0xFD, 0xC1, new byte[1]);
            }
        }

        /** Frame [op, 1+len, status, AES-CBC(payload padded to 16), CRC-8 of the plain b0..b18]. */
        private byte[] reply(int op, int status, byte[] payload) {
            byte[] r = new byte[20];
            r[0] = (byte) op;
            r[1] = (byte) (1 + payload.length);
            r[2] = (byte) status;
            System.arraycopy(payload, 0, r, 3, payload.length);
            r[19] = (byte) crc8(r, 19);
            byte[] key = linkKey != null ? linkKey : StandInLock.this.key;
            byte[] cipherText = aes(Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOfRange(r, 3, 19));
            System.arraycopy(cipherText, 0, r, 3, 16);
            iv = cipherText;
            return r;
        }
    }

    private User findUser(String uid) {
        for (User u : users) {
            if (u.uid.equalsIgnoreCase(uid)) {
                return u;
            }
        }
        return null;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-8, polynomial 0x07, initial value 0, MSB first, no final XOR. */
    static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte flag(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    private static byte bcd(int value) {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    private static String hex(byte[] bytes, int from, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            s.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return s.toString();
    }

    /** 7 UID bytes from 14 hex digits, or no bytes when the UID is not set. */
    private static byte[] uidBytes(String uid) {
        if (uid == null) {
            return new byte[0];
        }
        byte[] out = new byte[7];
        for (int i = 0; i < 7; i++) {
            out[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
