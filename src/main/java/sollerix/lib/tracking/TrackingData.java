/*
 * Accumulates trip statistics from a stream of track points, and formats lengths, altitudes,
 * distances and speeds in the unit system chosen in preferences. addPoint passes each point that
 * has an altitude to updateStatistics. That method checks the point against a window of at most
 * five recently accepted points, rejects near-duplicates of the oldest one, and updates distance,
 * moving time, speed and altitude totals kept in meters, seconds and kph. Getters and the static
 * format methods convert those stored values when read. They use unit settings, localized suffixes
 * and one NumberFormat, all held in static fields that configure and the constructor fill and that
 * every instance shares.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.content.Context;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TrackingData
{
    /**
     * Re-reads the static unit settings and replaces the shared NumberFormat, so building any
     * instance reapplies the current preferences to formatting everywhere.
     */
    public TrackingData()
    {
        initialize();

        numberFormat = NumberFormat.getInstance();
    }

    public ArrayList<TrackPoint> getTrackPoints()
    {
        return trackPoints;
    }

    /**
     * During updateStatistics this still returns the previous point, because the new point is
     * appended to recentPoints only after updateStatistics returns.
     */
    public TrackPoint getLastPoint()
    {
        return recentPoints.size() == 0 ? null : recentPoints.get(recentPoints.size() - 1);
    }

    private TrackPoint findLastPoint()
    {
        return recentPoints.size() == 0 ? null : recentPoints.get(recentPoints.size() - 1);
    }

    public void addPoint(TrackPoint item)
    {
        // Points without altitude are dropped entirely, because the slant distance and the climb
        // and descent totals need one.
        if (item != null && item.hasAltitude())
        {
            if (updateStatistics(item))
            {
                // The new point has passed all the criteria
                recentPoints.add(item);

                // Maintain the list of recent points
                while (recentPoints.size() > sampleCount)
                {
                    // Trims from the front so the window keeps only the newest sampleCount (5)
                    // accepted points; a sixth accepted point pushes out the oldest.
                    recentPoints.remove(0);
                }
            }
            else if (recentPoints.size() < sampleCount)
            {
                recentPoints.add(item);
            }
            else
            {
                // Replace the most recent point with the item only if it is more accurate
                int index = recentPoints.size() - 1;
                // A rejected point can still replace the newest entry when its accuracy value is
                // smaller, without adding any distance or time.
                if (recentPoints.get(index).getAccuracy() > item.getAccuracy())
                {
                    recentPoints.remove(recentPoints.size() - 1);
                    recentPoints.add(item);
                }
            }
        }
    }

    private boolean updateStatistics(TrackPoint item)
    {
        // Returns false for a redundant sample; in that case it only zeroes currentSpeed and
        // possibly sets startTime. Otherwise it folds the point into every total and returns true.
        // Times are truncated to whole seconds.
        boolean isAccepted = true;

        DateTime time = new DateTime(item.getTime());
        long currentTime = time.getMillis() / 1000;

        // Set the starting time
        if (startTime == 0)
        {
            // startTime is zero only before the first point after construction or reset, so that
            // first point fixes the trip start.
            startTime = currentTime;
        }

        float dx = distanceFromPrevious(item);

        // Ensure the point is far enough away from previous points
        if (dx == -1.0f)
        {
            // Ignore the point and don't update the summary statistics
            currentSpeed = 0.0f;
            isAccepted = false;
        }
        else
        {
            float speed = 0.0f;
            if (item.hasSpeed())
            {
                speed = item.getSpeed();
            }

            // The first point is special
            if (lastTime > 0)
            {
                // Credits the whole gap since the previous accepted point as moving time only when
                // the reported speed (0 if absent) is at least 0.1. For example, points at 100 s
                // and 112 s with speed 2.0 add 12 s; the first point has no previous time and adds
                // nothing.
                if (speed >= speedThreshold)
                {
                    movingTime += currentTime - lastTime;
                }
            }

            lastTime = currentTime;

            // Update distances
            TrackPoint lastPoint = findLastPoint();
            if (lastPoint != null)
            {
                // dx is the horizontal step from distanceFromPrevious, and dz adds the altitude
                // change by Pythagoras: dx 30 m with a 40 m rise gives dz 50 m.
                double dy = Math.abs(item.getAltitude() - lastPoint.getAltitude());
                float dz = (float)Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy,2.0));
                // The += on these int fields narrows the float sum back to int, dropping the
                // fraction each time: 10 + 3.7 stores 13.
                totalDistance += dx;
                totalSlantDistance += dz;

                if (segmentActive)
                {
                    // Update the segment statistics
                    segmentDistance += dx;
                    segmentSlantDistance += dz;
                }
            }

            // Compute the speed
            currentSpeed = computeInstantSpeed(item);
            // Only speeds above 0.1 count toward the minimum and maximum, and a minSpeed of 0
            // means none has been recorded yet.
            if (currentSpeed > speedThreshold)
            {
                // Update the speed statistics
                if (minSpeed == 0.0f)
                {
                    minSpeed = currentSpeed;
                }
                else if (currentSpeed < minSpeed)
                {
                    minSpeed = currentSpeed;
                }

                if (currentSpeed > maxSpeed)
                {
                    maxSpeed = currentSpeed;
                }
            }

            // Compute the total average speed
            averageSpeed = computeAverageSpeed(startTime, currentTime, totalDistance);

            if (segmentActive)
            {
                // The segment average runs from resetTime, the clock reading that reset takes.
                segmentAverageSpeed  = computeAverageSpeed(resetTime, currentTime, segmentDistance);
            }

            // Altitude statistics
            currentAltitude = item.getAltitude();
            // -5000.0 marks an altitude not yet recorded, so the first accepted point sets both
            // minimum and maximum.
            if (minAltitude == -5000.0)
            {
                minAltitude = currentAltitude;
            }
            else if (currentAltitude < minAltitude)
            {
                minAltitude = currentAltitude;
            }

            if (maxAltitude == -5000.0)
            {
                maxAltitude = currentAltitude;
            }
            else if (currentAltitude > maxAltitude)
            {
                maxAltitude = currentAltitude;
            }

            // Climb and descent sum each step's altitude change by its sign: 100, 120, then 110 m
            // gives 20 m of climb and 10 m of descent; an unchanged altitude adds 0 to descent.
            if (lastAltitude > -5000.0)
            {
                if (currentAltitude > lastAltitude)
                {
                    totalClimb += currentAltitude - lastAltitude;
                }
                else
                {
                    totalDescent += lastAltitude - currentAltitude;
                }
            }

            lastAltitude = currentAltitude;
        }

        return isAccepted;
    }

    /**
     * Calculate the instantaneous speed.
     * @param point Most recent point
     * @return Speed in KPH
     */
    private float computeInstantSpeed(TrackPoint point)
    {
        float speed = 0.0f;
        if (point != null)
        {
            // Calculate speed based on recent points
            TrackPoint lastPoint = getLastPoint();
            // With a previous point, speed comes from the straight-line distance and the
            // whole-second gap between the two fixes; the reported speed is used only when there
            // is no previous point.
            if (lastPoint == null)
            {
                if (point.hasSpeed())
                {
                    speed = point.getSpeed();
                }
            }
            else
            {
                speed = computeAverageSpeed(
                        lastPoint.getTime() / 1000,
                        point.getTime() / 1000,
                        lastPoint.distanceTo(point));
            }
        }
        return speed;
    }

    /**
     * Compute the average speed.
     * @param startTime Starting time
     * @param endTime Ending time
     * @param distance Total distance in meters
     * @return Speed in kph
     */
    private float computeAverageSpeed(long startTime, long endTime, double distance)
    {
        float speed = 0.0f;
        // A zero time on either side gives 0. Otherwise meters per second times 3.6 gives kph: 100
        // m over 20 s is 18 kph.
        if (startTime != 0 && endTime != 0)
        {
            speed = (float)(3.6f * distance / ((double)(endTime - startTime)));
            // Equal start and end times divide by zero, giving NaN for 0 m or infinity otherwise,
            // and both become 0. This is how the first point's average comes out as 0.
            if (Float.isNaN(speed) || Float.isInfinite(speed))
            {
                speed = 0.0f;
            }
        }

        return speed;
    }

    /**
     * Calculate distance from most recently accepted point.
     * @param point New track point
     * @return Distance in meters from last point
     */
    private float distanceFromPrevious(TrackPoint point)
    {
        int size = recentPoints.size();
        float result = 0.0f;
        if (size == 0)
        {
            // This is the first point
            result = 0.0f;
        }
        else
        {
            // Once the window is full, a point within 5 m horizontally and 5 m in altitude of the
            // oldest kept point returns -1 and is treated as redundant. For example, a fix 3 m
            // away and 2 m higher than the oldest point returns -1.
            if (size >= sampleCount)
            {
                // Determine if we have a "redundant" sample based on location and altitude
                if (point.distanceTo(recentPoints.get(0)) < 5.0f &&
                    Math.abs(point.getAltitude() - recentPoints.get(0).getAltitude()) < 5.0)
                {
                    // Ignore the point and don't update the summary statistics
                    result = -1.0f;
                }
                else
                {
                    // Otherwise the step is measured to the newest kept point, not the oldest one
                    // used for the redundancy test.
                    result = point.distanceTo(recentPoints.get(size - 1));
                }
            }
            else
            {
                // We don't have enough points to filter out "redundant" samples
                result = point.distanceTo(recentPoints.get(size - 1));
            }
        }

        return result;
    }

    /**
     * Zeroes every statistic and empties the recent window but leaves trackPoints alone. It then
     * sets resetTime to the current time in seconds, which starts the segment clock.
     */
    public void reset()
    {
        segmentActive = false;
        lastAltitude = -5000.0;
        lastTime = 0;
        startTime = 0;
        resetTime = 0;
        totalDistance = 0;
        totalSlantDistance = 0;
        segmentDistance = 0;
        segmentSlantDistance = 0;
        currentSpeed = 0.0f;
        averageSpeed = 0.0f;
        maxSpeed = 0.0f;
        minSpeed = 0.0f;
        currentAltitude = -5000.0;
        maxAltitude = -5000.0;
        minAltitude = -5000.0;
        totalClimb = 0.0;
        totalDescent = 0.0;
        movingTime = 0;
        resetTime = new DateTime().getMillis()/1000;

        recentPoints.clear();
    }

    public float getCurrentSpeed()
    {
        // Speeds are stored in kph and converted on every read, so a later configure call changes
        // what these getters return.
        return convertSpeed(currentSpeed);
    }

    public float getAverageSpeed()
    {
        return convertSpeed(averageSpeed);
    }

    public float getMaxSpeed()
    {
        return convertSpeed(maxSpeed);
    }

    public float getMinSpeed()
    {
        return convertSpeed(minSpeed);
    }

    public double getCurrentAltitude()
    {
        // Returns 0 before any altitude has been recorded, instead of the -5000 marker.
        return currentAltitude == -5000.0 ? 0.0 : convertToFeet(currentAltitude);
    }

    public double getTotalClimb()
    {
        return convertToFeet(totalClimb);
    }

    public double getTotalDescent()
    {
        return convertToFeet(totalDescent);
    }

    public int getTotalDistance()
    {
        return convertIntLength(totalDistance);
    }

    public static float convertSpeed(float speedKph)
    {
        float value = 0;
        // Zero short-circuits to 0 whatever the settings.
        if (speedKph == 0)
        {
            value = (float)0;
        }
        else
        {
            if (speedType == SpeedType.Kilometers)
            {
                value = speedKph;
                if (unitType == UnitType.Imperial)
                {
                    // In Kilometers mode, imperial units multiply by 0.621388, so 100 kph reads
                    // 62.1388.
                    value = 0.621388f * value;
                }
            }
            else
            {
                // In Meters mode the value is divided by 36 and then, for imperial, multiplied by
                // 3.2808: 72 gives 2.0, or about 6.56.
                value = speedKph / 36;
                if (unitType == UnitType.Imperial)
                {
                    value = 3.2808f * value;
                }
            }
        }

        return value;
    }

    public static void configure(Context context)
    {
        // Localize label text
        westLabel = context.getString(R.string.label_west);
        eastLabel = context.getString(R.string.label_east);
        northLabel = context.getString(R.string.label_north);
        southLabel = context.getString(R.string.label_south);

        Preferences preferences = Preferences.getInstance();

        // Configure the speed type
        int value = preferences.getSpeedSystem();
        // Any preference value other than 0 selects Meters speed or Imperial units.
        speedType = value == 0 ? SpeedType.Kilometers : SpeedType.Meters;

        // Configure the unit type
        value = preferences.getUnitSystem();
        unitType = value == 0 ? UnitType.Metric : UnitType.Imperial;

        if (unitType == UnitType.Metric)
        {
            // Each suffix starts with a space so it can be appended directly after a formatted
            // number.
            altitudeSuffix = " " + context.getString(R.string.meters);
            lengthSuffix = " " + context.getString(R.string.meters);
            distanceSuffix = " " + context.getString(R.string.kilometers);

            if (speedType == SpeedType.Kilometers)
            {
                speedSuffix = " " + context.getString(R.string.kilometers_hour);
            }
            else
            {
                speedSuffix = " " + context.getString(R.string.meters_hour);
            }
        }
        else
        {
            // Imperial (English)
            altitudeSuffix = " " + context.getString(R.string.feet);
            lengthSuffix = " " + context.getString(R.string.feet);
            distanceSuffix = " " + context.getString(R.string.miles);

            if (speedType == SpeedType.Kilometers)
            {
                speedSuffix = " " + context.getString(R.string.miles_hour);
            }
            else
            {
                speedSuffix = " " + context.getString(R.string.feet_hour);
            }
        }
    }

    public static void initialize()
    {
        // Reads preferences and strings through the application context, so AppBase must already
        // have one when the class is first initialized.
        configure(AppBase.getAppContext());
    }

    private static void setFractionDigits(int digits)
    {
        // Each formatter sets its own digit count first, because numberFormat is one static object
        // shared by all of them and a previous call's setting would otherwise carry over.
        numberFormat.setMinimumFractionDigits(digits);
        numberFormat.setMaximumFractionDigits(digits);
    }

    private static double convertToFeet(double value)
    {
        double result = value;

        // Metric returns meters unchanged; imperial multiplies by 3.2808, so 100 m reads 328.08.
        if (value == 0)
        {
            result = (double)0;
        }
        else if (unitType == UnitType.Imperial)
        {
            result = 3.2808001f * value;
        }

        return result;
    }

    private int convertIntLength(int value)
    {
        int result = value;

        if (value == 0)
        {
            result = (int)0;
        }
        else if (unitType == UnitType.Imperial)
        {
            // The imperial result is truncated to int: 10 m becomes 32.
            result = (int)(3.2808f * value);
        }

        return result;
    }

    public static String formatNumber(double value)
    {
        setFractionDigits(0);

        if (unitType == UnitType.Imperial)
        {
            // Expects a length in meters. The output has no decimals and NumberFormat rounds, so
            // 1.5 m shown in imperial is 4.92 ft, printed as 5.
            value *= 3.2808001f;
        }

        return numberFormat.format(value);
    }

    public static String formatAltitude(double meters)
    {
        setFractionDigits(0);

        double value = convertToFeet(meters);

        return numberFormat.format(value) + altitudeSuffix;
    }

    public static String formatLength(double meters)
    {
        setFractionDigits(0);

        // formatNumber already converts to the configured unit
        return formatNumber(meters) + lengthSuffix;
    }

    public static String formatDistance(double meters, boolean addLineBreak)
    {
        String lineBreak = "";
        if (addLineBreak)
        {
            // The newline puts the suffix on its own line below the number.
            lineBreak = "\n";
        }

        return formatKilometers(meters) + lineBreak + distanceSuffix;
    }

    public static String formatDistanceLine(double meters)
    {
        return formatDistance(meters, true);
    }

    public static String formatKilometers(double meters)
    {
        setFractionDigits(1);

        // Formats with one decimal: 12345 m shows as 12.3 in metric, or 12.345 × 0.621388 ≈ 7.67,
        // printed as 7.7, in imperial.
        double value = meters / 1000.0;

        if (unitType == UnitType.Imperial)
        {
            value *= 0.6213880181312561f;
        }

        return numberFormat.format(value);
    }

    public static String getWestLabel()
    {
        return westLabel;
    }

    public static String getEastLabel()
    {
        return eastLabel;
    }

    public static String getNorthLabel()
    {
        return northLabel;
    }

    public static String getSouthLabel()
    {
        return southLabel;
    }

    public enum SpeedType
    {
        Kilometers,
        Meters;
    }

    public enum UnitType
    {
        Metric,
        Imperial;
    }

    public static UnitType getUnitType()
    {
        return unitType;
    }

    public static String getAltitudeSuffix()
    {
        return altitudeSuffix;
    }

    public static String getLengthSuffix()
    {
        return lengthSuffix;
    }

    public static String getDistanceSuffix()
    {
        return distanceSuffix;
    }

    public static String getSpeedSuffix()
    {
        return speedSuffix;
    }

    // Conversion defaults
    private static String northLabel;
    private static String southLabel;
    private static String eastLabel;
    private static String westLabel;
    private static UnitType unitType;
    private static String altitudeSuffix;
    private static String lengthSuffix;
    private static String distanceSuffix;
    private static String speedSuffix;

    private static SpeedType speedType = SpeedType.Kilometers;
    /**
     * Created during class initialization, after speedType's initializer, so the configure call in
     * its constructor decides speedType. numberFormat and the other statics without initializers
     * keep what that constructor assigns.
     */
    private static TrackingData instance = new TrackingData();

    private ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    /**
     * Size of the recent-point window; the redundancy check in distanceFromPrevious starts only
     * once the window is full.
     */
    private final int sampleCount = 5;
    private final int windowSize = 5;
    /**
     * Minimum reported speed for moving time, and the bound computed speed must exceed to count
     * toward min and max.
     */
    private final float speedThreshold = 0.1f;
    private ArrayList<TrackPoint> recentPoints = new ArrayList<TrackPoint>();
    private static NumberFormat numberFormat;

    /**
     * Times in whole seconds; zero means not yet set.
     */
    private long startTime = 0;
    private long resetTime = 0;
    private long lastTime = 0;
    /**
     * Distances in meters, held as int.
     */
    private int totalDistance = 0;
    private int totalSlantDistance = 0;
    private int segmentDistance = 0;
    private int segmentSlantDistance = 0;
    private float currentSpeed = 0.0f;
    private float averageSpeed = 0.0f;
    private float segmentAverageSpeed = 0.0f;
    private float maxSpeed = 0.0f;
    private float minSpeed = 0.0f;
    /**
     * -5000.0 marks an altitude that has not been recorded yet.
     */
    private double currentAltitude = -5000.0;
    private double maxAltitude = -5000.0;
    private double minAltitude = -5000.0;
    private double lastAltitude = -5000.0;
    private double totalClimb = 0.0;
    private double totalDescent = 0.0;
    private long movingTime = 0;

    // Whether the segment data is valid
    private boolean segmentActive = false;
}
