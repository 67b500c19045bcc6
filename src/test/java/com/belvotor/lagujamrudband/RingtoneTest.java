/*
 * Drives setting a track as ringtone, notification or alarm sound through a row's context menu,
 * where groups 1, 2 and 3 pick those three types. The tests follow the permission dialogs, the
 * refusal paths, the toasts that stop a request and the error broadcast of SetRingtoneService.
 * Each result is judged by the default sound that RingtoneManager reports for each type.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio482125 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = (Audio482125) host.launch();
    }

    /**
     * Opens the context menu of a list row and fails the test if the given group has no entry in
     * it.
     */
    private void pick(int group, int row) {
        host.openContextMenu(host.row(row));
        assertTrue(host.pick(group));
    }

    private String dialogMessage() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the open support AlertDialog, then settles so that whatever the click
     * starts has run before the next assertion.
     */
    private void press(int button) {
        ((AlertDialog) host.dialog()).getButton(button).performClick();
        host.settle();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void anAssetBecomesTheRingtoneOnceSettingsAndStorageAreAllowed() throws Exception {
        pick(1, 0);
        // Without WRITE_SETTINGS the first pick only shows this dialog and sets nothing; pressing
        // its positive button is all the test does before the ringtone appears.
        assertEquals("Permission to change system settings is needed to set the sound.", dialogMessage());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        press(AlertDialog.BUTTON_POSITIVE);

        Uri ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream copy = activity.getContentResolver().openInputStream(ringtone);
             InputStream asset = activity.getAssets().open("audio/intro.wav")) {
            // The copy must report as many available bytes as the intro asset, tying the new
            // ringtone to row 0's file.
            assertEquals(asset.available(), copy.available());
        }

        // A second pick, for the alarm from row 1, shows no dialog and writes only the alarm; the
        // notification sound stays unset.
        pick(3, 1);
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void afterARefusalTheReasonIsGivenFirst() {
        // With settings allowed and the rationale flag set for storage, the reason dialog comes
        // before any permission request, and declining it requests nothing.
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(2, 0);
        assertEquals("Storage access is needed to save the sound file.", dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        pick(2, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the reason on the second try requests storage with code 2, and the
        // notification sound is then set.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void declinedSettingsLeaveNothingPending() {
        pick(1, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // A late settings result with code 50, now that the permission is granted, must not resume
        // the declined request: no storage request and no ringtone follow.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void eachCheckStopsWithItsToast() {
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A storage result with no pending selection ends in its own toast instead of a copy.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());

        // The menu is opened before the phone type changes, so group 1 is still there and picking
        // it shows the no-phone toast; a menu built afterwards has no group 1 at all.
        host.openContextMenu(host.row(0));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(host.pick(1));
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        host.openContextMenu(host.row(0));
        assertFalse(host.pick(1));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReported() {
        List<String> results = new ArrayList<>();
        // Listens on the local broadcast manager for the service's error action with the default
        // category, collecting each action received.
        IntentFilter filter = new IntentFilter("com.belvotor.lagujamrudband.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE);
        // Starts the service directly with an item whose file is absent from the audio folder and
        // asks for the alarm type; exactly one error broadcast and no alarm sound must result.
        activity.startService(new Intent(activity, SetRingtoneService.class)
                .putExtra("com.belvotor.lagujamrudband.SetRingtoneService.AUDIO_ITEM", missing)
                .putExtra("com.belvotor.lagujamrudband.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.belvotor.lagujamrudband.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.settle();
        assertEquals(1, results.size());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
