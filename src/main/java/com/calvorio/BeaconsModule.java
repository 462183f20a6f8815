/*
 * Bridges a Bluetooth beacon scanner to React Native JavaScript. initialize checks and requests
 * location and scan permissions, adds a beacon layout to the shared BeaconManager, and registers
 * range and monitor notifiers that turn each callback into a device event. JavaScript then calls
 * the ReactMethods to add or remove layouts and to start or stop ranging or monitoring by UUID.
 * Every ReactMethod catches its own exceptions and only logs them, so JavaScript never sees a
 * failure. beaconManager is assigned only in initialize, so every other method relies on it having
 * run first.
 */
package com.calvorio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

@ReactModule(name = BeaconsModule.NAME)
public class BeaconsModule extends ReactContextBaseJavaModule {
    public static final String NAME = "Beacons";
    private BeaconManager beaconManager;
    private final ReactContext reactContext;
    /**
     * Kept as fields so that invalidate removes the same notifier instances that initialize added.
     */
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;

    public BeaconsModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
        String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};
        // Permissions are checked against the application context, but the request needs the
        // current activity.
        requestPermissions(reactContext.getApplicationContext(),permissions);

        // The manager is one instance per application, so every call to initialize adds another
        // copy of the parser; invalidate takes this module's notifiers off it again.
        this.beaconManager = BeaconManager.getInstanceForApplication(getReactApplicationContext());
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Emits one didRangeBeacon event per beacon. An exception while building one beacon's map
        // is logged and skips only that beacon.
        rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                for (Beacon beacon: beacons) {
                    try {
                        WritableMap params = new WritableNativeMap();

                        params.putString("uuid", beacon.getId1().toString());
                        params.putInt("major", beacon.getId2().toInt());
                        params.putInt("minor", beacon.getId3().toInt());
                        params.putString("proximity", getProximity(beacon.getDistance()));
                        params.putInt("rssi", beacon.getRssi());
                        params.putDouble("distance", beacon.getDistance());

                        sendEvent(reactContext, "didRangeBeacon", params);
                    } catch (Exception e) {
                        Log.i("Beacons", e.toString());
                    }
                }

                // An empty scan still emits didRangeBeacon, with null params, so JavaScript can
                // tell that no beacons were in range.
                if (beacons.size() < 1) {
                    sendEvent(reactContext, "didRangeBeacon", null);
                }
            }
        };
        beaconManager.addRangeNotifier(rangeNotifier);

        monitorNotifier = new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                sendEvent(reactContext, "didEnterRegion", null);
            }

            @Override
            public void didExitRegion(Region region) {
                sendEvent(reactContext, "didExitRegion", null);
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                // Only logged; the state change is not forwarded to JavaScript.
                Log.i("Beacons", "I have just switched from seeing/not seeing beacons: "+state+region.getId1());
            }
        };
        beaconManager.addMonitorNotifier(monitorNotifier);
    }

    @Override
    public void invalidate() {
        // Removes only the notifiers; regions already started keep ranging or monitoring.
        beaconManager.removeRangeNotifier(rangeNotifier);
        beaconManager.removeMonitorNotifier(monitorNotifier);
    }

    /**
     * Only permissions not yet granted are requested, under request code 1. If no activity is
     * current, nothing is requested and nothing is retried here.
     */
    private void requestPermissions(Context context, String[] permissions) {
        ArrayList<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            int status = ContextCompat.checkSelfPermission(context, permission);

            if (status != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        if (!deniedPermissions.isEmpty()) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                String[] deniedPermissionArr = deniedPermissions.toArray(new String[0]);
                ActivityCompat.requestPermissions(activity, deniedPermissionArr, 1);
            }
        }
    }

    @ReactMethod
    public void addParser(String beaconLayout) {
        try {
            this.beaconManager.getBeaconParsers().add(new BeaconParser(beaconLayout).
                    setBeaconLayout(beaconLayout));
        } catch (Exception e) {
            Log.i("Beacons", e.toString());
        }

    }

    @ReactMethod
    public void removeParser(String beaconLayout) {
        try {
            // A fresh parser is built here, with the layout as its identifier as in addParser, so
            // list equality matches it to the one added for the same layout.
            this.beaconManager.getBeaconParsers().remove(new BeaconParser(beaconLayout).
                    setBeaconLayout(beaconLayout));
        } catch (Exception e) {
            Log.i("Beacons", e.toString());
        }

    }

    /**
     * The region always carries the fixed name CdT and only the UUID identifier, so
     * stopRangingBeacons must be given the same UUID to build the same region. A UUID that
     * Identifier.parse rejects is only logged.
     */
    @ReactMethod
    public void startRangingBeacons(String uuid) {
        try {
            Region region = new Region("CdT", Identifier.parse(uuid), null, null);
            this.beaconManager.startRangingBeacons(region);
        } catch (Exception e) {
            Log.i("Beacons", e.toString());
        }
    }

    @ReactMethod
    public void startMonitoring(String identifier, String uuid) {
        try {
            Region region = new Region(identifier, Identifier.parse(uuid), null, null);
            this.beaconManager.startMonitoring(region);
        } catch (Exception e) {
            Log.i("Beacons", e.toString());
        }
    }

    @ReactMethod
    public void stopRangingBeacons(String uuid) {
        try {
            Region region = new Region("CdT", Identifier.parse(uuid), null, null);
            this.beaconManager.stopRangingBeacons(region);
        } catch (Exception e) {
            Log.i("Beacons", e.toString());
        }
    }

    @ReactMethod
    public void stopMonitoring(String identifier, String uuid) {
        try {
            Region region = new Region(identifier, Identifier.parse(uuid), null, null);
            this.beaconManager.stopMonitoring(region);
        } catch (Exception e) {
            Log.i("Beacons", e.toString());
        }
    }

    /**
     * Events are emitted only while a Catalyst instance exists. Otherwise they are dropped without
     * notice.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if(reactContext.hasCatalystInstance()) {reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);}
    }

    /**
     * Buckets are checked from the top down. For example, 0.4 gives immediate, 2.5 gives near,
     * exactly 3.0 gives far, and exactly -1.0 gives unknown. Any other negative value falls into
     * immediate.
     */
    private String getProximity(double distance) {
        if (distance == -1.0) {
            return "unknown";
        } else if (distance < 1) {
            return "immediate";
        } else if (distance < 3) {
            return "near";
        } else {
            return "far";
        }
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

}
