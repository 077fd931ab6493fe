/*
 * Runs one administrative command against a device as a chain of states: Idle, Authorizing,
 * SetDateTime, Processing, then back to Idle. A start event in Idle stores the requested command
 * in mode, sets evConnect as its send event and moves to Authorizing. Admin authorization leads to
 * SetDateTime with evSetDateTime as the send event, and the date-time result uses guards on mode
 * to choose the command's send event. The command's ready or result event, a failure, a disconnect
 * or a non-admin authorization all lead back to Idle, whose entry handler clears mode. The send
 * events are the same codes SDCSGattStateMachine triggers on, such as evConnect and
 * evDownloadUsers.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.statemachines;

import android.util.Log;

import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMState;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateEntryHandler;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateMachine;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransition;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransitionAction;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMStateTransitionGuard;

/**
 * All states and transitions are built in the constructor. The only state this class adds beyond
 * what SMStateMachine keeps is the mode field.
 */
public class LorvenexCommandsStateMachine extends SMStateMachine {

    /**
     * Carries the requested command from the Idle start transition, through Authorizing and
     * SetDateTime, to the guards that choose the Processing event. Undefined means no command is
     * pending. Each run sets mode again in Idle, and entering Idle resets it, so a value from a
     * finished run cannot match a guard in the next one.
     */
    private Mode mode = Mode.Undefined;
    /**
     * Has one value per Idle start event, plus Undefined. Each value other than Undefined is
     * compared by exactly one SetDateTime guard. Adding a command therefore means adding a value,
     * an Idle transition that stores it and a guarded SetDateTime transition that reads it.
     */
    private enum Mode {
        Undefined,
        DownloadParameters,
        UploadParameters,
        DownloadUsers,
        UploadUsers,
        DownloadEvents,
        SetEncryptionKey,
        DeleteAdminPhone,
        FactoryReset
    }

