/*
 * Tests the settings screen: the first-run path into auto-start settings where a bonded hands-free
 * Bluetooth device is picked, the header list's notification switch and trip view entry, and
 * logging out. shownFragment builds SettingsActivity for an intent and returns its first
 * PreferenceFragment, which the tests use to reach preferences inside a header's fragment.
 */
package com.valdavik.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.google.android.gcm.GCMRegistrar;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.preferences.AutoStartSettingsFragment;
import com.valdavik.engage.preferences.ListPreferenceMultiSelect;
import com.valdavik.engage.preferences.TripViewSettingsFragment;
import com.valdavik.engage.test.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Address of the fake bonded device; it appears in the list entry and is the value stored when
     * the device is chosen.
     */
    private static final String HEADSET = "00:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
    }

    /**
     * Builds the screen for the intent and settles the looper before looking for a preference
     * fragment.
     */
    private static PreferenceFragment shownFragment(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        // Reached when the activity shows no PreferenceFragment.
        return null;
    }

    @Test
    public void firstRunOpensAutoStartWhereHandsFreeDevicesAreChosen() throws Exception {
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance(HEADSET);
        shadowOf(headset).setName("Car Kit");
        // The BluetoothClass is built by reflection from the hands-free device class, marking the
        // headset as a hands-free device.
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        // This flag makes the main screen open settings at auto-start on its first run.
        Config.getPreferences().edit().putBoolean("initialize_autostart", true).commit();

        AppTestSupport.bindableRecorder();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = AppTestSupport.waitForStartedActivity(SettingsActivity.class);
        // The main screen asks for settings with position 3.
        assertEquals(3, asked.getIntExtra("position", -1));
        Robolectric.buildActivity(SettingsActivity.class, asked).setup();
        Intent header = AppTestSupport.waitForStartedActivity(SettingsActivity.class);
        // SettingsActivity then starts itself again, naming the auto-start fragment in
        // EXTRA_SHOW_FRAGMENT.
        assertEquals(AutoStartSettingsFragment.class.getName(), header.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        ListPreferenceMultiSelect handsFree = (ListPreferenceMultiSelect) shownFragment(header)
                .findPreference(UbiSettings.Preferences.AUTO_START_HANDSFREE);
        // Each entry is the device name, a newline, then its address.
        assertEquals("Car Kit\n" + HEADSET, handsFree.getEntries()[0].toString());
        // showDialog is protected on DialogPreference, so it is called by reflection with a null
        // state bundle.
        ReflectionHelpers.callInstanceMethod(handsFree, "showDialog", ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        // Ticking the first item and pressing OK saves the selection.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String stored = UbiSettings.Preferences.getPreferences().getString(UbiSettings.Preferences.AUTO_START_HANDSFREE, null);
        assertEquals(HEADSET, stored);
        // The stored value is the address, while the summary shows the device name.
        assertEquals("Car Kit", handsFree.getSummary().toString());
    }

    @Test
    public void headersBindTheNotificationSwitchAndOpenTripView() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = settings.getListAdapter();
        // Six headers: index 1 is trip view, index 4 carries the notification switch and index 5
        // is log out.
        assertEquals(6, headers.getCount());
        PreferenceActivity.Header tripView = (PreferenceActivity.Header) headers.getItem(1);
        assertEquals(R.id.trip_view_settings, tripView.id);

        View row = headers.getView(4, null, settings.getListView());
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.switchWidget);
        // Notifications start off; clicking the switch turns the preference on at once.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(UbiSettings.Preferences.notificationsEnabled());

        // Opening the trip view header's fragment directly shows that its preferences, such as the
        // map setting, are present.
        PreferenceFragment shown = shownFragment(new Intent(settings, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, tripView.fragment));
        assertTrue(shown instanceof TripViewSettingsFragment);
        assertEquals(UbiSettings.Preferences.SHOW_MAP, shown.findPreference(UbiSettings.Preferences.SHOW_MAP).getKey());
    }

    @Test
    public void logOutAfterConfirmClearsUserAndPushRegistration() throws Exception {
        // A push registration is made first so logging out has one to clear.
        GCMRegistrar.register(org.robolectric.RuntimeEnvironment.getApplication(), "local-sender");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceActivity.Header logOut = (PreferenceActivity.Header) settings.getListAdapter().getItem(5);

        settings.onHeaderClick(logOut, 5);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Config.isLoggedIn());
        assertNull(Config.getUserDisplayName());
        // After logout, the stored push registration id is empty and the screen finishes.
        assertEquals("", GCMRegistrar.getRegistrationId(settings));
        assertTrue(settings.isFinishing());
    }
}
