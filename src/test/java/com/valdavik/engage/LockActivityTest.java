/*
 * Checks that a wrong password on the lock screen shows an "Invalid Password" dialog while the
 * screen stays open and locked, so the user can try again.
 */
package com.valdavik.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.valdavik.engage.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    @Test
    public void wrongPasswordShowsInvalidPasswordAndStaysLocked() {
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.etPassword)).setText("wrong");
        activity.findViewById(R.id.btnGo).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Invalid Password",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The activity is not finishing, the lock stays closed and the dialog remains visible.
        assertFalse(activity.isFinishing());
        assertFalse(LockActivity.isUnlocked());
        assertTrue(dialog.isShowing());
    }
}
