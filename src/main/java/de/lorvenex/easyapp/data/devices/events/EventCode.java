/*
 * Lists the event codes a device reports and binds each one to its numeric wire value. The codes
 * serve three uses: lookup by value when decoding, selection in a spinner through the Enumeration
 * interface, and a localised label through toString. Spinner positions follow declaration order
 * (ordinal), while wire values come from the constructor argument, so the two numbering schemes
 * differ.
 */
package de.lorvenex.easyapp.data.devices.events;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

import java.util.HashMap;
import java.util.Map;

public enum EventCode implements Enumeration {
    /**
     * For values 0x00 to 0x23, the high nibble gives the source (0 card, 1 mobile, 2 remote). The
     * low nibble gives the outcome (0 permitted, 1 continuous start, 2 continuous end, 3 denied).
     * For example, 0x12 is EndContinuousPermittedWithMobile.
     */
    PermittedWithCard(0x00),
    ContinuousPermittedWithCard(0x01),
    EndContinuousPermittedWithCard(0x02),
    AccessDeniedForCard(0x03),
    PermittedWithMobile(0x10),
    ContinuousPermittedWithMobile(0x11),
    EndContinuousPermittedWithMobile(0x12),
    AccessDeniedForMobile(0x13),
    PermittedRemote(0x20),
    ContinuousPermittedRemote(0x21),
    EndContinuousPermittedRemote(0x22),
    AccessDeniedRemote(0x23),
    PassageCardActivated(0x30),
    PassageCardDeactivated(0x31),
    ProgrammingCardSetup(0x50),
    ProgrammingModeEntered(0x51),
    ProgramingNewUserCard(0x52),
    ProgrammingNewPassageCard(0x53),
    ProgrammingDeletedSingleUserCard(0x54),
    ProgrammingDeletedAllUserCards(0x55),
    ShadowCardDeletedUserCard(0x56),
    ShadowCardDeleteUserCardDenied(0x57),
    NewMobilePaired(0x60),
    UnknownEvent(0xff);

    /**
     * This array is built once because values() returns a new array on every call.
     */
    final static EventCode[] ALL_EVENTS = EventCode.values();

    private final int value;

    /**
     * The static block below fills this map from every constant, keyed by wire value. If two
     * constants shared a value, the later one would replace the earlier.
     */
    private static Map<Integer, EventCode> map = new HashMap<>();
    static {
        for (EventCode eventCode : EventCode.values()) {
            map.put(eventCode.value, eventCode);
        }
    }

    /**
     * Returns null for any number not declared here, including gaps such as 0x04. Only exactly
     * 0xff yields UnknownEvent.
     */
    public static EventCode fromValue(int value) {
        return map.get(value);
    }

    EventCode(int value) {
        this.value = value;
    }

    @Override
    public EventCode convertFromSpinnerPosition(int position) {
        return ALL_EVENTS[position];
    }

    @Override
    public int spinnerPositionForValue() {
        // This is the inverse of convertFromSpinnerPosition, so inserting or reordering constants
        // shifts every later position.
        return ordinal();
    }

    @Override
    public int value() {
        return value;
    }

    @Override
    public String toString() {
        // Each call resolves the label from app resources through AppHolder's context, so that
        // context must be available. The card, mobile and remote variants of an outcome mostly
        // share one string.
        switch (this){
            case PermittedWithCard:     return AppHolder.getContext().getString(R.string.event_code_door_opened);
            case PermittedWithMobile:   return AppHolder.getContext().getString(R.string.event_code_door_opened);
            case PermittedRemote:       return AppHolder.getContext().getString(R.string.event_code_door_opened);
            case AccessDeniedForCard:   return AppHolder.getContext().getString(R.string.event_code_access_denied);
            case AccessDeniedForMobile: return AppHolder.getContext().getString(R.string.event_code_access_denied);
            case AccessDeniedRemote:    return AppHolder.getContext().getString(R.string.event_code_access_denied);
            case ContinuousPermittedWithCard: return AppHolder.getContext().getString(R.string.event_code_continuous_release_avtivated);
            case ContinuousPermittedWithMobile: return AppHolder.getContext().getString(R.string.event_code_continuous_release_avtivated);
            case ContinuousPermittedRemote:     return AppHolder.getContext().getString(R.string.event_code_continuous_release_avtivated);
            case EndContinuousPermittedWithCard: return AppHolder.getContext().getString(R.string.event_code_continuous_release_deavtivated);
            case EndContinuousPermittedWithMobile: return AppHolder.getContext().getString(R.string.event_code_continuous_release_deavtivated);
            case EndContinuousPermittedRemote:  return AppHolder.getContext().getString(R.string.event_code_door_locked);
            case PassageCardActivated:  return AppHolder.getContext().getString(R.string.event_code_continuous_permission_granted);
            case PassageCardDeactivated: return AppHolder.getContext().getString(R.string.event_code_continuous_permission_revoked);
            case ProgrammingCardSetup: return AppHolder.getContext().getString(R.string.event_code_programming_card_programmed);
            case ProgrammingModeEntered: return AppHolder.getContext().getString(R.string.event_code_programming_mode_entered);
            case ProgramingNewUserCard: return AppHolder.getContext().getString(R.string.event_code_user_permission_granted);
            case ProgrammingNewPassageCard: return AppHolder.getContext().getString(R.string.event_code_passage_card_programmed);
            case ProgrammingDeletedSingleUserCard: return AppHolder.getContext().getString(R.string.event_code_user_permission_revoked);
            case ProgrammingDeletedAllUserCards: return AppHolder.getContext().getString(R.string.event_code_all_user_permissions_revoked);
            case ShadowCardDeletedUserCard: return AppHolder.getContext().getString(R.string.event_code_user_permission_revoked_shadow_card);
            case ShadowCardDeleteUserCardDenied: return AppHolder.getContext().getString(R.string.event_code_shadow_card_not_authorized);
            case NewMobilePaired: return AppHolder.getContext().getString(R.string.event_code_mobile_permission_granted);
            // Only UnknownEvent reaches this branch, because every other constant has its own case
            // above.
            default:   return AppHolder.getContext().getString(R.string.event_code_unknown);
        }
    }

    @Override
    public int count() {
        // This returns 24, the number of constants, which matches the valid spinner positions 0 to
        // 23.
        return values().length;
    }

    @Override
    public String hint() {
        return "";
    }
}
