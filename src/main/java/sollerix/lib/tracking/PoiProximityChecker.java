/*
 * Reports POIs close to a location to TrackingNotifier, at most once per 30 seconds across all
 * callers. checkNearby posts a checker to a Handler on the calling thread, and the static checking
 * flag drops further requests until that run ends; run loads every POI and reports each one closer
 * than 20, directly and again through the static handler's message.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.utils.DateTime;

import android.os.Handler;
import android.os.Message;

public class PoiProximityChecker implements Runnable {

    /**
     * Seconds, shared by all instances; 0 means no check has run yet, so the first run always
     * proceeds.
     */
    private static long lastCheckTime;
    private static boolean checking;
    private TrackPoint location;
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            recordPoiHit(msg.what, (PoiHit)msg.obj);
        }
    };

    private PoiProximityChecker(TrackPoint location) {
        this.location = location;
    }

    public static void checkNearby(TrackPoint location) {
        if (!checking) {
            checking = true;
            Handler h = new Handler();
            h.post(new PoiProximityChecker(location));
        }
    }

    private static void recordPoiHit(int what, PoiHit hit) {
        TrackingNotifier.notifyTrackStyleChanged(hit.poiId, hit.distance);
    }

    @Override
    public void run() {
        Pois pois;
        // Seconds, for the throttle: with a previous check at 100 and now 120, the run is skipped.
        long currentTime = new DateTime().getMillis()/1000;
        // check at most every 30 seconds
        if (lastCheckTime > 0 && currentTime - lastCheckTime < 30) {
            checking = false;
            return;
        }
        lastCheckTime = currentTime;
        pois = new Pois();
        pois.loadAll();
        for (Poi poi: pois) {
            int d = (int)poi.toTrackPoint().distanceTo(location);
            if (d < 20) {
                TrackingNotifier.notifyTrackStyleChanged(poi.getId(), d);
                Message msg = handler.obtainMessage(1, new PoiHit(poi.getId(), d));
                handler.sendMessage(msg);
            }
        }
        checking = false;
    }

    private static class PoiHit {
        long poiId;
        int distance;

        PoiHit(long poiId, float distance) {
            this.poiId = poiId;
            this.distance = (int)distance;
        }
    }
}
