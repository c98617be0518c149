package com.r.n.b.musik.hip.hop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric as the app's host: the part Android plays for the app, and no more. It creates the
 * bound AudioService, gives MediaPlayer its media info, runs the services the app starts, and opens
 * a screen from the launcher the way a tap on its row does. Used by the job tests and StartRunner.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** Every service intent the app started, in order. */
    final List<Intent> startedServices = new ArrayList<>();
    ActivityController<MainActivity> launcher;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Starts the launcher, taps the row titled with screen's label and starts the activity it asks for. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) launcher.get().findViewById(android.R.id.list);
        String label = app.getString(app.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                run();
                return controller;
            }
        }
        throw new AssertionError("the launcher does not list " + label);
    }

    /** Ends the launcher and the service. */
    void close() {
        launcher.pause().stop().destroy();
        audioService.onDestroy();
        run();
    }

    /** Runs the main looper and the services the app starts (AudioService commands, IntentServices) until all is done. */
    void run() {
        boolean ran;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ran = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ran = true;
                startedServices.add(intent);
                Class<?> service = serviceClass(intent);
                if (service == AudioService.class) {
                    audioService.onStartCommand(intent, 0, 1);
                }
                else if (service != null && IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
                }
            }
        } while (ran);
    }

    /** Runs the host until condition holds, giving background tasks (lookups, downloads) up to 10 s. */
    void runUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /** The last started service intent of that class, or null. */
    Intent lastStarted(Class<?> service) {
        for (int i = startedServices.size() - 1; i >= 0; i--) {
            if (serviceClass(startedServices.get(i)) == service) {
                return startedServices.get(i);
            }
        }
        return null;
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return intent.getComponent() != null ? Class.forName(intent.getComponent().getClassName()) : null;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }
}
