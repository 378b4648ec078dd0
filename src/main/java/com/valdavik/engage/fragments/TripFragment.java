/*
 * Shows a live trip screen: speed, elapsed time, distance, and a map with the driven path and a
 * car marker, plus one start/stop button pair that sends start or stop intents to
 * TripRecorderService. The view comes from the activity's getTripView and is reused, so
 * onCreateView only looks up widgets and the map, and onDestroyView detaches the view again.
 * onResume builds per-visit state (segment list, click listener, connection receiver), redraws the
 * running trip from the service's map points and registers as recorder callback; onPause tears
 * that state down. The recorder callbacks and a one-second Timer drive the display, and every text
 * or map change is posted to the activity's handler.
 */
package com.valdavik.engage.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bw.classes.date.TimeSpan;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.TripData.TripEvent;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.UnitConversions;
import com.valdavik.engage.recorder.TripRecorderCallback;
import com.valdavik.engage.recorder.TripRecorderConnection;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.test.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives tripStarted, tripStopped and eventReceived from the recorder service while registered
 * between onResume and onPause.
 */
public class TripFragment extends Fragment implements TripRecorderCallback {
    private static final String TAG = "TripFragment";
    MainActivity mActivity;
    TextView mSpeed, mTripTime, mTotalDistance, mSpeedUnit;
    /**
     * Raw "totaldistance" of the last GPS event, in the unconverted unit; a repeated value means
     * no movement, so no map update is made.
     */
    double mLastDistance;
    Timer mRefreshTimer;
    boolean mVisible;
    SupportMapFragment mMapFragment;
    GoogleMap mMap;
    /**
     * GPS "time" value from the last fix; the timer compares it with System.currentTimeMillis to
     * spot a stale speed.
     */
    long mLastGPSTimestamp;
    Marker mCurrent;
    /**
     * Recreated in onResume and set to null in onPause, so segments are only added while the
     * fragment is resumed.
     */
    ArrayList<Polyline> mLineSegments;
    /**
     * Previous map point; while null, the next fix only records its position and draws no segment.
     */
    Pair<Double,Double> mLastLocation;
    AlertDialog mDialog;
    Drawable mOrigStartBackground;
    View.OnClickListener mButtonListener;
    Button mStart, mStop;
    /**
     * Owned by the activity and handed back on each onCreateView, which is why onDestroyView
     * removes it from its parent.
     */
    View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (MainActivity) getActivity();
        Pair<View,Boolean> res = mActivity.getTripView();
        mView = res.first;
        mStart = (Button) mView.findViewById(R.id.btnStart);
        mStop = (Button) mView.findViewById(R.id.btnStop);
        mSpeed = (TextView) mView.findViewById(R.id.tvSpeed);
        mTripTime = (TextView) mView.findViewById(R.id.tvTripTime);
        mTotalDistance = (TextView) mView.findViewById(R.id.tvTripDistance);
        mSpeedUnit = (TextView) mView.findViewById(R.id.tvSpeedUnit);
        mMapFragment = ((SupportMapFragment)getFragmentManager().findFragmentById(R.id.tripMap));
        if (mMapFragment != null) {
            // getMap can return null when the map is not ready, so every later map step checks
            // mMap first.
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // When idle, only a plain marker is shown at the last known position, trying GPS
                // and then network; with no fix from either, the camera stays where it is.
                if (!isRecording()) {
                    Location currentLoc = ((LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (currentLoc == null)
                        currentLoc = ((LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (currentLoc != null) {
                        LatLng myLocation = new LatLng(currentLoc.getLatitude(),currentLoc.getLongitude());
                        mCurrent = mMap.addMarker(new MarkerOptions().position(myLocation));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 14.0f));
                    }
                }
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mVisible = true;
        // -1 differs from any distance the service reports, so the first GPS event after a resume
        // always moves the map.
        mLastDistance = -1;
        // Must exist before setupMapOnResume, which adds the rebuilt path to it.
        mLineSegments = new ArrayList<>();
        mSpeedUnit.setText(mActivity.getString(UbiSettings.Preferences.useEnglishUnits() ? R.string.mph : R.string.kph));

        // One listener serves both buttons and acts on the recording state at click time, not on
        // which button was pressed.
        mButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isRecording = mActivity.isRecording();
                if (isRecording) {
                    // A dialog still open from an earlier click is dismissed so two prompts never
                    // stack.
                    if (mDialog != null)
                        mDialog.dismiss();
                    mDialog = new AlertDialog.Builder(mActivity)
                            .setMessage("Are you sure you want to stop recording?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.startService(new Intent(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING).setClass(mActivity, TripRecorderService.class).putExtra(TripRecorderConstants.EXTRA_STOP_REASON, TripRecorderConstants.StopReason.MANUAL));
                                    UbiSettings.Config.TripStarter.setIsMoving(true,true,true,true);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }else {
                    mActivity.startService(new Intent(TripRecorderConstants.ACTION_START_TRIP_RECORDING).setClass(mActivity, TripRecorderService.class).putExtra(TripRecorderConstants.EXTRA_START_REASON, TripRecorderConstants.StartReason.MANUAL));
                    UbiSettings.Config.TripStarter.setIsMoving(false,false,true,false);
                }
                // startService is asynchronous, so the state may not have changed yet; tripStarted
                // and tripStopped call setupStartStop again once the service reports.
                setupStartStop();
            }
        };
        mStart.setOnClickListener(mButtonListener);

        mStop.setOnClickListener(mButtonListener);

        setupMapOnResume();
        // The service may not be bound yet; the receiver below registers the callback once it
        // connects.
        if (mActivity.getRecorderService() != null)
            mActivity.getRecorderService().setCallback(this);
        setupStartStop();
        if (isRecording()) {
            startRefreshTimer();
        }

        // On connect, the fragment becomes the callback and, if a trip is running, tripStarted
        // resets the map for it; a disconnect is handled as a stopped trip.
        mRecorderConnect = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TripRecorderConnection.ACTION_ON_CONNECT.equals(intent.getAction())) {
                    mActivity.getRecorderService().setCallback(TripFragment.this);
                    if (mActivity.isRecording())
                        tripStarted(mActivity.getRecorderService().getCurrentTrip(), null);
                }else if (TripRecorderConnection.ACTION_ON_DISCONNECT.equals(intent.getAction())) {
                    tripStopped(null, null);
                }
            }
        };
        mActivity.registerReceiver(mRecorderConnect, new IntentFilter(TripRecorderConnection.ACTION_ON_CONNECT));
        mActivity.registerReceiver(mRecorderConnect, new IntentFilter(TripRecorderConnection.ACTION_ON_DISCONNECT));
    }

    @Override
    public void onPause() {
        try {
            // The callback is removed before the fields below are cleared. The body sits in try so
            // that super.onPause still runs in finally if a step throws.
            mVisible = false;
            if (mActivity != null && mActivity.getRecorderService() != null)
                mActivity.getRecorderService().removeCallback(this);
            mActivity.unregisterReceiver(mRecorderConnect);
            stopRefreshTimer();
            mStart.setOnClickListener(null);
            mStop.setOnClickListener(null);
            mButtonListener = null;
            // Clearing the last point and segments means the next onResume redraws the path from
            // the service's full point list.
            mLastLocation = null;
            mLineSegments = null;
            mRecorderConnect = null;
        } catch (Exception e) {
            Log.e(TAG, "onPause", e);
        } finally {
            super.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Map drawings are cleared before the shared view leaves its parent, so a later instance
        // starts from an empty map.
        if (mMap != null)
            mMap.clear();
        ViewGroup parentViewGroup = (ViewGroup) mView.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(mView);
        }
    }

    /**
     * Redraws the whole recorded path as one red polyline, puts the car marker on its last point,
     * and centres the camera there with the current bearing. It then stores that point in
     * mLastLocation so the next fix joins onto the path. With no points the map is left cleared
     * with no marker.
     */
    private void setupMapOnResume() {
        if (mMap != null && isRecording()) {
            // (re)setup the current trip
            ArrayList<LatLng> mapPoints = mActivity.getRecorderService().getMapPoints();
            mMap.clear();
            mCurrent = null;
            if (mapPoints != null && mapPoints.size() > 0) {
                LatLng current = mapPoints.get(mapPoints.size()-1);
                mLineSegments.add(mMap.addPolyline(new PolylineOptions().add(mapPoints.toArray(new LatLng[0])).color(Color.RED)));
                if (mCurrent == null) {
                    // The car image is scaled to half size with integer division (for example
                    // 64x48 becomes 32x24) and anchored at its centre so it sits on the point.
                    Bitmap orig = ((BitmapDrawable)getActivity().getResources().getDrawable(R.drawable.car)).getBitmap();

                    Bitmap car = Bitmap.createScaledBitmap(orig, orig.getWidth()/2, orig.getHeight()/2, false);
                    mCurrent = mMap.addMarker(new MarkerOptions()
                            .position(current)
                            .icon(BitmapDescriptorFactory.fromBitmap(car))
                            .anchor(0.5f, 0.5f));
                }else {
                    mCurrent.setPosition(current);
                }
                // Bearing is kept as it is, since the stored points carry no heading.
                float targetBearing = mMap.getCameraPosition().bearing;
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(mMap.getCameraPosition()).target(current).bearing(targetBearing).build()));
                mLastLocation = new Pair<>(current.latitude, current.longitude);
            }
        }
    }

    private boolean isRecording() {
        return mActivity.isRecording();
    }

    private void setupStartStop() {
        if (isRecording()) {
            mStop.setVisibility(View.VISIBLE);
            mStart.setVisibility(View.GONE);
        }else {
            mStart.setVisibility(View.VISIBLE);
            mStop.setVisibility(View.GONE);
        }
    }

    /**
     * Like updateTime and updateTotalDistance, this posts the change to the activity's handler, so
     * it can be called from the Timer thread or a recorder callback.
     */
    private void updateSpeed(final String text) {
        mActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mSpeed.setText(text);
            }
        });
    }

    private void updateTime(final String text) {
        mActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mTripTime.setText(text);
            }
        });
    }

    private void updateTotalDistance(final String text) {
        mActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mTotalDistance.setText(text);
            }
        });
    }

    /**
     * Draws one red two-point segment from the previous point to the new one, moves or creates the
     * car marker and recentres the camera. A negative bearing keeps the camera's current bearing;
     * for example, 90 turns the view to 90 degrees.
     */
    private void updateMap(final double latitude, final double longitude, final float bearing) {
        mActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mMap != null) {
                        if (mLastLocation != null) {
                            LatLng current = new LatLng(latitude, longitude);
                            mLineSegments.add(mMap.addPolyline(new PolylineOptions()
                                    .add(new LatLng(mLastLocation.first, mLastLocation.second), current)
                                    .color(Color.RED)));
                            if (mCurrent == null) {
                                Bitmap orig = ((BitmapDrawable)getActivity().getResources().getDrawable(R.drawable.car)).getBitmap();
                                Bitmap car = Bitmap.createScaledBitmap(orig, orig.getWidth()/2, orig.getHeight()/2, false);
                                mCurrent = mMap.addMarker(new MarkerOptions()
                                        .position(current)
                                        .icon(BitmapDescriptorFactory.fromBitmap(car))
                                        .anchor(0.5f, 0.5f));
                            }else {
                                mCurrent.setPosition(current);
                            }
                            // Keep the current camera bearing unless a bearing was supplied
                            float targetBearing = mMap.getCameraPosition().bearing;
                            if (bearing >= 0.0)
                                targetBearing = bearing;
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(mMap.getCameraPosition()).target(current).bearing(targetBearing).build()));
                        }
                        // Stored even when no segment was drawn, so the first fix after a reset
                        // becomes the start of the new path.
                        mLastLocation = new Pair<Double, Double>(latitude, longitude);
                    }
                }catch (Exception e) {
                    // Errors are logged and the posted update is dropped.
                    Log.e(TAG, "updateMap", e);
                }
            }
        });
    }

    /**
     * A timer is created only if none is running, so repeated tripStarted calls don't stack
     * timers; it ticks every 1000 ms starting at once.
     */
    private void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer("TripRefresh");
            mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        TimeSpan ts = new TimeSpan((int) (System.currentTimeMillis() - mActivity.getRecorderService().getCurrentTrip().getStartDate().getTime()));
                        // Each part is zero-padded to two digits, so 1 hour, 2 minutes and 5
                        // seconds shows as "01:02:05".
                        updateTime(String.format(Locale.US, "%02d:%02d:%02d", ts.getHours(), ts.getMinutes(), ts.getSeconds()));
                        // After more than 5000 ms without a GPS fix, the speed shows dashes
                        // instead of a stale value.
                        if (System.currentTimeMillis() - mLastGPSTimestamp > 5000) {
                            updateSpeed(mActivity.getString(R.string.two_dashes));
                        }
                    }catch (Exception e) {

                    }
                }
            }, 0, 1000);
        }
    }

    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared to let
            // startRefreshTimer build a fresh one.
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    @Override
    public void tripStarted(TripDetails trip, String reason) {
        setupStartStop();
        startRefreshTimer();
        if (mMap != null) {
            // A new trip clears the old path, marker and last point, so its first fix starts a
            // fresh path instead of joining the previous trip's last point.
            mCurrent = null;
            mLastLocation = null;
            mMap.clear();
        }
    }

    @Override
    public void tripStopped(TripDetails trip, String reason) {
        // Called with null arguments on service disconnect; the constant-first equals keeps a null
        // reason from failing.
        stopRefreshTimer();
        setupStartStop();
        updateSpeed(mActivity.getString(R.string.two_dashes));
        // The low-battery notice appears only while the fragment is visible.
        if (mVisible && TripRecorderConstants.StopReason.LOW_BATTERY.equals(reason)) {
            new AlertDialog.Builder(getActivity()).setTitle("Low Battery").setMessage("Trip recording has stopped due to low battery. Please plug the device into a power source.").setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    public void eventReceived(TripDetails trip, TripEvent event, Bundle rawData) {
        // Elapsed time is refreshed on every event, but speed, distance and the map change only
        // for GPS events.
        TimeSpan ts = new TimeSpan((int)(System.currentTimeMillis()-trip.getStartDate().getTime()));
        updateTime(String.format(Locale.US, "%02d:%02d:%02d",ts.getHours(),ts.getMinutes(),ts.getSeconds()));
        if (event.getEventId() == TripRecorderConstants.EventId.GPS) {
            boolean engUnits = UbiSettings.Preferences.useEnglishUnits();
            mLastGPSTimestamp = rawData.getLong("time");
            // Speed is scaled from meters per second to mph or km/h. For example, 10 m/s shows as
            // 22 mph or 36 km/h.
            double speed = rawData.getFloat("speed") * (engUnits ? UnitConversions.MS_TO_MPH : UnitConversions.MS_TO_KMH);
            double totalDistance = rawData.getDouble("totaldistance") * (engUnits ? UnitConversions.M_TO_MI : UnitConversions.M_TO_KM);
            // "%.0f" rounds the speed to a whole number, for example 22.37 shows as "22"; distance
            // uses "%.1f", so 12.345 shows as "12.3".
            updateSpeed(String.format(Locale.US, "%.0f",speed));
            updateTotalDistance(String.format(Locale.US,"%.1f %s",totalDistance, mActivity.getString( engUnits ? R.string.mi : R.string.km)));
            // The comparison uses raw distance, so repeated fixes with no distance gained add no
            // zero-length segments.
            if (mMap != null && mLastDistance != rawData.getDouble("totaldistance")) {
                double latitude = rawData.getDouble("latitude");
                double longitude = rawData.getDouble("longitude");
                updateMap(latitude,longitude,
                        rawData.getBoolean("hasbearing", false) ? rawData.getFloat("bearing") : -1);
            }
            // Stored after the comparison, so the next event is checked against this one.
            mLastDistance = rawData.getDouble("totaldistance");
        }
    }

    /**
     * Handles connect and disconnect the same way as the receiver built in onResume, which
     * replaces this instance before registering.
     */
    private BroadcastReceiver mRecorderConnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TripRecorderConnection.ACTION_ON_CONNECT.equals(intent.getAction())) {
                mActivity.getRecorderService().setCallback(TripFragment.this);
                if (mActivity.isRecording())
                    tripStarted(mActivity.getRecorderService().getCurrentTrip(), null);
            }else if (TripRecorderConnection.ACTION_ON_DISCONNECT.equals(intent.getAction())) {
                tripStopped(null, null);
            }
        }
    };
}
