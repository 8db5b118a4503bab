/*
 * Checks under Robolectric that DummyActivity is already finishing once setupActivity has created,
 * started and resumed it.
 */
package com.samsung.android.app.filterinstaller;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {
    @Test
    public void finishesWhenLaunched() {
        assertTrue(Robolectric.setupActivity(DummyActivity.class).isFinishing());
    }
}