    public LorvenexCommandsStateMachine() {

        SMState stateIdle = new SMState(this, "Idle");
        // This entry handler runs on every path back to Idle: the first entry from initialState,
        // completion, failure, disconnect and non-admin authorization.
        stateIdle.setStateEntryHandler(new SMStateEntryHandler() {
            @Override
            public void onEntry() {
                mode = Mode.Undefined;
            }
        });
        // Authorizing waits for the outcome of authorization, SetDateTime waits for the date-time
        // result, and Processing waits for the command's own result or ready event.
        SMState stateAuthorizing = new SMState(this, "Authorizing");
        SMState stateProcessing = new SMState(this, "Processing");
        SMState stateSetDateTime = new SMState(this, "SetDateTime");

        // from Initial
        initialState.addTransition(new SMStateTransition(initialState, stateIdle));

        // from Idle
        SMStateTransition transFromIdleToParameterDownload = new SMStateTransition(stateIdle, stateAuthorizing);
        // Each of the eight Idle transitions follows the same pattern: a start event as trigger,
        // evConnect as send event, Authorizing as target, and an action that stores the matching
        // mode. They differ only in trigger and stored value, so the chosen command is not
        // consulted again until the SetDateTime guards read mode.
        transFromIdleToParameterDownload.setTriggerEventCode(SMEventCode.evStartParameterDownload);
        transFromIdleToParameterDownload.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToParameterDownload.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                // Worked path: evStartParameterDownload in Idle stores DownloadParameters. After
                // evAuthorizedAsAdmin and then evSetDateTimeResult, only the DownloadParameters
                // guard passes, so Processing is entered with evDownloadParameter as the send
                // event.
                mode = Mode.DownloadParameters;
            }
        });
        stateIdle.addTransition(transFromIdleToParameterDownload);
        SMStateTransition transFromIdleToParameterUpload = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToParameterUpload.setTriggerEventCode(SMEventCode.evStartParameterUpload);
        transFromIdleToParameterUpload.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToParameterUpload.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                mode = Mode.UploadParameters;
            }
        });
        stateIdle.addTransition(transFromIdleToParameterUpload);
        SMStateTransition transFromIdleToUsersDownload = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToUsersDownload.setTriggerEventCode(SMEventCode.evStartUsersDownload);
        transFromIdleToUsersDownload.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToUsersDownload.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                mode = Mode.DownloadUsers;
            }
        });
        stateIdle.addTransition(transFromIdleToUsersDownload);
        SMStateTransition transFromIdleToUsersUpload = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToUsersUpload.setTriggerEventCode(SMEventCode.evStartUsersUpload);
        transFromIdleToUsersUpload.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToUsersUpload.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                mode = Mode.UploadUsers;
            }
        });
        stateIdle.addTransition(transFromIdleToUsersUpload);
        SMStateTransition transFromIdleToEventsDownload = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToEventsDownload.setTriggerEventCode(SMEventCode.evStartEventsDownload);
        transFromIdleToEventsDownload.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToEventsDownload.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                mode = Mode.DownloadEvents;
            }
        });
        stateIdle.addTransition(transFromIdleToEventsDownload);
        SMStateTransition transFromIdleToDeleteAdminPhone = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToDeleteAdminPhone.setTriggerEventCode(SMEventCode.evStartDeleteAdminPhone);
        transFromIdleToDeleteAdminPhone.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToDeleteAdminPhone.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                mode = Mode.DeleteAdminPhone;
            }
        });
        stateIdle.addTransition(transFromIdleToDeleteAdminPhone);
        SMStateTransition transFromIdleToFactoryReset = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToFactoryReset.setTriggerEventCode(SMEventCode.evStartFactoryReset);
        transFromIdleToFactoryReset.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToFactoryReset.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                mode = Mode.FactoryReset;
            }
        });
        stateIdle.addTransition(transFromIdleToFactoryReset);
        SMStateTransition transFromIdleToSetCryptoKey = new SMStateTransition(stateIdle, stateAuthorizing);
        transFromIdleToSetCryptoKey.setTriggerEventCode(SMEventCode.evStartSetCryptoKey);
        transFromIdleToSetCryptoKey.setSendEventCode(SMEventCode.evConnect);
        transFromIdleToSetCryptoKey.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                // The stored value is named SetEncryptionKey while the trigger and command events
                // use SetCryptoKey. The last SetDateTime guard compares against this same value.
                mode = Mode.SetEncryptionKey;
            }
        });
        stateIdle.addTransition(transFromIdleToSetCryptoKey);

        // from Authorizing
        SMStateTransition transFromAuthorizingToIdleDisconnected = new SMStateTransition(stateAuthorizing, stateIdle);
        // A disconnect while authorizing returns to Idle with no send event. The two refusal cases
        // below both send evDisconnect.
        transFromAuthorizingToIdleDisconnected.setTriggerEventCode(SMEventCode.evDisconnected);
        stateAuthorizing.addTransition(transFromAuthorizingToIdleDisconnected);
        SMStateTransition transFromAuthorizingToIdleNotAuthorized = new SMStateTransition(stateAuthorizing, stateIdle);
        transFromAuthorizingToIdleNotAuthorized.setTriggerEventCode(SMEventCode.evNotAuthorized);
        transFromAuthorizingToIdleNotAuthorized.setSendEventCode(SMEventCode.evDisconnect);
        stateAuthorizing.addTransition(transFromAuthorizingToIdleNotAuthorized);
        SMStateTransition transFromAuthorizingToIdleAuthorizedAsUser = new SMStateTransition(stateAuthorizing, stateIdle);
        // Authorization as a plain user ends the run before any command and sends evDisconnect,
        // the same as a refusal. Only evAuthorizedAsAdmin continues.
        transFromAuthorizingToIdleAuthorizedAsUser.setTriggerEventCode(SMEventCode.evAuthorizedAsUser);
        transFromAuthorizingToIdleAuthorizedAsUser.setSendEventCode(SMEventCode.evDisconnect);
        stateAuthorizing.addTransition(transFromAuthorizingToIdleAuthorizedAsUser);
        SMStateTransition transFromAuthorizingAuthorizedAsAdmin = new SMStateTransition(stateAuthorizing, stateSetDateTime);
        // Admin authorization does not start the command yet. It first sends evSetDateTime and
        // waits in SetDateTime for its result.
        transFromAuthorizingAuthorizedAsAdmin.setTriggerEventCode(SMEventCode.evAuthorizedAsAdmin);
        transFromAuthorizingAuthorizedAsAdmin.setSendEventCode(SMEventCode.evSetDateTime);
        stateAuthorizing.addTransition(transFromAuthorizingAuthorizedAsAdmin);

        // from SetDateTime
        SMStateTransition transFromSetDateTimeToIdleDisconnected = new SMStateTransition(stateSetDateTime, stateIdle);
        // As in Authorizing, evDisconnected goes straight to Idle without a send event, while
        // evFailureDetail sends evDisconnect.
        transFromSetDateTimeToIdleDisconnected.setTriggerEventCode(SMEventCode.evDisconnected);
        stateSetDateTime.addTransition(transFromSetDateTimeToIdleDisconnected);
        SMStateTransition transFromSetDateTimeToIdleAuthorizedFailure = new SMStateTransition(stateSetDateTime, stateIdle);
        transFromSetDateTimeToIdleAuthorizedFailure.setTriggerEventCode(SMEventCode.evFailureDetail);
        transFromSetDateTimeToIdleAuthorizedFailure.setSendEventCode(SMEventCode.evDisconnect);
        stateSetDateTime.addTransition(transFromSetDateTimeToIdleAuthorizedFailure);
        SMStateTransition transFromSetDateTimeToDownloadParameters = new SMStateTransition(stateSetDateTime, stateProcessing);
        // The eight transitions below share the trigger evSetDateTimeResult and the target
        // Processing, and differ only in guard and send event. Each guard tests mode for a
        // different value, so at most one can pass for any event. When mode is Undefined, none of
        // them passes.
        transFromSetDateTimeToDownloadParameters.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToDownloadParameters.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                // Example: with mode DownloadParameters this guard is true and every other guard
                // here is false, so the send event is evDownloadParameter.
                return mode == Mode.DownloadParameters;
            }
        });
        transFromSetDateTimeToDownloadParameters.setSendEventCode(SMEventCode.evDownloadParameter);
        stateSetDateTime.addTransition(transFromSetDateTimeToDownloadParameters);
        SMStateTransition transFromSetDateTimeToUploadParameters = new SMStateTransition(stateSetDateTime, stateProcessing);
        // A new Mode value without its own guarded transition here would leave evSetDateTimeResult
        // with no passing guard for that mode.
        transFromSetDateTimeToUploadParameters.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToUploadParameters.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                return mode == Mode.UploadParameters;
            }
        });
        transFromSetDateTimeToUploadParameters.setSendEventCode(SMEventCode.evUploadParameter);
        stateSetDateTime.addTransition(transFromSetDateTimeToUploadParameters);
        SMStateTransition transFromSetDateTimeToDownloadUsers = new SMStateTransition(stateSetDateTime, stateProcessing);
        transFromSetDateTimeToDownloadUsers.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToDownloadUsers.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                return mode == Mode.DownloadUsers;
            }
        });
        transFromSetDateTimeToDownloadUsers.setSendEventCode(SMEventCode.evDownloadUsers);
        stateSetDateTime.addTransition(transFromSetDateTimeToDownloadUsers);
        SMStateTransition transFromSetDateTimeToUploadUsers = new SMStateTransition(stateSetDateTime, stateProcessing);
        transFromSetDateTimeToUploadUsers.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToUploadUsers.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                return mode == Mode.UploadUsers;
            }
        });
        transFromSetDateTimeToUploadUsers.setSendEventCode(SMEventCode.evUploadUsers);
        stateSetDateTime.addTransition(transFromSetDateTimeToUploadUsers);
        SMStateTransition transFromSetDateTimeToDownloadEvents = new SMStateTransition(stateSetDateTime, stateProcessing);
        transFromSetDateTimeToDownloadEvents.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToDownloadEvents.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                return mode == Mode.DownloadEvents;
            }
        });
        transFromSetDateTimeToDownloadEvents.setSendEventCode(SMEventCode.evDownloadEvents);
        stateSetDateTime.addTransition(transFromSetDateTimeToDownloadEvents);
        SMStateTransition transFromSetDateTimeToDeleteAdminPhone = new SMStateTransition(stateSetDateTime, stateProcessing);
        transFromSetDateTimeToDeleteAdminPhone.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToDeleteAdminPhone.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                return mode == Mode.DeleteAdminPhone;
            }
        });
        transFromSetDateTimeToDeleteAdminPhone.setSendEventCode(SMEventCode.evDeleteAdminPhone);
        stateSetDateTime.addTransition(transFromSetDateTimeToDeleteAdminPhone);
        SMStateTransition transFromSetDateTimeToFactoryReset = new SMStateTransition(stateSetDateTime, stateProcessing);
        transFromSetDateTimeToFactoryReset.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToFactoryReset.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                return mode == Mode.FactoryReset;
            }
        });
        transFromSetDateTimeToFactoryReset.setSendEventCode(SMEventCode.evFactoryReset);
        stateSetDateTime.addTransition(transFromSetDateTimeToFactoryReset);
        SMStateTransition transFromSetDateTimeToSetCryptoKey = new SMStateTransition(stateSetDateTime, stateProcessing);
        transFromSetDateTimeToSetCryptoKey.setTriggerEventCode(SMEventCode.evSetDateTimeResult);
        transFromSetDateTimeToSetCryptoKey.setGuard(new SMStateTransitionGuard() {
            @Override
            public boolean guard() {
                // Compares against SetEncryptionKey, the value stored by the evStartSetCryptoKey
                // transition in Idle.
                return mode == Mode.SetEncryptionKey;
            }
        });
        transFromSetDateTimeToSetCryptoKey.setSendEventCode(SMEventCode.evSetCryptoKey);
        stateSetDateTime.addTransition(transFromSetDateTimeToSetCryptoKey);

        // from Processing
        SMStateTransition transFromProcessingToIdleFailure = new SMStateTransition(stateProcessing, stateIdle);
        // The Processing exits do not consult mode. Any ready or result event below, or a failure,
        // returns to Idle with evDisconnect, whichever command was started.
        transFromProcessingToIdleFailure.setTriggerEventCode(SMEventCode.evFailureDetail);
        transFromProcessingToIdleFailure.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleFailure);
        SMStateTransition transFromProcessingToIdleDisconnected = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleDisconnected.setTriggerEventCode(SMEventCode.evDisconnected);
        // On evDisconnected the action only logs under the tag WCStateMachine, and no send event
        // is set, unlike every other Processing exit.
        transFromProcessingToIdleDisconnected.setAction(new SMStateTransitionAction() {
            @Override
            public void action() {
                Log.d("WCStateMachine", "evDisconnected received");
            }
        });
        stateProcessing.addTransition(transFromProcessingToIdleDisconnected);
        SMStateTransition transFromProcessingToIdleParameterDownloadReady = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleParameterDownloadReady.setTriggerEventCode(SMEventCode.evParameterDownloadReady);
        // evDisconnect is the event that the authorized and unauthorized states of
        // SDCSGattStateMachine trigger on to begin closing the link.
        transFromProcessingToIdleParameterDownloadReady.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleParameterDownloadReady);
        SMStateTransition transFromProcessingToIdleParameterUploadReady = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleParameterUploadReady.setTriggerEventCode(SMEventCode.evParameterUploadReady);
        transFromProcessingToIdleParameterUploadReady.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleParameterUploadReady);
        SMStateTransition transFromProcessingToIdleUsersDownloadReady = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleUsersDownloadReady.setTriggerEventCode(SMEventCode.evUsersDownloadReady);
        transFromProcessingToIdleUsersDownloadReady.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleUsersDownloadReady);
        SMStateTransition transFromProcessingToIdleUsersUploadReady = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleUsersUploadReady.setTriggerEventCode(SMEventCode.evUsersUploadReady);
        transFromProcessingToIdleUsersUploadReady.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleUsersUploadReady);
        SMStateTransition transFromProcessingToIdleEventsDownloadReady = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleEventsDownloadReady.setTriggerEventCode(SMEventCode.evEventsDownloadReady);
        transFromProcessingToIdleEventsDownloadReady.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleEventsDownloadReady);
        SMStateTransition transFromProcessingToIdleDeleteAdminPhoneResult = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleDeleteAdminPhoneResult.setTriggerEventCode(SMEventCode.evDeleteAdminPhoneResult);
        transFromProcessingToIdleDeleteAdminPhoneResult.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleDeleteAdminPhoneResult);
        SMStateTransition transFromProcessingToIdleFactoryResetResult = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleFactoryResetResult.setTriggerEventCode(SMEventCode.evFactoryResetResult);
        transFromProcessingToIdleFactoryResetResult.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleFactoryResetResult);
        SMStateTransition transFromProcessingToIdleSetCryptoKeyResult = new SMStateTransition(stateProcessing, stateIdle);
        transFromProcessingToIdleSetCryptoKeyResult.setTriggerEventCode(SMEventCode.evSetCryptoKeyResult);
        transFromProcessingToIdleSetCryptoKeyResult.setSendEventCode(SMEventCode.evDisconnect);
        stateProcessing.addTransition(transFromProcessingToIdleSetCryptoKeyResult);

        // Called after every state and transition has been added, so the machine starts with its
        // whole graph in place.
        start();
    }
}
