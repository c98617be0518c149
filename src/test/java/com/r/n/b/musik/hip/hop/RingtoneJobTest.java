/*
 * Runs once per screen through ScreenJob. Each test first sets the write-settings app-op to
 * MODE_ERRORED so the screen has to prompt. passThePrompts then plays the user through the dialog,
 * the system settings screen and the storage permission, in that order. Afterwards the test checks
 * either the intent that started SetRingtoneService or the refusal toast.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone: through the write-settings and storage prompts to SetRingtoneService; a live stream is refused. */
public class RingtoneJobTest extends ScreenJob {
    /**
     * Sets the app-op for this app's uid and package through Robolectric's AppOpsManager shadow,
     * which is how the screen sees whether it may write settings.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The user says yes to the write-settings prompt and the settings screen, then to the storage permission. */
    private void passThePrompts() {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // host.run() lets the work queued by the click finish before the started activity is read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result comes back, as if the user had switched it on in
        // settings, and only then is RESULT_OK delivered.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the shadow before the callback, so any later check by the
        // screen agrees with the PERMISSION_GRANTED result passed in.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
    }

    @Test
    public void setAsRingtoneReachesTheService() {
        // Storage is reported as mounted so the flow can get past any storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        passThePrompts();
        // The service intent carries the ringtone type and the tapped row's AudioItem, whose title
        // must match row 0.
        Intent intent = host.lastStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals(rowTitle(0), ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void liveStreamIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int row = 0;
        // The loop has no upper bound, so every screen in the list needs at least one live-stream
        // track.
        while (!adapter.getItem(row).type.isLiveStream()) {
            row++;
        }
        contextMenu(row, R.string.audio_context_menu_ringtone);
        passThePrompts();
        // No service start is recorded for the stream. The toast is the unable_to_set_live_stream
        // text filled in with the ringtone label.
        assertNull(host.lastStarted(SetRingtoneService.class));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
