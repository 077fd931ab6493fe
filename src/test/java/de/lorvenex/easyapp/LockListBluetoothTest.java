package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockListBluetoothTest {

    @Test
    public void opensTheDoorOfTheLockInRange() throws Exception {
        AppWithLock app = new AppWithLock();
        app.lock.users.add(new de.lorvenex.easyapp.stubs.StandInLock.User(2, AppWithLock.localRawUid(), false));
        app.open();
        assertEquals(1, app.lock.doorsOpened);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_result_released, "Front door"), AppWithLock.takeAlertMessage());
    }
}
