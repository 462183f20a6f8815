// Stand-in for the phone's Bluetooth radio and AltBeacon's scanning service: turns advertisements
// into beacons with the manager's own parsers and hands them to its range and monitor notifiers.
package com.calvorio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.ScanJob;

public class Radio {
    private final Context context;
    private final List<Beacon> heard = new ArrayList<>();
    private final Set<Region> inside = new HashSet<>();

    // Declares the phone's BLE and what a real build merges in from AltBeacon's manifest.
    public Radio(Context context) {
        this.context = context;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        declare(BeaconService.class, new Bundle());
        Bundle jobIds = new Bundle();
        jobIds.putInt("immediateScanJobId", 208352939);
        jobIds.putInt("periodicScanJobId", 208352940);
        declare(ScanJob.class, jobIds);
        // The model bundled with the library; no update is fetched.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(context, null));
    }

    private void declare(Class<?> service, Bundle metaData) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = context.getPackageName();
        info.name = service.getName();
        info.metaData = metaData;
        shadowOf(context.getPackageManager()).addOrUpdateService(info);
    }

    /** One advertisement: the manufacturer data, as hex, heard at the given RSSI. */
    public void advertise(String manufacturerData, int rssi) {
        byte[] record = HexFormat.of().parseHex(
                String.format("020106%02xff%s", manufacturerData.length() / 2 + 1, manufacturerData));
        for (BeaconParser parser : manager().getBeaconParsers()) {
            Beacon beacon = parser.fromScanData(record, rssi, null, System.currentTimeMillis());
            if (beacon != null) {
                heard.add(beacon);
                return;
            }
        }
    }

    /** Ends a scan cycle: ranged regions get the beacons they match, monitored ones their state. */
    public void endCycle() {
        BeaconManager manager = manager();
        for (Region region : manager.getRangedRegions()) {
            List<Beacon> matched = new ArrayList<>();
            for (Beacon beacon : heard) {
                if (region.matchesBeacon(beacon)) matched.add(beacon);
            }
            for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(matched, region);
            }
        }
        for (Region region : manager.getMonitoredRegions()) {
            boolean seen = heard.stream().anyMatch(region::matchesBeacon);
            // A region is left as soon as one cycle hears none of its beacons, whereas AltBeacon
            // waits out an exit period first.
            if (seen == inside.contains(region)) continue;
            if (seen) inside.add(region); else inside.remove(region);
            for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) {
                if (seen) notifier.didEnterRegion(region); else notifier.didExitRegion(region);
                notifier.didDetermineStateForRegion(seen ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
        heard.clear();
    }

    private BeaconManager manager() {
        return BeaconManager.getInstanceForApplication(context);
    }
}
