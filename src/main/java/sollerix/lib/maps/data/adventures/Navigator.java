/*
 * Simulates travel along an adventure's points and plays the route back to a listener as if moving
 * at a fixed speed. The constructor measures each leg, sums the total and picks a per-tick step
 * from the activity type. start() reports the first point and begins a chain of one-shot timer
 * ticks. Each tick advances the travelled distance, interpolates a position inside the current leg
 * and sends an Instruction, with the point's record attached only when the leg changes. Playback
 * ends when the total is reached or stop() clears the running flag; the next tick then reports the
 * last point through onFinish.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.oscim.core.GeoPoint;

public class Navigator {

    /**
     * Snapshot sent to the listener: distance is the whole route length, travelled and remaining
     * split it, index is the route point that starts the current leg, and at most one of
     * nearestTrack and nearestPoi is non-null.
     */
    public class Instruction {

        //region fields
        public int index;
        public double remaining;
        public double travelled;
        public double distance;
        public float altitude;
        public GeoPoint position;
        public TrackType.TrackTypeEnum trackType;
        public Photo nearestTrack;
        public Poi nearestPoi;
        //endregion

        //region ctor
        public Instruction(GeoPoint position, int index, double distance, double travelled, double remaining, float altitude, TrackType.TrackTypeEnum trackType, Photo nearestTrack, Poi nearestPoi) {
            this.position = position;
            this.index = index;
            this.distance = distance;
            this.travelled = travelled;
            this.remaining = remaining;
            this.altitude = altitude;
            this.trackType = trackType;
            this.nearestTrack = nearestTrack;
            this.nearestPoi = nearestPoi;
        }
        //endregion
    }

    private static int PROXIMITY_PX = 125;

    private final int minStep = 5;
    private final int maxStep = 100;

    private final int tickMillis = 1000;
    /**
     * Distance added to travelled on every tick; the constructor overwrites this value from the
     * activity type.
     */
    private double speedFactor = 5.0;


    private Adventure adventure;
    private WaypointList route;
    /**
     * Leg index seen on the previous tick; a record hint is sent only when the interpolated index
     * differs from it.
     */
    private int lastIndex;
    private double totalDistance;
    private double minAltitude = Double.MAX_VALUE;
    private double maxAltitude = Double.MIN_VALUE;
    private double travelled;
    private boolean running;
    private NavigationListener listener;
    /**
     * Altitude of the last interpolated position, truncated to a whole number; it starts at the
     * first point's altitude.
     */
    private double elevation;

    public interface NavigationListener {
        void onStep(Instruction instruction);
        void onStepWithHint(Instruction instruction, AdventureRecord hint);
        void onFinish(Instruction instruction);
    }

    /**
     * The listener is taken only when the context implements NavigationListener; without one,
     * start() never runs. The route needs at least one point, because the first point's altitude
     * is read at the end.
     */
    public Navigator(Context context, Adventure adventure) {
        if (context instanceof NavigationListener)
            listener =(NavigationListener)context;

        this.adventure = adventure;
        this.route = adventure.getPoints();

        GeoPoint lastPosition = null;
        for (AdventurePoint p : adventure.getPoints()) {
            if (p.getAltitude()<minAltitude)
                minAltitude = p.getAltitude();
            if (p.getAltitude()>maxAltitude)
                maxAltitude = p.getAltitude();

            // Each point stores the length of the leg that arrives at it. The first point keeps
            // whatever distance it already carries, and that value still counts toward
            // totalDistance. A NaN result is stored as 0.
            if (lastPosition != null) {
                double distance = p.getPosition().vincentyDistance(lastPosition);
                if (Double.isNaN(distance))
                    distance = 0;
                p.setDistance( distance );
            }
            totalDistance += p.getDistance();
            lastPosition = p.getPosition();

        }

        // Base step of 5 per tick, scaled by activity: X4Extreme passes both of the next two
        // checks and gets 5 × 1.5 × 1.5 = 11.25; X4Normal gets 10, Suv 15, Car 25 and Boat 50.
        speedFactor = 5 ;

        if (adventure.getActivityType() == Adventure.ActivityType.X4Extreme)
            speedFactor *= 1.5;
        if (adventure.getActivityType() == Adventure.ActivityType.X4Extreme)
            speedFactor *= 1.5;
        if (adventure.getActivityType() == Adventure.ActivityType.X4Normal)
            speedFactor *= 2;
        if (adventure.getActivityType() == Adventure.ActivityType.Suv)
            speedFactor *= 3;
        if (adventure.getActivityType() == Adventure.ActivityType.Car)
            speedFactor *= 5;
        if (adventure.getActivityType() == Adventure.ActivityType.Boat)
            speedFactor *= 10;

        elevation = route.get(0).getAltitude();
    }


    /**
     * Each tick runs on a new one-shot Timer thread, so listener callbacks arrive on that thread;
     * the next tick is scheduled only from inside tick().
     */
    private void scheduleTick(int millisToNextTick) {

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, millisToNextTick);

    }

    private void notifyStep(Instruction instruction, AdventureRecord hint) {
        if (listener != null) {
            listener.onStepWithHint(instruction, hint);
        }
    }

    /**
     * Describes route point index with the current travelled figures. When both a photo and a POI
     * lie within PROXIMITY_PX, the one farther from the point is dropped; on a tie the POI is
     * kept.
     */
    private Instruction buildInstruction(int index) {
        AdventurePoint p = route.get(index);

        TrackPoint trackPoint = new TrackPoint(p.getLatitude(), p.getLongitude());

        Photo nearestTrack = adventure.getPhotos().findNearest(trackPoint, PROXIMITY_PX);
        Poi nearestPoi = adventure.getActivities().findNearestPoi(trackPoint, PROXIMITY_PX);
        if (nearestPoi !=null && nearestTrack !=null) {
            double poiDist = trackPoint.distanceTo( nearestPoi.toTrackPoint());
            double trackDist = trackPoint.distanceTo( new TrackPoint(nearestTrack.getLatitude(), nearestTrack.getLongitude()));
            if (poiDist>trackDist)
                nearestPoi = null;
            else
                nearestTrack = null;
        }

        return new Instruction(
                new GeoPoint(p.getLatitude(), p.getLongitude()),
                index,
                this.totalDistance,
                travelled,
                this.totalDistance - travelled,
                (float) p.getAltitude(),
                p.getTrackType(),
                nearestTrack, nearestPoi
        );

    }

    private float bearingAt(AdventurePoint p, int index) {
        return index < route.size() ? Tracker.toTrackPoint(p).bearingTo(Tracker.toTrackPoint(route.get(index))) : 0;
    }

    private void notifyStart() {
        if (listener != null)
            listener.onStep( buildInstruction(0) );
    }

    private void notifyEnd() {
        if (listener != null)
            listener.onFinish( buildInstruction(route.size()-1) );
    }

    /**
     * Resets the leg index and, only when a listener exists, reports point 0 and schedules the
     * first tick 1500 ms later.
     */
    public void start() {
        lastIndex = 0;
        if (listener != null) {
            running = true;
            notifyStart();
            scheduleTick(tickMillis + tickMillis/2);
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    private void tick() {
        // After stop(), the pending tick reports the end instead of advancing and schedules
        // nothing more.
        if (!running)
            notifyEnd();
        else {

            travelled = travelled + speedFactor;

            // Clamping to totalDistance keeps remaining at 0 in the final notice; no further tick
            // is scheduled after it.
            if (travelled >= totalDistance) {
                travelled = totalDistance;
                stop();
                notifyEnd();
            }
            else {

                Instruction instruction = interpolate();
                AdventureRecord hint = null;

                // hint only when the index changes
                if (lastIndex != instruction.index) {
                    lastIndex = instruction.index;
                    // The record comes from the point that begins the new leg. lastIndex starts at
                    // 0, so leaving the first leg is the earliest moment a hint can appear.
                    hint = adventure.getPoints().get(instruction.index).getRecord();
                }

                notifyStep(instruction, hint);
                // A tick that carries a hint waits 1000 ms; otherwise ticks follow every 100 ms,
                // so between hints the step is applied ten times a second.
                scheduleTick(hint == null ? 100 : tickMillis);
            }
        }
    }

    private Instruction interpolate() {

        double travelledTo = 0;
        double startTravelledTo = 0;
        int index = 0;
        AdventurePoint start = null, end = null;

        // find the segment that contains the travelled distance
        for (int i=0; i<route.size(); i++) {
            AdventurePoint p = route.get(i);
            travelledTo += p.getDistance();
            // The first point is always taken as start, and a later point ends the search once the
            // running sum reaches travelled. Example: leg distances 0, 40 and 60, travelled 50.
            // Point 1 becomes start at 40 and point 2 ends the search at 100, so nearTo is 10 and
            // the position lies 10/60 of the way along the leg.
            if (start!=null && !(travelledTo<travelled)) {
                end = p;
                break;
            }

            index = i;
            startTravelledTo = travelledTo;
            start = p;
        }

        int startLon = (int)(start.getLongitude()*1E6);
        int startLat = (int)(start.getLatitude()*1E6);
        int startAlt = (int)start.getAltitude();

        double nearTo = travelled - startTravelledTo;

        int endLon = (int)(end.getLongitude()*1E6);
        int endLat = (int)(end.getLatitude()*1E6);
        int endAlt = (int)end.getAltitude();

        // GeoPoint's int constructor takes microdegrees, which matches the 1E6 scaling above; each
        // coordinate is truncated to an int.
        int lon = (int)(startLon + (endLon-startLon)*nearTo/end.getDistance());
        int lat = (int)(startLat + (endLat-startLat)*nearTo/end.getDistance());
        elevation = (int)(startAlt + (endAlt-startAlt)*nearTo/end.getDistance());

        // From here on, end refers to the leg's starting point. That point supplies the track type
        // and the photo and POI lookup, which uses the same closer-wins rule as buildInstruction.
        end = route.get(index);
        TrackPoint trackPoint = new TrackPoint(end.getLatitude(), end.getLongitude());
        Photo nearestTrack = adventure.getPhotos().findNearest(trackPoint, PROXIMITY_PX);
        Poi nearestPoi = adventure.getActivities().findNearestPoi(trackPoint, PROXIMITY_PX);
        if (nearestPoi !=null && nearestTrack !=null) {
            double poiDist = trackPoint.distanceTo( nearestPoi.toTrackPoint());
            double trackDist = trackPoint.distanceTo( new TrackPoint(nearestTrack.getLatitude(), nearestTrack.getLongitude()));
            if (poiDist>trackDist)
                nearestPoi = null;
            else
                nearestTrack = null;
        }


        return new Instruction(
            new GeoPoint(lat, lon),
            index,
            this.totalDistance,
            travelled,
            this.totalDistance - travelled,
            (float) elevation,
            end.getTrackType(),
            nearestTrack, nearestPoi
            );
    }





}
