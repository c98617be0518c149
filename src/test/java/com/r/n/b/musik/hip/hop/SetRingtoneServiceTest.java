/*
 * Runs SetRingtoneService's intent handling straight on the test thread and records the local
 * broadcasts it sends. An asset track must become the default ringtone, and its bytes must read
 * back equal to the asset's. A live stream must bring only ERROR and leave the alarm default
 * unset.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "audio";
    private static final String CLIP = "clip1.wav";
    /**
     * The broadcast actions in the order they arrive, so the tests can check both which ones came
     * and that there was exactly one.
     */
    private final List<String> actions = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The receiver is registered anew before each test on LocalBroadcastManager, whose
        // delivery goes through the main looper.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The extras go under full literal key strings. The service is created and its intent handled
     * synchronously. Idling the main looper afterwards delivers the broadcasts before the caller
     * asserts.
     */
    private void start(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsRingtone() throws Exception {
        // The asset is read from FOLDER/CLIP, that is audio/clip1.wav.
        start(new AudioItem(CLIP, "Clip", "", AudioItem.Type.ASSET), FOLDER, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), actions);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // removeId strips the trailing row id, so the new default must be a row of the external
        // audio media table.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(ringtone));
        try (InputStream in = context.getAssets().open(FOLDER + "/" + CLIP);
                InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
            // Both streams are read to the end and compared byte for byte.
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refusesALiveStream() {
        // A STREAM item with an empty folder and TYPE_ALARM must produce only ERROR, leaving the
        // alarm default null.
        start(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM), "", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ERROR), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
