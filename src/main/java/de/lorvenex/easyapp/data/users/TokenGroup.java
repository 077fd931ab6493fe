/*
 * Sorts device event codes by the token group that produced them: remote permission events map to
 * Remote, and programming and shadow-card events map to SystemCard.
 */
package de.lorvenex.easyapp.data.users;

import de.lorvenex.easyapp.data.devices.events.EventCode;

public enum TokenGroup {User, SystemCard, Remote;

    public static TokenGroup tokenGroupFromEventCode(EventCode eventCode) {
        switch (eventCode) {
            case PermittedRemote:
            case ContinuousPermittedRemote:
            case EndContinuousPermittedRemote:
                return Remote;
            case ProgrammingCardSetup:
            case ProgrammingNewPassageCard:
            case ProgrammingModeEntered:
            case ProgrammingDeletedAllUserCards:
            case ShadowCardDeleteUserCardDenied:
                return SystemCard;
            // Every other event code is treated as coming from a User token.
            default:
                return User;
        }
    }
}
