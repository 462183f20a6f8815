/*
 * Runs the module the way React Native and JavaScript would, under Robolectric. It attaches the
 * recording bridge, resumes an activity and builds the module through its package. It then drives
 * each JS call and each radio cycle through step, which prints the events that step produced. The
 * bridge must be attached before initialize, because events sent before that are dropped.
 */
package com.calvorio;

import android.app.Activity;

import com.calvorio.stubs.JsBridge;
import com.calvorio.stubs.Radio;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the module as React Native would and calls it as JavaScript would, printing each event. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsExample {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private final JsBridge bridge = new JsBridge();

    @Test
    public void run() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        bridge.attach(context);
        // A resumed activity gives initialize somewhere to ask for any missing permissions.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Radio radio = new Radio(context);
        BeaconsModule module = (BeaconsModule) new BeaconsPackage().createNativeModules(context).get(0);

        System.out.println("UUID = " + UUID);
        step("initialize()", module::initialize);
        step("startRangingBeacons(UUID)", () -> module.startRangingBeacons(UUID));
        step("startMonitoring(\"CdT\", UUID)", () -> module.startMonitoring("CdT", UUID));
        step("radio: beacons 1/2 at -60 and 3/4 at -75 of that uuid, one of another uuid", () -> {
            radio.advertise("4c000215" + UUID.replace("-", "") + "00010002c5", -60);
            radio.advertise("4c000215" + UUID.replace("-", "") + "00030004c5", -75);
            // This beacon has another UUID: the radio parses it, but neither region matches it, so
            // it sends no event.
            radio.advertise("4c000215" + "00112233445566778899aabbccddeeff" + "00050006c5", -50);
            radio.endCycle();
        });
        // With nothing heard, ranging sends one event with a null payload, and monitoring reports
        // the exit from the region entered in the previous step.
        step("radio: a cycle with no beacon", radio::endCycle);
        step("stopRangingBeacons(UUID)", () -> module.stopRangingBeacons(UUID));
        step("stopMonitoring(\"CdT\", UUID)", () -> module.stopMonitoring("CdT", UUID));
    }

    private void step(String call, Runnable action) {
        System.out.println("JS -> " + call);
        action.run();
        bridge.events.forEach(event -> System.out.println("  <- " + event.name() + " " + event.payload()));
        // Clearing after printing means each step lists only its own events.
        bridge.events.clear();
    }
}
