/*
 * Holds an event timestamp to the minute, as five integer fields plus a Calendar built from them.
 * The month is 0-based, as Calendar expects. Instances come from explicit fields, from JSON
 * written by toJSONObject, or from BCD-coded bytes through fromBCD. Equality and hashing use only
 * the five fields, while date and time formatting reads the Calendar.
 */
package de.lorvenex.easyapp.data.devices.events;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONObject;

public class EventDateTime {
    int year;
    int month;
    int day;
    int hour;
    int minute;

    Calendar calendar;

    public EventDateTime(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;

        calendar = Calendar.getInstance();
        // set leaves seconds and milliseconds as getInstance filled them at construction, so two
        // equal instances can hold Calendars that differ below the minute.
        calendar.set(year, month, day, hour, minute);
    }

    public EventDateTime(JSONObject jsonObject) {
        try {
            year = jsonObject.getInt("year");
            month = jsonObject.getInt("month");
            day = jsonObject.getInt("day");
            hour = jsonObject.getInt("hour");
            minute = jsonObject.getInt("minute");

            calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null.
        if (!(o instanceof EventDateTime)) return false;
        EventDateTime other = (EventDateTime) o;
        return year == other.year && month == other.month && day == other.day && hour == other.hour && minute == other.minute;
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day, hour, minute);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("year", year);
            jsonObject.put("month", month);
            jsonObject.put("day", day);
            jsonObject.put("hour", hour);
            jsonObject.put("minute", minute);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static EventDateTime fromBCD(short year, byte month, byte day, byte hour, byte minute) {
        // Each nibble is one decimal digit. For example, year 0x2023 gives 3 + 2*10 + 0*100 +
        // 2*1000 = 2023, and month 0x12 gives 2 + 10 - 1 = 11, Calendar's December.
        return new EventDateTime(
                (year & 0x0f) + ((year & 0xf0) >> 4) * 10 + ((year & 0x0f00) >> 8) * 100 + ((year & 0xf000) >> 12) * 1000,
                (month & 0x0f) + ((month & 0xf0) >> 4) * 10 - 1, // see date of Calendar objects: month index starts with 0
                (day & 0x0f) + ((day & 0xf0) >> 4) * 10,
                (hour & 0x0f) + ((hour & 0xf0) >> 4) * 10,
                (minute & 0x0f) + ((minute & 0xf0) >> 4) * 10);
    }

    public Calendar getCalendar(){
        return calendar;
    }

    public String dateString(){
        // The pattern comes from a string resource, so the output follows the app's localised
        // format. SimpleDateFormat renders it in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(AppHolder.getString(R.string.date_formatter));
        return sdf.format(calendar.getTime());
    }

    public String timeString(){
        SimpleDateFormat sdf = new SimpleDateFormat(AppHolder.getString(R.string.time_formatter));
        return sdf.format(calendar.getTime());
    }
}
