package com.raltarix.mp4compressor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as a phone's launcher does, with Robolectric as the phone, and prints each
 * screen it passes. Not a test: `mvn -q test -Dtest=AppStart` runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (int i = 0; i < 40; i++) {
            Activity next = follow(screen, Duration.ofMillis(250));
            if (next != screen) {
                screen = next;
                System.out.println("screen: " + screen.getClass().getSimpleName());
            }
        }
        System.out.println("shows at the end: " + screen.getClass().getSimpleName());
    }

    /**
     * Lets the main looper run for the given time; where the screen started another, that one is
     * created and shown as the phone would, and returned.
     */
    static Activity follow(Activity screen, Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent == null) return screen;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
