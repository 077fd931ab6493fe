/*
 * Holds the outcome of an open-door request: a release state, the release mode, and whether toggle
 * mode is active. The nested ReleaseState enum maps the numbers 0 to 4 onto states.
 * LorvenexOpenDoorResultEvent carries this object as its payload.
 */
package de.lorvenex.easyapp.ble.sdcs.statemachine.implementations.events;

import de.lorvenex.easyapp.ble.sdcs.lorvenex.OpenDoorReleaseMode;

public class LorvenexOpenDoorResult {

    public enum ReleaseState {
        NotReleased(0),
        Released(1),
        AlreadyReleasedContinuously(2),
        ReleaseContinuously(3),
        Locking(4);

        private int value;

        private ReleaseState(int value) {
            this.value = value;
        }

        /**
         * Any number outside 0 to 4, for example 7 or -1, falls back to NotReleased. An unknown
         * code therefore looks the same as a refused release.
         */
        public static ReleaseState fromValue(int value)
        {
            switch (value) {
                case 0:
                    return NotReleased;
                case 1:
                    return Released;
                case 2:
                    return AlreadyReleasedContinuously;
                case 3:
                    return ReleaseContinuously;
                case 4:
                    return Locking;
                default:
                    return NotReleased;
            }

        }

    }


    /**
     * The constructor always overwrites this NotReleased default, and stores null if null is
     * passed.
     */
    private ReleaseState releaseState = ReleaseState.NotReleased;
    private OpenDoorReleaseMode releaseMode;
    private boolean toggleMode;

    public LorvenexOpenDoorResult(ReleaseState releaseState, OpenDoorReleaseMode releaseMode, boolean toggleMode) {
        this.releaseState = releaseState;
        this.releaseMode = releaseMode;
        this.toggleMode = toggleMode;
    }

    public OpenDoorReleaseMode getReleaseMode() {
        return releaseMode;
    }

    public ReleaseState getReleaseState() {
        return releaseState;
    }

    public boolean isToggleModeActive() {
        return toggleMode;
    }

}
