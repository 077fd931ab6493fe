/*
 * Represents one entry of a device's event log: what happened, when it happened, the battery state
 * at that moment and the uid of the token involved. An entry can be built from a BLE result
 * object, from JSON written by toJSONObject, or from explicit values. The event code drives both
 * the uid prefix and the display colour. getTokenType turns mobile and remote codes into the
 * prefix M and all other codes into C. For that reason eventCode must be set before the uid is
 * normalised.
 */
package de.lorvenex.easyapp.data.devices.events;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.LorvenexEventGetResult;
import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.data.users.TokenType;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {
    private EventCode eventCode;
    private EventDateTime time;
    private DeviceBatteryState batteryState;
    private String userUid;

    public Event(EventCode eventCode, EventDateTime time, DeviceBatteryState batteryState, String userUid) {
        this.eventCode = eventCode;
        this.time = time;
        this.batteryState = batteryState;
        this.userUid = userUid;
    }

    /**
     * This path stores userUid exactly as read, without normalising it. A number not declared in
     * EventCode leaves eventCode null.
     */
    public Event(JSONObject jsonObject) throws JSONException {
        eventCode = EventCode.fromValue(jsonObject.getInt("eventCode"));
        time = new EventDateTime(jsonObject.getJSONObject("time"));
        batteryState = DeviceBatteryState.fromValue(jsonObject.getInt("batteryState"));
        userUid = jsonObject.getString("userUid");
    }

    public Event(LorvenexEventGetResult event){
        this.eventCode = event.getEventCode();
        this.time = event.getEventDateTime();
        this.batteryState = event.getBatteryState();
        // This must run after eventCode is assigned, because setUserUid calls getTokenType to
        // choose the prefix.
        setUserUid(event.getUid());
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("eventCode", eventCode.value());
        jsonObject.put("time", time.toJSONObject());
        jsonObject.put("batteryState", batteryState.value());
        jsonObject.put("userUid", userUid);
        return jsonObject;
    }

    public EventCode eventCode() {
        return eventCode;
    }

    public void setEventCode(EventCode eventCode) {
        this.eventCode = eventCode;
    }

    public EventDateTime getTime() {
        return time;
    }

    public void setTime(EventDateTime time) {
        this.time = time;
    }

    public DeviceBatteryState batteryState() {
        return batteryState;
    }

    public void setBatteryState(DeviceBatteryState batteryState) {
        this.batteryState = batteryState;
    }

    public String getUserUid() {
        // Rebuilds the uid from its last 14 characters with a prefix chosen from the event code.
        // Throws if the stored uid is shorter than 14 characters.
        return (getTokenType() == TokenType.Mobile ? "M" : "C") + userUid.toUpperCase().substring(userUid.length()-14);
    }

    public void setUserUid(String userUid) {
        // A 15-character uid counts as already prefixed and is kept unchanged, including its case.
        // Any other length keeps only the last 14 characters, upper-cased, behind M or C. For
        // example, a 20-character uid under PermittedWithCard becomes "C" plus its last 14
        // characters in upper case. A uid shorter than 14 characters throws
        // StringIndexOutOfBoundsException.
        if (userUid.length() == 15){
            this.userUid = userUid;
        } else {
            this.userUid = (getTokenType() == TokenType.Mobile ? "M" : "C") + userUid.toUpperCase().substring(userUid.length() - 14);
        }
    }

    /**
     * Returns the last 14 characters in upper case, which drops the prefix letter of a
     * 15-character uid.
     */
    public String rawUid() {
        return userUid.toUpperCase().substring(userUid.length()-14);
    }

    /**
     * NewMobilePaired and every mobile and remote code count as mobile; every other code,
     * UnknownEvent included, counts as card. A null eventCode makes the switch throw
     * NullPointerException.
     */
    public TokenType getTokenType(){
        switch (eventCode) {
            case NewMobilePaired:
            case PermittedWithMobile:
            case ContinuousPermittedWithMobile:
            case EndContinuousPermittedWithMobile:
            case AccessDeniedForMobile:
            case PermittedRemote:
            case ContinuousPermittedRemote:
            case EndContinuousPermittedRemote:
            case AccessDeniedRemote:
                return TokenType.Mobile;
            default:
                return TokenType.Card;
        }
    }

    public int toEventColorResourceId(String userName) {
        // A missing or empty user name takes precedence over the event code, so every event of an
        // unnamed user gets the same colour.
        if (userName == null || userName.isEmpty()){
            return R.color.eventUnknownUserColor;
        } else {
            switch (eventCode) {
                case PermittedWithCard:
                case PermittedWithMobile:
                case PermittedRemote:
                    return R.color.eventPermittedColor;
                case ContinuousPermittedWithCard:
                case ContinuousPermittedWithMobile:
                case ContinuousPermittedRemote:
                case EndContinuousPermittedWithCard:
                case EndContinuousPermittedWithMobile:
                case EndContinuousPermittedRemote:
                    return R.color.eventContinuousPermittedColor;
                case AccessDeniedForCard:
                case AccessDeniedForMobile:
                case AccessDeniedRemote:
                    return R.color.eventAccessDeniedColor;
                // Passage card, programming, shadow card, pairing and unknown events all land
                // here.
                default:
                    return R.color.eventMastercardColor;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        // The stored uid is compared exactly, so the same uid stored with a different case or
        // without its prefix makes two events unequal.
        return Objects.equals(time, event.time) &&
                (batteryState == event.batteryState) &&
                (eventCode == event.eventCode) &&
                Objects.equals(userUid, event.userUid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventCode, time, batteryState, userUid);
    }
}
