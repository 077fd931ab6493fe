/*
 * Builds and starts a fixed state machine for opening a door over a connection. A start event
 * moves from Idle to Authorizing and sends a connect event. The authorization result then routes
 * either to Opening or, for an admin, to Deciding, which may chain a parameter download, a user
 * download and a date-time update. Each transition pairs a trigger event code with an optional
 * event code to send and an optional action. Every path returns to Idle, most of them sending
 * evDisconnect. Each state except Idle is created inside one region, and that region carries a
 * single evDisconnected transition.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.statemachines;

import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventManager;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMRegion;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMState;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateMachine;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransition;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransitionAction;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.SMConnectionErrorCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events.SMConnectionErrorEvent;

public class LorvenexOpenDoorStateMachine extends SMStateMachine {
    public LorvenexOpenDoorStateMachine() {
        super();

        // Idle is the only state created outside this region; the region itself carries the
        // evDisconnected transition added near the end.
        SMRegion connectionRegion = new SMRegion(this, "Connectionregion");
        SMState idleState = new SMState(this, "Idle");
        SMState authorizing = new SMState(this, "Authorizing", connectionRegion);
        SMState opening = new SMState(this, "opening", connectionRegion);
        SMState deciding = new SMState(this, "Deciding", connectionRegion);
        SMState downloadingUser = new SMState(this, "DownloadingUser", connectionRegion);
        SMState downloadingParameter = new SMState(this, "DownloadingParameter", connectionRegion);
        SMState setDateTime = new SMState(this, "SetDateTime", connectionRegion);

        // This transition has no trigger code set and leads from the initial state inherited from
        // the base class to Idle.
        this.initialState.addTransition(
                new SMStateTransition(this.initialState, idleState));

        // Starting the flow sends evConnect, and the machine then waits in Authorizing for one of
        // the four outcome events below.
        SMStateTransition tStartOpenDoor = new SMStateTransition(idleState, authorizing);
        tStartOpenDoor.setTriggerEventCode(SMEventCode.evStartOpenDoor);
        tStartOpenDoor.setSendEventCode(SMEventCode.evConnect);
        idleState.addTransition(tStartOpenDoor);

        // evNotAuthorized and evAuthorizedAsUser both lead to Opening and both send evOpenDoor;
        // only an admin result leads elsewhere.
        SMStateTransition tNotAuthorized = new SMStateTransition(authorizing, opening);
        tNotAuthorized.setTriggerEventCode(SMEventCode.evNotAuthorized);
        tNotAuthorized.setSendEventCode(SMEventCode.evOpenDoor);
        authorizing.addTransition(tNotAuthorized);

        SMStateTransition tAuthorizedAsUser = new SMStateTransition(authorizing, opening);
        tAuthorizedAsUser.setTriggerEventCode(SMEventCode.evAuthorizedAsUser);
        tAuthorizedAsUser.setSendEventCode(SMEventCode.evOpenDoor);
        authorizing.addTransition(tAuthorizedAsUser);

        // An admin result goes to Deciding instead of Opening, and the next event there chooses
        // between disconnecting and starting the downloads.
        SMStateTransition tAuthorizedAsAdmin = new SMStateTransition(authorizing, deciding);
        tAuthorizedAsAdmin.setTriggerEventCode(SMEventCode.evAuthorizedAsAdmin);
        tAuthorizedAsAdmin.setSendEventCode(SMEventCode.evShowDownloadDecisionAlert, true);
        authorizing.addTransition(tAuthorizedAsAdmin);

        // A connection error during authorization returns to Idle without sending evDisconnect,
        // unlike the failure transitions of the later states.
        SMStateTransition tAuthorizationFailed = new SMStateTransition(authorizing, idleState);
        tAuthorizationFailed.setTriggerEventCode(SMEventCode.evConnectionError);
        authorizing.addTransition(tAuthorizationFailed);

        // Opening is left either on a failure detail or on the open result; both return to Idle
        // and send evDisconnect.
        SMStateTransition tOpeningFailed = new SMStateTransition(opening, idleState);
        tOpeningFailed.setTriggerEventCode(SMEventCode.evFailureDetail);
        tOpeningFailed.setSendEventCode(SMEventCode.evDisconnect);
        opening.addTransition(tOpeningFailed);

        SMStateTransition tOpened = new SMStateTransition(opening, idleState);
        tOpened.setTriggerEventCode(SMEventCode.evOpenDoorResult);
        tOpened.setSendEventCode(SMEventCode.evDisconnect);
        opening.addTransition(tOpened);

        // evNoDataDownload ends the admin session with a disconnect, while evDownloadParameter
        // starts the download chain without sending any event itself.
        SMStateTransition tNoDataDownload = new SMStateTransition(deciding, idleState);
        tNoDataDownload.setTriggerEventCode(SMEventCode.evNoDataDownload);
        tNoDataDownload.setSendEventCode(SMEventCode.evDisconnect);
        deciding.addTransition(tNoDataDownload);

        SMStateTransition tDownloadData = new SMStateTransition(deciding, downloadingParameter);
        tDownloadData.setTriggerEventCode(SMEventCode.evDownloadParameter);
        deciding.addTransition(tDownloadData);

        // Unlike the user-download and date-time failures, this failure also runs an action that
        // posts a connection error event with code ProgModeRequired through the global event
        // manager.
        SMStateTransition tParameterDownloadFailed = new SMStateTransition(downloadingParameter, idleState);
        tParameterDownloadFailed.setTriggerEventCode(SMEventCode.evFailureDetail);
        tParameterDownloadFailed.setSendEventCode(SMEventCode.evDisconnect);
        tParameterDownloadFailed.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                SMEventManager.getGlobalInstance().sendEvent(new SMConnectionErrorEvent(SMConnectionErrorCode.ProgModeRequired));
            }
        });
        downloadingParameter.addTransition(tParameterDownloadFailed);

        // Each successful step sends the event that starts the next step: parameters ready sends
        // evDownloadUsers, users ready sends evSetDateTime, and the date-time result sends
        // evDisconnect.
        SMStateTransition tParameterDownloadReady = new SMStateTransition(downloadingParameter, downloadingUser);
        tParameterDownloadReady.setTriggerEventCode(SMEventCode.evParameterDownloadReady);
        tParameterDownloadReady.setSendEventCode(SMEventCode.evDownloadUsers);
        downloadingParameter.addTransition(tParameterDownloadReady);

        SMStateTransition tUserDownloadFailed = new SMStateTransition(downloadingUser, idleState);
        tUserDownloadFailed.setTriggerEventCode(SMEventCode.evFailureDetail);
        tUserDownloadFailed.setSendEventCode(SMEventCode.evDisconnect);
        downloadingUser.addTransition(tUserDownloadFailed);

        SMStateTransition tUserDownloadReady = new SMStateTransition(downloadingUser, setDateTime);
        tUserDownloadReady.setTriggerEventCode(SMEventCode.evUsersDownloadReady);
        tUserDownloadReady.setSendEventCode(SMEventCode.evSetDateTime);
        downloadingUser.addTransition(tUserDownloadReady);

        SMStateTransition tDateTimeFailed = new SMStateTransition(setDateTime, idleState);
        tDateTimeFailed.setTriggerEventCode(SMEventCode.evFailureDetail);
        tDateTimeFailed.setSendEventCode(SMEventCode.evDisconnect);
        setDateTime.addTransition(tDateTimeFailed);

        SMStateTransition tDateTimeReady = new SMStateTransition(setDateTime, idleState);
        tDateTimeReady.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        tDateTimeReady.setSendEventCode(SMEventCode.evDisconnect);
        setDateTime.addTransition(tDateTimeReady);

        // This transition is registered on the region instead of on a state; it sends no event
        // code of its own, and its action posts evConnectionInterrupted through the global event
        // manager.
        SMStateTransition tDisconnected = new SMStateTransition(connectionRegion, idleState);
        tDisconnected.setTriggerEventCode(SMEventCode.evDisconnected);
        tDisconnected.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evConnectionInterrupted));
            }
        });
        connectionRegion.addTransition(tDisconnected);

        // The machine is started only after every state and transition has been added.
        this.start();
    }
}
