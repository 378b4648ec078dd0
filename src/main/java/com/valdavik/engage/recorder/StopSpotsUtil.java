/*
 * Keeps a bounded history of places where trips stopped and tests whether a location lies near
 * enough of them. addLocation stores the location as a stop spot dated now, then deletes the
 * oldest spots until no more than the configured maximum remain. isCloseToStopSpots counts the
 * stored spots within the configured range and returns true once the configured minimum is
 * reached. Both methods work on the application's stop-spot DAO session.
 */
package com.valdavik.engage.recorder;

import android.location.Location;
import android.util.Log;

import com.valdavik.engage.StopSpots.DaoSession;
import com.valdavik.engage.StopSpots.StopSpot;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StopSpotsUtil {
    private static final String TAG = StopSpotsUtil.class.getSimpleName();

    public static void addLocation(Location location) {
        Log.d(TAG, String.format("addLocation - %s", (location == null ? null : location.toString())));
        if (location != null) {
            int maxStopSpots = UbiSettings.Config.TripRecorder.getMaxStopSpots();
            DaoSession db = UbiApplication.getStopDaoSession();
            // load existing stop spots
            List<StopSpot> stopSpots = db.getStopSpotDao().loadAll();
            // get current date
            Date now = new Date();
            // insert stop spot
            StopSpot stopSpot = new StopSpot(null, location.getLatitude(), location.getLongitude(), now);
            // The new spot is inserted before trimming, so with a maximum of 10 and 10 spots
            // stored the list reaches 11 and one loop pass deletes the oldest; a maximum of zero
            // or less deletes every spot, the new one included.
            db.insert(stopSpot);
            // add to list
            stopSpots.add(stopSpot);
            // reduce list to max size
            while (stopSpots.size() > maxStopSpots) {
                // Null entries order first; otherwise spots order by stop date, so min returns the
                // earliest.
                StopSpot oldest = Collections.min(stopSpots, new Comparator<StopSpot>() {
                    public int compare(StopSpot lhs, StopSpot rhs) {
                        if (lhs == null && rhs != null)
                            return -1;
                        else if (lhs != null && rhs == null)
                            return 1;
                        else
                            return lhs.getStopDate().compareTo(rhs.getStopDate());
                    }
                });

                stopSpots.remove(oldest);
                db.delete(oldest);
            }
            Log.d(TAG, String.format("addLocation - %d", (stopSpots == null ? 0 : stopSpots.size())));
        }
    }

    public static boolean isCloseToStopSpots(Location location) {
        if (location != null) {
            DaoSession db = UbiApplication.getStopDaoSession();
            // load existing stop spots
            List<StopSpot> stopSpots = db.getStopSpotDao().loadAll();

            int inCount = 0;
            int minStopSpots = UbiSettings.Config.TripRecorder.getMinStopSpots();
            float stopSpotRange = UbiSettings.Config.TripRecorder.getStopSpotsRange();
            for (StopSpot s : stopSpots) {
                // Each spot becomes a bare Location so that the platform's distanceTo gives the
                // distance in metres.
                Location stopLocation = new Location("");
                stopLocation.setLatitude(s.getLatitude());
                stopLocation.setLongitude(s.getLongitude());
                float distance = location.distanceTo(stopLocation);
                if ((distance) < stopSpotRange) {
                    inCount += 1;
                }
                // The check runs after every spot, so with a minimum of 3 the scan stops at the
                // third spot in range; a minimum of zero or less returns true on the first spot,
                // and an empty table gives false.
                if (inCount >= minStopSpots) {
                    Log.d(TAG, "isCloseToStopSpots - Is Close");
                    return true;
                }
            }
            Log.d(TAG, String.format("isCloseToStopSpots - Within %d", inCount));
        }
        return false;
    }
}
