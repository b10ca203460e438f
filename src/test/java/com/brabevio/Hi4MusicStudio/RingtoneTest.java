/*
 * Checks setting a row's track as ringtone, notification or alarm sound from its context menu,
 * where groups 1, 2 and 3 pick those three kinds. Each test first sets the write-settings app
 * operation and the storage permission, then picks a group and idles; success shows as a
 * RINGTONE_SET broadcast and a new system default, failure as an ERROR broadcast or a toast. Two
 * tests follow a missing grant through the system settings screen or the permission prompt until
 * the pending job finishes or is dropped.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's broadcast action and extra names.
     */
    private static final String SERVICE = "com.brabevio.Hi4MusicStudio.SetRingtoneService.";

    private Host host;
    private Audio525647 activity;
    /**
     * Every RINGTONE_SET and ERROR broadcast in arrival order; registered after launch, so it
     * holds only what each test causes.
     */
    private List<Intent> heard;

    @Before
    public void launch() throws Exception {
        host = new Host();
        // Rows: 0 a bundled file, 1 a live stream, 2 a location with no file; written with age 0
        // so launch loads this list.
        host.writePlaylist(Host.item("Tone A", "tone_a.wav", "FILE") + ","
                + Host.item("Radio", "http://127.0.0.1:1/stream", "LIVE_STREAM") + ","
                + Host.item("Lost", "missing.wav", "FILE"), 0);
        activity = host.launch().get();
        heard = host.listen(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    /**
     * Switches the write-settings app operation for this app between allowed and errored, which
     * decides whether the app may change system sound settings.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsEachKindOfSoundWithPermissions() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            Host.pick(activity, Host.contextMenu(activity, 0), group);
            host.idle();
            // One broadcast per pick, in order, so pick n sits at index n minus 1 and carries the
            // matching type.
            Intent set = heard.get(group - 1);
            assertEquals(SERVICE + "RINGTONE_SET", set.getAction());
            assertEquals(types[group - 1], set.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
        }
        // The alarm pick also leaves a non-empty copy of tone_a.wav in the public Alarms folder.
        assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "tone_a.wav").length() > 0);
    }

    @Test
    public void writeSettingsGrantFromSystemScreenFinishesTheJob() {
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the grant, picking notification first shows an explanation, whose positive
        // button opens the system write-settings screen.
        Host.pick(activity, Host.contextMenu(activity, 0), 2);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // The grant is switched on before the OK result arrives, so the pending notification job
        // then completes.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        assertEquals(SERVICE + "RINGTONE_SET", heard.get(0).getAction());
    }

    @Test
    public void storagePermissionRequestResultFinishesOrDropsTheJob() {
        allowWriteSettings(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.pick(activity, Host.contextMenu(activity, 0), 3);
        // With storage denied, the alarm pick requests the permission with request code 3; a
        // denied result drops the job with no broadcast.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.idle();
        assertTrue(heard.isEmpty());

        // Android takes one permission request at a time: a new screen asks again
        activity = host.launch().get();
        // The new screen's request is answered with a grant, and its job's broadcast is the first
        // heard.
        Host.pick(activity, Host.contextMenu(activity, 0), 3);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertEquals(SERVICE + "RINGTONE_SET", heard.get(0).getAction());
    }

    /**
     * Picks a group on a menu that may have been built earlier, then idles, so a menu made before
     * a device change can still be used.
     */
    private void setSound(ContextMenu menu, int group) {
        Host.pick(activity, menu, group);
        host.idle();
    }

    @Test
    public void refusesStreamsPhonelessRingtonesMissingStorageAndReportsFailedCopy() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 is a live stream, so alarm is refused with a toast and no broadcast.
        setSound(Host.contextMenu(activity, 1), 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // The phone goes while the row's menu is open
        ContextMenu menu = Host.contextMenu(activity, 0);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The ringtone group, picked from the menu built while the phone was present, is refused
        // by a toast; a menu built now leaves group 1 out.
        setSound(menu, 1);
        assertEquals("This device can't ring: no ringtone can be set", ShadowToast.getTextOfLatestToast());
        assertFalse(menuHasGroup(1));

        // Row 2's file is missing, so the copy fails and ERROR is the first broadcast.
        setSound(Host.contextMenu(activity, 2), 2);
        assertEquals(SERVICE + "ERROR", heard.get(0).getAction());

        // With storage removed, notification is refused by a toast, nothing new is broadcast, and
        // no notification default is set, not even by row 2's failed attempt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(Host.contextMenu(activity, 0), 2);
        assertEquals("No external storage: can't set notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(1, heard.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Builds a fresh context menu for row 0 and reports whether any item is in the given group.
     */
    private boolean menuHasGroup(int group) {
        ContextMenu menu = Host.contextMenu(activity, 0);
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }
}
