/*
 * Checks the Beacons module under Robolectric. setUp makes a fresh context, Radio and module for
 * each test, and start attaches the recording JsBridge unless a test means to check the unattached
 * case. Tests call the module as JavaScript would, feed advertisements to the Radio and end a
 * cycle so the AltBeacon notifiers fire. Assertions then read the recorded events by name or
 * payload.
 */
package com.calvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.calvorio.stubs.JsBridge;
import com.calvorio.stubs.Radio;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconsModuleTest {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String HEX = UUID.replace("-", "");
    /**
     * Manufacturer data for major 1, minor 2 under UUID, as the ranging test's payload shows.
     */
    private static final String BEACON = "4c000215" + HEX + "00010002c5";
    private static final String ALTBEACON = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    private final JsBridge bridge = new JsBridge();
    private ReactApplicationContext context;
    private Radio radio;
    private BeaconsModule module;

    @Before
    public void setUp() throws Exception {
        // BeaconManager and its monitoring status are one per process; each test gets new ones.
        for (Class<?> type : new Class<?>[] {BeaconManager.class, MonitoringStatus.class}) {
            var instance = type.getDeclaredField("sInstance");
            // The fields are private and static, so access is forced and null is passed as the
            // target.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // No activity is resumed unless a test resumes one.
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        radio = new Radio(context);
        module = (BeaconsModule) new BeaconsPackage().createNativeModules(context).get(0);
    }

    /**
     * Attaches the bridge before initialize, as React Native would; a test that skips this sees no
     * events.
     */
    private void start() {
        bridge.attach(context);
        module.initialize();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        bridge.events.forEach(event -> names.add(event.name()));
        return names;
    }

    @Test
    public void packageGivesTheBeaconsModule() {
        List<NativeModule> modules = new BeaconsPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("Beacons", modules.get(0).getName());
    }

    @Test
    public void initializeAsksTheActivityForMissingPermissionsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        // Nothing is granted yet, so initialize asks for both permissions, in this order.
        start();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second activity is used because the first still holds the earlier request; once both
        // permissions are granted, initialize must ask for nothing.
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(again);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        module.initialize();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void rangingSendsAnEventPerMatchingBeaconAndNullForAnEmptyCycle() {
        start();
        module.startRangingBeacons(UUID);
        // BEACON at -60 and major 3, minor 4 at -75 match the ranged UUID. The third UUID is
        // parsed but no region matches it, so exactly two events follow.
        radio.advertise(BEACON, -60);
        radio.advertise("4c000215" + HEX + "00030004c5", -75);
        radio.advertise("4c000215" + "00112233445566778899aabbccddeeff" + "00050006c5", -50);
        radio.endCycle();
        assertEquals(2, bridge.events.size());
        // The distance comes from the library's bundled model that Radio installs, and proximity
        // near follows from it.
        assertEquals("{uuid=" + UUID + ", major=1, minor=2, proximity=near, rssi=-60, distance=1.0229863645671935}",
                bridge.events.get(0).payload().toString());
        assertEquals(4, bridge.events.get(1).payload().get("minor"));

        bridge.events.clear();
        // A cycle with nothing heard still ranges the region, which gives one event with a null
        // payload.
        radio.endCycle();
        assertEquals(List.of("didRangeBeacon"), names());
        assertNull(bridge.events.get(0).payload());

        bridge.events.clear();
        module.stopRangingBeacons(UUID);
        radio.advertise(BEACON, -60);
        radio.endCycle();
        assertTrue(bridge.events.isEmpty());
    }

    @Test
    public void malformedUuidsAreOnlyLogged() {
        start();
        // Each call must only log and return; an exception here fails the test.
        module.startRangingBeacons("not-a-uuid");
        module.startMonitoring("CdT", "not-a-uuid");
        module.stopRangingBeacons("not-a-uuid");
        module.stopMonitoring("CdT", "not-a-uuid");
        radio.endCycle();
        assertTrue(bridge.events.isEmpty());
    }

    @Test
    public void proximityFollowsTheDistance() {
        start();
        // This replaces the model Radio installed. Distance is -rssi/100, so the four RSSIs give
        // -1, under 1, 1 and 3, which map to unknown, immediate, near and far.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 100);
        module.startRangingBeacons(UUID);
        for (int rssi : new int[] {100, -99, -100, -300}) radio.advertise(BEACON, rssi);
        radio.endCycle();
        List<Object> proximities = new ArrayList<>();
        bridge.events.forEach(event -> proximities.add(event.payload().get("proximity")));
        assertEquals(List.of("unknown", "immediate", "near", "far"), proximities);
    }

    @Test
    public void monitoringSendsEnterThenExitUntilStopped() {
        start();
        module.startMonitoring("home", UUID);
        // The first cycle hears the beacon and enters the region; the second hears nothing and
        // exits it.
        radio.advertise(BEACON, -60);
        radio.endCycle();
        radio.endCycle();
        assertEquals(List.of("didEnterRegion", "didExitRegion"), names());

        bridge.events.clear();
        module.stopMonitoring("home", UUID);
        radio.advertise(BEACON, -60);
        radio.endCycle();
        assertTrue(bridge.events.isEmpty());
    }

    @Test
    public void addedParserRecognisesItsLayoutAndBadLayoutsChangeNothing() {
        start();
        List<BeaconParser> parsers = BeaconManager.getInstanceForApplication(context).getBeaconParsers();
        int before = parsers.size();
        // An index that is not a number makes the layout invalid, so the parser list keeps its
        // size.
        module.addParser("m:2-3=beac,i:four-19");
        assertEquals(before, parsers.size());

        module.addParser(ALTBEACON);
        module.startRangingBeacons(UUID);
        // Bytes 2-3 hold beac as the layout demands, the UUID fills 4-19, and 0007 at 20-21 is
        // read back as major 7.
        radio.advertise("1801beac" + HEX + "00070008c500", -60);
        radio.endCycle();
        assertEquals(7, bridge.events.get(0).payload().get("major"));
    }

    @Test
    public void removeParserTakesAwayOnlyTheParserAddedForThatLayout() {
        start();
        List<BeaconParser> parsers = BeaconManager.getInstanceForApplication(context).getBeaconParsers();
        List<BeaconParser> before = new ArrayList<>(parsers);
        // Removing a layout that was never added changes nothing, and adding then removing one
        // restores the list with its default parsers.
        module.removeParser(ALTBEACON);
        assertEquals(before, parsers);
        module.addParser(ALTBEACON);
        module.removeParser(ALTBEACON);
        assertEquals(before, parsers);
    }

    @Test
    public void eventsBeforeTheBridgeAreDropped() {
        // There is no attach here, so the context has no bridge; every call and cycle must still
        // run without throwing.
        module.initialize();
        module.startRangingBeacons(UUID);
        module.startMonitoring("home", UUID);
        radio.advertise(BEACON, -60);
        radio.endCycle();
        radio.endCycle();
        assertTrue(bridge.events.isEmpty());
    }
}
