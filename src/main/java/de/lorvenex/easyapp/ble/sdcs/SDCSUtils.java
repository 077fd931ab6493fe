/*
 * Static helpers for hex conversion, timestamps counted in seconds from a fixed year-2000 zero
 * point, unsigned integer reads, extraction of manufacturer data from advertising records, and
 * file name sanitizing.
 */
package de.lorvenex.easyapp.ble.sdcs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SDCSUtils {

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Code points replaced by cleanFileName.
	 */
	final static int illegalChars[] = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
			29, 30, 31, 58, 42, 63, 92, 47};

	static {
		// Sorted once because Arrays.binarySearch in cleanFileName needs ascending order.
		Arrays.sort(illegalChars);
	}

	/**
	 * Each byte becomes two uppercase hex digits, plus a trailing space when withSpace is set; for
	 * example, {0x0A, 0xFF} with spaces gives "0A FF ".
	 */
	public static String bytesToHex(byte[] bytes, boolean withSpace) {
		int numberLen = 2;
		if (withSpace) {
			numberLen = 3;
		}
		char[] hexChars = new char[bytes.length * numberLen];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * numberLen] = hexArray[v >>> 4];
			hexChars[j * numberLen + 1] = hexArray[v & 0x0F];
			if (withSpace) {
				hexChars[j * numberLen + 2] = ' ';
			}
		}
		return new String(hexChars);
	}

	public static String byteToHex(byte b) {
		return bytesToHex(new byte[]{b}, false);
	}

	/**
	 * Each pair of characters becomes one byte: "0AFF" gives {0x0A, (byte) 0xFF}. A string of odd
	 * length throws on the last charAt.
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Seconds from 1 January 2000 00:00 in the GMT+00:00 zone, negative for earlier dates. The int
	 * cast wraps for dates about 68 years away from that point; for example, 00:01:00 on that day
	 * gives 60.
	 */
	public static int junoTimeStamp(Calendar dt) {
		Calendar junoZeroTime = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
		junoZeroTime.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return (int) ((dt.getTimeInMillis() - junoZeroTime.getTimeInMillis()) / 1000);
	}

	public static int junoTimeStamp(Date dt) {
		Calendar junoZeroTime = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
		junoZeroTime.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return (int) ((dt.getTime() - junoZeroTime.getTimeInMillis()) / 1000);
	}

	/**
	 * Inverse of junoTimeStamp, so ts = 60 maps to one minute past the zero point.
	 */
	public static Date dateFromJunoTimeStamp(long ts) {
		Calendar junoZeroTime = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
		junoZeroTime.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		long junoZeroTimeMillis = junoZeroTime.getTimeInMillis();
		long utcTimeStamp = junoZeroTimeMillis + ts * 1000;
		return new Date(utcTimeStamp);
	}

	/**
	 * Decodes only lengths 2 and 4, and any other length returns 0; for example, bytes {0x34,
	 * 0x12} little-endian give 4660.
	 */
	public static long byteArrayToUInt(byte[] data, int offset, int length, ByteOrder byteOrder){
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(data, offset, length);
		buffer.rewind();
		buffer.order(byteOrder);

		switch (length){
			case 2:
				return buffer.getShort() & 0xFFFF;
			case 4:
				return buffer.getInt() & 0xFFFFFFFFL;
		}
		return 0;
	}


	/**
	 * Walks length-prefixed advertising records and concatenates the payloads of every 0xFF record
	 * whose 2-byte little-endian id equals manuId. For example, record 05 FF 34 12 AA BB with
	 * manuId 0x1234 yields {AA, BB}.
	 */
	public static byte[] parseManufacturerData(byte[] scanData, int manuId){
		ByteBuffer primary = ByteBuffer.allocate(0);
		int i = 0;
		while (i < scanData.length) {
			// The length counts the type byte plus the data, so i + len lands on the next record.
			int len = scanData[i++];
			// empty record -> continue with the next byte
			if (len == 0)
				continue;
			byte type = scanData[i];
			if (type != (byte) 0xFF) {
				// no man specific data -> skip to next
				i += len;
				continue;
			}
			int man = (int) byteArrayToUInt(scanData, i + 1, 2, ByteOrder.LITTLE_ENDIAN);
			if (man != manuId){
				i += len;
				continue;
			}
			// create new extended buffer
			ByteBuffer old = primary;
			// Grows the buffer by this record's payload, which is len minus the type byte and the
			// two id bytes.
			primary = ByteBuffer.allocate(old.capacity() + len - 3);
			primary.put(old);
			primary.put(scanData, i + 3, len - 3);
			i += len;
			// Rewinds so that the next put(old) copies the whole accumulated content.
			primary.position(0);
		}
		return primary.array();
	}


	/**
	 * Each listed code point becomes a single '_' and every other code point is copied, so the
	 * code-point count stays the same.
	 */
	public static String cleanFileName(String bad) {
		StringBuilder result = new StringBuilder();
		int len = bad.codePointCount(0, bad.length());
		for (int i = 0; i < len; i++) {
			int codePoint = bad.codePointAt(bad.offsetByCodePoints(0, i));
			if (Arrays.binarySearch(illegalChars, codePoint) < 0) {
				result.appendCodePoint(codePoint);
			} else {
				result.appendCodePoint('_');
			}
		}
		return result.toString();
	}
}
