/*
 * Drives a device connection through an SDCSGatt object. Most transition actions call one method
 * on it, such as connect, authenticate, authorize or a command like downloadUsers. The path runs
 * Disconnected, Connecting, Authenticating and Authorizing, then one of three outcome states:
 * AuthorizedAsUser, AuthorizedAsAdmin or Unauthorized. In those states, command events loop back
 * to the same state. Leaving goes through Disconnecting, and from the admin state first through
 * Exiting to end prog mode. Every state except Disconnected belongs to a region whose single
 * evDisconnected transition returns to Disconnected.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.statemachines;

import android.util.Log;

import de.lorvenex.easyapp.ble.sdcs.SDCSGatt;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMRegion;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMState;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateMachine;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransition;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransitionAction;

public class SDCSGattStateMachine extends SMStateMachine {

    /**
     * The action closures use the final constructor parameter gatt, which is the same object
     * stored in this field.
     */
    private SDCSGatt gatt;

    public SDCSGattStateMachine(final SDCSGatt gatt) {

        this.gatt = gatt;

        // Every state tagged with this region shares the one evDisconnected transition added at
        // the end. A link loss from any of them therefore returns to Disconnected without a
        // per-state rule. Disconnected is not in the region, so evDisconnected has no transition
        // from it.
        SMRegion connectionRegion = new SMRegion(this, "ConnectionRegion");

        // Disconnected is the only state created without connectionRegion, and its only transition
        // is on evConnect.
        SMState stateDisconnected = new SMState(this, "Disconnected");
        SMState stateConnecting = new SMState(this, "Connecting", connectionRegion);
        SMState stateAuthenticating = new SMState(this, "Authenticating", connectionRegion);
        SMState stateAuthorizing = new SMState(this, "Authorizing", connectionRegion);
        SMState stateUser = new SMState(this, "AuthorizedAsUser", connectionRegion);
        SMState stateProgAdmin = new SMState(this, "AuthorizedAsAdmin", connectionRegion);
        // The state named Exiting is held in stateProgAdminDisconnecting. It has transitions only
        // for evProgModeFinished and evFailureDetail, both leading to Disconnecting.
        SMState stateProgAdminDisconnecting = new SMState(this, "Exiting", connectionRegion);
        SMState stateUnauthorized = new SMState(this, "Unauthorized", connectionRegion);
        SMState stateDisconnecting = new SMState(this, "Disconnecting", connectionRegion);

        // from Initial
        SMStateTransition transFromInitialToDisconnected = new SMStateTransition(initialState, stateDisconnected);
        initialState.addTransition(transFromInitialToDisconnected);

        // from Disconnected
        SMStateTransition transFromDisconnectedToConnecting = new SMStateTransition(stateDisconnected, stateConnecting);
        // evConnect is the send event of every Idle start transition in
        // LorvenexCommandsStateMachine. Here it calls gatt.connect() while moving to Connecting.
        transFromDisconnectedToConnecting.setTriggerEventCode(SMEventCode.evConnect);
        transFromDisconnectedToConnecting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.connect();
            }
        });
        stateDisconnected.addTransition(transFromDisconnectedToConnecting);

        // from Connecting
        SMStateTransition transFromConnectingToAuthenticating = new SMStateTransition(stateConnecting, stateAuthenticating);
        // Each handshake step starts in the action of the transition that reports the previous
        // step: evConnected calls authenticate(), and evAuthenticated calls authorize(). The
        // target state then waits for the next result event.
        transFromConnectingToAuthenticating.setTriggerEventCode(SMEventCode.evConnected);
        transFromConnectingToAuthenticating.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.authenticate();
            }
        });

        SMStateTransition transFromConnectingToDisconnected = new SMStateTransition(stateConnecting, stateDisconnected);
        // A connection error while connecting goes straight to Disconnected and skips
        // Disconnecting, though gatt.disconnect() is still called.
        transFromConnectingToDisconnected.setTriggerEventCode(SMEventCode.evConnectionError);
        transFromConnectingToDisconnected.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.disconnect();
            }
        });

        stateConnecting.addTransition(transFromConnectingToAuthenticating);
        stateConnecting.addTransition(transFromConnectingToDisconnected);

        // from Authenticating
        SMStateTransition transFromAuthenticatingToAuthorizing = new SMStateTransition(stateAuthenticating, stateAuthorizing);
        transFromAuthenticatingToAuthorizing.setTriggerEventCode(SMEventCode.evAuthenticated);
        transFromAuthenticatingToAuthorizing.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.authorize();
            }
        });
        SMStateTransition transFromAuthenticatingToDisconnecting = new SMStateTransition(stateAuthenticating, stateDisconnecting);
        // Unlike in Connecting, an error once the handshake has started goes through
        // Disconnecting.
        transFromAuthenticatingToDisconnecting.setTriggerEventCode(SMEventCode.evConnectionError);
        transFromAuthenticatingToDisconnecting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.disconnect();
            }
        });

        stateAuthenticating.addTransition(transFromAuthenticatingToAuthorizing);
        stateAuthenticating.addTransition(transFromAuthenticatingToDisconnecting);

        // from Authorizing
        SMStateTransition transFromAuthorizingToStateProgAdmin = new SMStateTransition(stateAuthorizing, stateProgAdmin);
        // The three authorization outcomes map to three separate states, while evFailureDetail
        // calls gatt.disconnect() and moves to Disconnecting.
        transFromAuthorizingToStateProgAdmin.setTriggerEventCode(SMEventCode.evAuthorizedAsAdmin);
        SMStateTransition transFromAuthorizingToStateUser = new SMStateTransition(stateAuthorizing, stateUser);
        transFromAuthorizingToStateUser.setTriggerEventCode(SMEventCode.evAuthorizedAsUser);
        SMStateTransition transFromAuthorizingToStateUnauthorized = new SMStateTransition(stateAuthorizing, stateUnauthorized);
        transFromAuthorizingToStateUnauthorized.setTriggerEventCode(SMEventCode.evNotAuthorized);
        // This action only logs and does not close the link, and Unauthorized still handles
        // evOpenDoor.
        transFromAuthorizingToStateUnauthorized.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                Log.d("SDCSGattStateMachine", "Transit to Unauthorized");
            }
        });
        SMStateTransition transFromAuthorizingToDisconnecting = new SMStateTransition(stateAuthorizing, stateDisconnecting);
        transFromAuthorizingToDisconnecting.setTriggerEventCode(SMEventCode.evFailureDetail);
        transFromAuthorizingToDisconnecting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.disconnect();
            }
        });

        stateAuthorizing.addTransition(transFromAuthorizingToDisconnecting);
        stateAuthorizing.addTransition(transFromAuthorizingToStateProgAdmin);
        stateAuthorizing.addTransition(transFromAuthorizingToStateUser);
        stateAuthorizing.addTransition(transFromAuthorizingToStateUnauthorized);

        // from stateUnauthorized
        SMStateTransition transToStateUnauthorizedOpenDoor = new SMStateTransition(stateUnauthorized, stateUnauthorized);
        // Source and target are the same state, so after openDoor() the machine remains in
        // Unauthorized. evOpenDoor is handled in Unauthorized and AuthorizedAsUser, but not in
        // AuthorizedAsAdmin.
        transToStateUnauthorizedOpenDoor.setTriggerEventCode(SMEventCode.evOpenDoor);
        transToStateUnauthorizedOpenDoor.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.openDoor();
            }
        });
        stateUnauthorized.addTransition(transToStateUnauthorizedOpenDoor);
        SMStateTransition transToStateUnauthorizedDisconnecting = new SMStateTransition(stateUnauthorized, stateDisconnecting);
        // evFailureDetail and evDisconnect both call gatt.disconnect() and lead to Disconnecting.
        // The first is a failure report; the second is a request such as the one
        // LorvenexCommandsStateMachine sends.
        transToStateUnauthorizedDisconnecting.setTriggerEventCode(SMEventCode.evFailureDetail);
        transToStateUnauthorizedDisconnecting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.disconnect();
            }
        });
        stateUnauthorized.addTransition(transToStateUnauthorizedDisconnecting);
        SMStateTransition transFromStateUnauthorizedConnectedDisconnect = new SMStateTransition(stateUnauthorized, stateDisconnecting);
        transFromStateUnauthorizedConnectedDisconnect.setTriggerEventCode(SMEventCode.evDisconnect);
        transFromStateUnauthorizedConnectedDisconnect.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.disconnect();
            }
        });
        stateUnauthorized.addTransition(transFromStateUnauthorizedConnectedDisconnect);


        // from stateUser
        SMStateTransition transFromStateUserConnectedDisconnect = new SMStateTransition(stateUser, stateDisconnecting);
        // A user session ends with a plain disconnect, with no prog-mode exit step as in the admin
        // state.
        transFromStateUserConnectedDisconnect.setTriggerEventCode(SMEventCode.evDisconnect);
        transFromStateUserConnectedDisconnect.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.disconnect();
            }
        });
        stateUser.addTransition(transFromStateUserConnectedDisconnect);
        SMStateTransition transToStateUserOpenDoor = new SMStateTransition(stateUser, stateUser);
        transToStateUserOpenDoor.setTriggerEventCode(SMEventCode.evOpenDoor);
        transToStateUserOpenDoor.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.openDoor();
            }
        });
        stateUser.addTransition(transToStateUserOpenDoor);
        SMStateTransition transToStateUserDownloadUsers = new SMStateTransition(stateUser, stateUser);
        transToStateUserDownloadUsers.setTriggerEventCode(SMEventCode.evDownloadUsers);
        // A user asking for users or parameters gets no gatt call. The transition stays in
        // AuthorizedAsUser and sends evProgModeRequired with the flag set to true. Other command
        // events have no transition in this state.
        transToStateUserDownloadUsers.setSendEventCode(SMEventCode.evProgModeRequired, true);
        stateUser.addTransition(transToStateUserDownloadUsers);
        SMStateTransition transToStateUserDownloadParameter = new SMStateTransition(stateUser, stateUser);
        transToStateUserDownloadParameter.setTriggerEventCode(SMEventCode.evDownloadParameter);
        transToStateUserDownloadParameter.setSendEventCode(SMEventCode.evProgModeRequired, true);
        stateUser.addTransition(transToStateUserDownloadParameter);


        // from stateProgAdmin
        SMStateTransition transFromAdminStateToExiting = new SMStateTransition(stateProgAdmin, stateProgAdminDisconnecting);
        // The admin disconnect has two stages: exitProgMode() is called first, and the link is
        // closed only once Exiting sees evProgModeFinished or evFailureDetail.
        transFromAdminStateToExiting.setTriggerEventCode(SMEventCode.evDisconnect);
        transFromAdminStateToExiting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.exitProgMode();
            }
        });
        stateProgAdmin.addTransition(transFromAdminStateToExiting);
        SMStateTransition transToStateProgAdminSetDateTime = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        // evSetDateTime is the event LorvenexCommandsStateMachine sends on admin authorization. It
        // and each command event below loop on AuthorizedAsAdmin, each calling its one gatt
        // method, so several can run within one admin session.
        transToStateProgAdminSetDateTime.setTriggerEventCode(SMEventCode.evSetDateTime);
        transToStateProgAdminSetDateTime.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.setDateTime();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminSetDateTime);
        SMStateTransition transToStateProgAdminDownloadParameter = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminDownloadParameter.setTriggerEventCode(SMEventCode.evDownloadParameter);
        transToStateProgAdminDownloadParameter.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.downloadParameter();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminDownloadParameter);
        SMStateTransition transToStateProgAdminUploadParameter = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminUploadParameter.setTriggerEventCode(SMEventCode.evUploadParameter);
        transToStateProgAdminUploadParameter.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.uploadParameter();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminUploadParameter);
        SMStateTransition transToStateProgAdminDownloadUsers = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminDownloadUsers.setTriggerEventCode(SMEventCode.evDownloadUsers);
        transToStateProgAdminDownloadUsers.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.downloadUsers();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminDownloadUsers);
        SMStateTransition transToStateProgAdminUploadUsers = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminUploadUsers.setTriggerEventCode(SMEventCode.evUploadUsers);
        transToStateProgAdminUploadUsers.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.uploadUsers();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminUploadUsers);
        SMStateTransition transToStateProgAdminDownloadEvents = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminDownloadEvents.setTriggerEventCode(SMEventCode.evDownloadEvents);
        transToStateProgAdminDownloadEvents.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.downloadEvents();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminDownloadEvents);

        SMStateTransition transToStateProgAdminDeleteAdminPhone = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        // The delete-admin-phone, factory-reset and crypto-key commands have transitions only in
        // AuthorizedAsAdmin.
        transToStateProgAdminDeleteAdminPhone.setTriggerEventCode(SMEventCode.evDeleteAdminPhone);
        transToStateProgAdminDeleteAdminPhone.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.deleteAdminPhone();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminDeleteAdminPhone);

        SMStateTransition transToStateProgAdminFactoryReset = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminFactoryReset.setTriggerEventCode(SMEventCode.evFactoryReset);
        transToStateProgAdminFactoryReset.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.factoryReset();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminFactoryReset);

        SMStateTransition transToStateProgAdminSetCryptoKey = new SMStateTransition(stateProgAdmin, stateProgAdmin);
        transToStateProgAdminSetCryptoKey.setTriggerEventCode(SMEventCode.evSetCryptoKey);
        transToStateProgAdminSetCryptoKey.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                gatt.setCryptoKey();
            }
        });
        stateProgAdmin.addTransition(transToStateProgAdminSetCryptoKey);

        // from stateProgAdminDisconnecting
        SMStateTransition transToStateDisconnecting = new SMStateTransition(stateProgAdminDisconnecting, stateDisconnecting);
        // Both exits from Exiting call gatt.disconnect(), whether prog mode finished normally or
        // failed.
        transToStateDisconnecting.setTriggerEventCode(SMEventCode.evProgModeFinished);
        transToStateDisconnecting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.disconnect();
            }
        });
        stateProgAdminDisconnecting.addTransition(transToStateDisconnecting);
        SMStateTransition transFromStateProgAdminDisconnectingFailureToDisconnecting = new SMStateTransition(stateProgAdminDisconnecting, stateDisconnecting);
        transFromStateProgAdminDisconnectingFailureToDisconnecting.setTriggerEventCode(SMEventCode.evFailureDetail);
        transFromStateProgAdminDisconnectingFailureToDisconnecting.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                    gatt.disconnect();
            }
        });
        stateProgAdminDisconnecting.addTransition(transFromStateProgAdminDisconnectingFailureToDisconnecting);


        // from stateDisconnecting
        SMStateTransition transToStateDisconnected = new SMStateTransition(stateDisconnecting, stateDisconnected);
        // No trigger event is set on this transition. Every other transition in the constructor
        // has one, except the transition from initialState.
        stateDisconnecting.addTransition(transToStateDisconnected);

        // from region (implicit)
        SMStateTransition transFromStateConnectionRegionToStateDisconnected = new SMStateTransition(connectionRegion, stateDisconnected);
        // Disconnecting is in the region, so evDisconnected there also leads to Disconnected. The
        // region transition has no action, so gatt is not called on a link loss.
        transFromStateConnectionRegionToStateDisconnected.setTriggerEventCode(SMEventCode.evDisconnected);
        connectionRegion.addTransition(transFromStateConnectionRegionToStateDisconnected);

        // Called last, after the region transition is added, so every state and transition is in
        // place when the machine starts.
        start();
    }
}
