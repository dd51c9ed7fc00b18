package com.prilato.KatyPerry.bestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android host's part for the tests: Robolectric records startService and bindService
 * calls without running them, so this creates the app's services, hands their binders to the
 * screens and delivers every started intent to its service.
 */
final class TestSupport {

    static final String PREFIX = "com.prilato.KatyPerry.bestsong.";

    private static final java.util.List<String> BOUND = java.util.Arrays.asList(
            AudioService.class.getName(), AudioCacheService.class.getName());

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    TestSupport() {
        // A fresh process has a fresh LocalBroadcastManager; the old one still holds the earlier
        // tests' screens, which would hear this test's broadcasts.
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        register(new Intent(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        IBinder audio = service(AudioService.class).onBind(null);
        for (String action : new String[]{null, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY"}) {
            register(new Intent(app, AudioService.class).setAction(action), audio);
        }
    }

    private void register(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The running instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers started intents and runs the main looper until the app is quiet. */
    void idle() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                intent = shadow.getNextStartedService();
                if (intent == null && round > 20) {
                    return;
                }
            }
            // Robolectric records each bindService as a start too; the system would not start it.
            if (intent != null && (intent.getAction() == null || intent.getAction().endsWith("action.START"))
                    && BOUND.contains(intent.getComponent().getClassName())) {
                continue;
            }
            if (intent != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                ServiceController<? extends Service> controller = services.get(type.getName());
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Lets the MediaPlayer shadow, which plays only sources it is told of, play every source. */
    static void playAnything(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    /** Runs the main looper while worker threads finish. */
    static void idleMain() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
