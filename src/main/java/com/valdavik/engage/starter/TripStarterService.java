/*
 * Wakes the device on an alarm to decide whether the user has started travelling, and if so asks
 * TripRecorderService to start recording. ACTION_START_LOCATION_SCAN begins a scan that can pass
 * through three stages: a short accelerometer and magnetometer sample, a network-location check
 * against a reference point (mFinalLocation), and a GPS scan judged by reported speed or by
 * distance over time. Each scan ends by starting a recording or by setting the next alarm, whose
 * delay depends on the battery and plug state. Commands, location listeners, sensor callbacks and
 * broadcast receivers run on one HandlerThread, where the shared scan fields live. Between alarms,
 * a passive location listener can also start a recording or a GPS scan.
 */
package com.valdavik.engage.starter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.valdavik.engage.Constants;
import com.valdavik.engage.DEBUG_UTILS;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Implements ServiceConnection so it can bind to TripRecorderService and ask whether a trip is
 * being recorded.
 */
public class TripStarterService extends Service implements ServiceConnection  {

	private static final String TAG = "TripStarterService";


    /**
     * Actions read by handleCommand. START, STOP and STOP_SENSOR arrive from the alarms set in
     * createLocationScan, createLocationStop and createSensorStop. ENABLE_LOCATION_CHANGE carries
     * a boolean under Constants.EXTRA_VALUE, and SET_FINAL_LOCATION carries a Location under
     * EXTRA_LOCATION.
     */
    public static final String ACTION_START_LOCATION_SCAN = "com.bw.farmers.engage.starter.TripStarterService.START_LOCATION_SCAN";	    
	public static final String ACTION_STOP_LOCATION_SCAN = "com.bw.farmers.engage.starter.TripStarterService.STOP_LOCATION_SCAN";	
	public static final String ACTION_ENABLE_LOCATION_CHANGE = "com.bw.farmers.engage.starter.TripStarterService.ENABLE_LOCATION_CHANGE";	    
	public static final String ACTION_STOP_SENSOR_SCAN = "com.bw.farmers.engage.starter.TripStarterService.STOP_SENSOR_SCAN";	    
	public static final String ACTION_SET_FINAL_LOCATION = "com.bw.farmers.engage.starter.TripStarterService.SET_FINAL_LOCATION";	    

	public static final String EXTRA_LOCATION = "LOCATION";	    

	/**
	 * Handed out by onBind; getService gives callers in the package this instance.
	 */
	private final TripStarterServiceBinder mBinder = new TripStarterServiceBinder(); 


    /**
     * Created and started first in onCreate, because every listener, receiver and posted command
     * uses its looper.
     */
    private HandlerThread mHandlerThread;
    private Handler mComponentHandler;

    private AlarmManager mAlarmManager = null;
    private LocationManager mLocationManager = null;
    private SensorManager mSensorManager = null;
    
    /**
     * The three PendingIntents share request code 0 but have different actions, so they stay
     * separate and cancelling one leaves the others set.
     */
    private PendingIntent mScanIntent, mStopIntent, mStopSensorsIntent;
    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Set when a GPS fix reports enough speed. stopGPSScan uses it to reset rather than increment
     * the not-moving count.
     */
    private boolean mGPSMoving;
    /**
     * False while the network stage runs. If the stop alarm finds it still false, stopGPSScan
     * falls through to a GPS scan. It is set true before any GPS scan so the next stop ends the
     * cycle.
     */
    private boolean mHadNetworkLocation;
  
    /**
     * True from performScanStart until a stage ends the scan. While it is true, createLocationScan
     * sets no alarm and the passive listener and battery receiver stay idle.
     */
    private boolean mIsScanning = false;
    /**
     * mFirstLocation and mLastLocation are the first and newest GPS fixes under 500 m accuracy.
     * mLastNetworkLocation is the previous network fix, used to detect that the position changed.
     */
    private Location mFirstLocation, mLastLocation, mLastNetworkLocation;
    /**
     * Reference point for checkHighLevel. It is set from the recorder's stop broadcast, from every
     * GPS fix with an accuracy, or from the first qualifying network fix.
     */
    private Location mFinalLocation;
    private TripRecorderService.TripRecorderBinder mTripRecorderBinder;
    private double mTotalDistance;
    /**
     * Wall-clock times from System.currentTimeMillis, not fix times; stopGPSScan divides by them
     * to get a speed.
     */
    private long mFirstTimeStamp, mLastTimeStamp;
    
	private Sensor mAccelerationSensor = null;
	/**
	 * Copies of accelerometer events from the current sensor window, checked by checkAccelData and
	 * checkAzimuthData.
	 */
	private ArrayList<TripStarterSensorEvent> mAccelData = null;
	/**
	 * Gate for onSensorChanged. Events arriving after the window closes are ignored.
	 */
	private boolean mProcessingSensors = false;
	
	private Sensor mMagneticSensor = null;
	
	private float[] mValuesAccelerometer;
	private float[] mValuesMagneticField;

	/**
	 * Outputs of SensorManager.getRotationMatrix and getOrientation, reused on every sensor event
	 * to avoid allocation.
	 */
	private float[] mMatrixR;
	private float[] mMatrixI;
	private float[] mMatrixValues;
	
	/**
	 * Inclinations in degrees within [0, 360). -1 means no reading yet.
	 */
	private float mFirstInclination = -1;
	private float mLastInclination = -1;
	private boolean mOrientationChanged = false;
	private long mFirstAccelTime;	
	
    /**
     * Stay -1 until the first battery broadcast. The settings helpers take status and plug state
     * to choose the intervals.
     */
    private int mBatteryStatus = -1, mPlugStatus = -1;
    private int mBatteryLevel = -1, mBatteryHealth = -1;

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onCreate delivers the
	 * current state at once. oldStatus and oldPlugged start at -1, which makes that first delivery
	 * count as a change.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		int oldStatus = mBatteryStatus;
		int oldPlugged = mPlugStatus;

		@Override
		public void onReceive(Context context, Intent intent) {
			mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			mPlugStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			mBatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

			int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (rawlevel >= 0 && scale >= 0) {
				// Converts to a percentage. For example, raw 45 on scale 50 gives 45 * 100 / 50 =
				// 90.
				mBatteryLevel = rawlevel * 100 / scale;
			}

			Log.d(TAG, String.format("mBatteryReceiver.onReceive %d - %d, %d",mBatteryStatus,mPlugStatus,mBatteryLevel));

			// reschedule the next scan when the charging state changes
			if (!mIsScanning && (oldStatus != mBatteryStatus || oldPlugged != mPlugStatus)) {
				// Only updated while idle, so a change that happens during a scan still triggers a
				// reschedule on the first broadcast after it.
				oldStatus = mBatteryStatus;
				oldPlugged = mPlugStatus;
				createLocationScan(getSleepInterval());
			}
		}
	};

	/**
	 * When a recording stops, the last location it used for distance becomes the reference point.
	 * handleCommand is called directly because this receiver already runs on the handler thread.
	 */
	private BroadcastReceiver mTripRecorderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, String.format("mTripRecorderReceiver.onReceive %s",intent.getAction()));

			if (TripRecorderConstants.ACTION_STOP_TRIP_RECORDING.equals(intent.getAction()) && intent.hasExtra(TripRecorderConstants.EXTRA_LAST_DISTANCE_LOCATION)) {
				handleCommand(new Intent(ACTION_SET_FINAL_LOCATION)
						.putExtra(EXTRA_LOCATION, (Parcelable) intent.getParcelableExtra(TripRecorderConstants.EXTRA_LAST_DISTANCE_LOCATION)));
			}
		}
	};
	
    @Override public IBinder onBind(Intent intent) { return mBinder; }        

	/**
	 * Order matters: the handler thread must exist before the listeners, receivers and commands
	 * that use its looper. The method ends by setting the first scan alarm.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

    	Log.d(TAG, "onCreate");
    	
        mHandlerThread = new HandlerThread(TAG); 
        mHandlerThread.start();

        mComponentHandler = new Handler(mHandlerThread.getLooper());

        mValuesAccelerometer = new float[3];
        mValuesMagneticField = new float[3];

        mMatrixR = new float[9];
        mMatrixI = new float[9];
        mMatrixValues = new float[3];		

        mScanIntent = PendingIntent.getService(this, 0, new Intent(this, TripStarterService.class)
				.setAction(ACTION_START_LOCATION_SCAN), PendingIntent.FLAG_UPDATE_CURRENT);
        
        mStopIntent = PendingIntent.getService(this, 0, new Intent(this, TripStarterService.class)
				.setAction(ACTION_STOP_LOCATION_SCAN), PendingIntent.FLAG_UPDATE_CURRENT);
        
        mStopSensorsIntent = PendingIntent.getService(this, 0, new Intent(this, TripStarterService.class)
				.setAction(ACTION_STOP_SENSOR_SCAN), PendingIntent.FLAG_UPDATE_CURRENT);		
        
        // The binder arrives later in onServiceConnected. Until then, tripIsRecording returns
        // false.
        bindService(new Intent(this, TripRecorderService.class), this, BIND_AUTO_CREATE);        
        
        mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);			        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);    

        mAccelerationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The passive provider reports fixes that other apps request, without turning on GPS
        // itself.
        if (mLocationManager != null) {
            // The passive listener, the receivers and the sensors run on the handler thread, and
            // onStartCommand hands the alarm commands to it.
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mPassiveLocationListener, mHandlerThread.getLooper());
        }

        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, mComponentHandler);                  		        
        registerReceiver(mTripRecorderReceiver, new IntentFilter(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING), null, mComponentHandler);                  		        

        createLocationScan(getSleepInterval());   
	}
	
	/**
	 * Undoes onCreate: quits the handler thread, removes all three location listeners and the
	 * sensor listener, releases the wake lock, unregisters both receivers and unbinds.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
    	
    	Log.d(TAG, "onDestroy");
    	    	
    	mHandlerThread.quit();
    	
        mLocationManager.removeUpdates(mPassiveLocationListener);    	    	        
        // A scan still running lets go of its listeners and wake lock too.
        mLocationManager.removeUpdates(mScanLocationListener);
        mLocationManager.removeUpdates(mNetworkLocationListener);
        mSensorManager.unregisterListener(mSensorListener);
        releaseWakeLock();
        unregisterReceiver(mBatteryReceiver);
        unregisterReceiver(mTripRecorderReceiver);
        
        unbindService(this);
	}

	/**
	 * START_STICKY lets the system restart the service with a null intent, which handleCommand
	 * ignores. Each command is posted, not run here.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {					
		super.onStartCommand(intent, flags, startId);

		Log.d(TAG, String.format("onStartCommand %d - %d", flags, startId));
		
		// Alarm commands run on the handler thread with the listeners and receivers, so the scan
		// state is only touched from one thread.
		mComponentHandler.post(new Runnable() {
			@Override
			public void run() {
				handleCommand(intent);
			}
		});
				
		return START_STICKY;
	}
	
	/**
	 * Returns true when newLocation is far enough from finalLocation to count as a move. For
	 * example, with range 200 and divisor 2, a fix 500 m away with 1000 m accuracy gives
	 * revDistance 700, which is not below 1000 / 2 = 500, so it returns true. With 2000 m accuracy
	 * the limit is 1000, so it returns false.
	 */
	private static boolean checkHighLevel(Location finalLocation,Location newLocation) {			
    			
		float range = UbiSettings.Config.TripStarter.getHighLevelRange();
		float distance = finalLocation.distanceTo(newLocation);
		float revDistance = distance + range;
		float divisor = UbiSettings.Config.TripStarter.getHighLevelAccuracyDivisor();
			
		Log.d(TAG, String.format("checkHighLevel R=%f,D=%f,RD=%f,D=%f",range,distance,revDistance,divisor));
		
		// Ensure first that the newly obtained location is still within the range of the last high level location
		// Otherwise we have a new high level location.
		
		if (distance < range) {
			return false;
		}
		
		// Then if we do not return false check if we moved from the last point
		// with the potential that we could have moved as much as the accuracy we obtained in the previous location
		// and are still in the range we started with.
		// So we have to check if the RangedDistance is smaller than what we can trust the GPS to tell us.
		// If so it means we could have just moved as much as the accuracy of that point + the moved range while the phone was asleep in the meantime.
		
		if (revDistance < newLocation.getAccuracy() / divisor) {
			return false;
		}					
					  					
		return true;
	}
	
	/**
	 * Dispatches on the intent action. An unknown action or a null intent does nothing.
	 */
	private void handleCommand(Intent intent) {
		Log.d(TAG, String.format("handleCommand %s",intent));
		
		if (intent != null) {							
							
			String action = intent.getAction();
			
			if (ACTION_START_LOCATION_SCAN.equals(action)) {
				performScanStart();
			} else if (ACTION_STOP_LOCATION_SCAN.equals(action)) {
				performScanStop();				
			} else if (ACTION_ENABLE_LOCATION_CHANGE.equals(action)) {
				performEnableChanged(intent.getBooleanExtra(Constants.EXTRA_VALUE, true));
			} else if (ACTION_STOP_SENSOR_SCAN.equals(action)) {
				performSensorStop(true);
			} else if (ACTION_SET_FINAL_LOCATION.equalsIgnoreCase(intent.getAction())) {
				
				// Also stored as the last network fix, so the network listener compares the next
				// fix against this point.
				Location loc = intent.getParcelableExtra(EXTRA_LOCATION);														
				mFinalLocation = loc;
				mLastNetworkLocation = loc;
	
			}
		}
	}

    /**
     * Entry point of each alarm-driven scan. It marks the scan running and holds a wake lock, then
     * picks the first stage.
     */
    private void performScanStart() {
    	
    	Log.d(TAG, String.format("performScanStart IS=%b,REC=%b,B=%b,CR=%b,ON=%b",
    			mIsScanning,
    			tripIsRecording(),
    			checkBatteryLevel(),
    			UbiSettings.Config.canRun(),
    			UbiSettings.Preferences.autostartGPSEnabled(false)
    			));
    	
    	// If a scan is already running or autostart is off, the method returns without setting
    	// another alarm.
    	if (!mIsScanning && UbiSettings.Preferences.autostartGPSEnabled(false)) { 

    		// When recording is already on, the battery is too low or the configuration forbids
    		// running, the scan is skipped and the next alarm is set.
    		if (!tripIsRecording() && checkBatteryLevel() && UbiSettings.Config.canRun()) {
	    		mIsScanning = true;    		
				acquireWakeLock();

		    	boolean skipToGPS = false;		    		    				
				
				Location lastGPSLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
				if (lastGPSLocation != null) {

					// The last GPS fix counts as already used when its time equals the reference
					// point's time.
					boolean sameLocation = mFinalLocation != null && mFinalLocation.getTime() == lastGPSLocation.getTime();
					
					// Age of the last GPS fix. For example, a fix 30 s old with a 60 s limit lets
					// the scan go straight to GPS.
					long ts = System.currentTimeMillis() - lastGPSLocation.getTime();

					// a recent, not yet used GPS fix lets us skip the sensor check
					if (!sameLocation && ts < UbiSettings.Config.TripStarter.getLastLocationMaxTimespan()) {
						skipToGPS = true;
					}
				}
				
				// Already flagged as moving, a fresh GPS fix or an emulator all skip the sensor
				// and network stages.
				if (skipToGPS || isMoving() || DEBUG_UTILS.isEmulator()) {
					// Makes the stop alarm evaluate this GPS scan instead of starting another one.
					mHadNetworkLocation = true;
		    		startGPSScan();
				} else {
		    		startSensorProcessing();
				}
    		} else {
    			createLocationScan(getSleepInterval());
    		}
    	}
	}

	/**
	 * Fired by the stop alarm. It ends either the network stage or the GPS stage, depending on
	 * mHadNetworkLocation.
	 */
	private void performScanStop() {
		Log.d(TAG, "performScanStop");
    	
		stopGPSScan();
	}
	
	/**
	 * With hadSensor false, checkPrestartData skips the motion test and goes on to the network
	 * stage.
	 */
	private void performSensorStop(boolean hadSensor) {
		Log.d(TAG, String.format("performSensorStop %b",hadSensor));
	   	
	    checkPrestartData(hadSensor);
	}
	
	/**
	 * Turning autostart on sets a fresh alarm; turning it off cancels the pending scan alarm only.
	 */
	private void performEnableChanged(boolean newValue) {
		Log.d(TAG, String.format("performEnableChanged %b",newValue));
        
		if (newValue) {
			createLocationScan(getSleepInterval());	        			
        } else {
        	mAlarmManager.cancel(mScanIntent);
        }
	}
	
	/**
	 * All three intervals come from settings keyed by battery status and plug state: the pause
	 * between scans, the wait for a first fix, and the scan length.
	 */
	private int getSleepInterval() {    	
		return UbiSettings.Config.TripStarter.getSleepInterval(mBatteryStatus,mPlugStatus);
	}
	
	private int getLockInterval() {    	
		return UbiSettings.Config.TripStarter.getLockInterval(mBatteryStatus,mPlugStatus);
	}
	
	private int getScanInterval() {    	
		return UbiSettings.Config.TripStarter.getScanInterval(mBatteryStatus,mPlugStatus);
	}

	/**
	 * Does nothing while a scan runs. The wake lock is released because the device may sleep until
	 * the alarm. Cancelling first replaces any pending alarm. For example, an interval of 300000
	 * ms wakes the device five minutes from now.
	 */
	private void createLocationScan(int interval) {
		Log.d(TAG, String.format("createLocationScan %d",interval));
    	
        if (!mIsScanning) {
			
			releaseWakeLock();
			
	    	mAlarmManager.cancel(mScanIntent);	        
				        	            	            
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.MILLISECOND, interval);                            
	        mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mScanIntent);        
        }
	}
	
	/**
	 * Re-arms the single stop alarm; each call moves the deadline to now plus interval.
	 */
	private void createLocationStop(int interval) {
		Log.d(TAG, String.format("createLocationStop %d",interval));
		
		mAlarmManager.cancel(mStopIntent);
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, interval);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mStopIntent);
	}
	
	/**
	 * The sensor interval is in nanoseconds, the unit of SensorEvent.timestamp. It is converted to
	 * milliseconds with 500 ms added, so 3,000,000,000 ns gives 3500 ms. The alarm ends the window
	 * when events stop arriving before the listener's own timeout.
	 */
	private void createSensorStop() {
		mAlarmManager.cancel(mStopSensorsIntent);	        
	    
        Calendar cal = Calendar.getInstance();
        int timespan = (int)(500 + TimeUnit.NANOSECONDS.toMillis(UbiSettings.Config.TripStarter.getSensorInterval(mBatteryStatus,mPlugStatus)));
                		        
		Log.d(TAG, String.format("createSensorStop %d",timespan));	        		                
		
        cal.add(Calendar.MILLISECOND, timespan);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mStopSensorsIntent);
	}
	
	/**
	 * Clears the accumulated track before GPS updates start, so the distance check in stopGPSScan
	 * only sees fixes from this scan.
	 */
	private void startGPSScan() {
		Log.d(TAG, "startGPSScan");
		
        mGPSMoving = false;
        
        mTotalDistance = 0;
    	mLastLocation = null;
    	mFirstLocation  = null;
    	mFirstTimeStamp = 0;
    	mLastTimeStamp = 0;
        
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mScanLocationListener,mHandlerThread.getLooper());       
        
		// In wait-for-lock mode the lock interval applies until the first fix, and the scan
		// listener then shortens it to the scan interval.
		if (UbiSettings.Config.TripStarter.getWaitForLock()) {
	    	createLocationStop(getLockInterval());
		} else {
	    	createLocationStop(getScanInterval());
		}
    }
	
	/**
	 * Network stage. When it is disabled, or the provider request throws, the scan goes straight
	 * to GPS.
	 */
	private void startHighLevelCheck() {		
		Log.d(TAG, "startHighLevelCheck");
        
        // Cleared so that a stop alarm with no usable network fix falls through to a GPS scan.
        mHadNetworkLocation = false;
        
        if (UbiSettings.Config.TripStarter.getHighLevelEnabled()) {
	        
	        try {
		        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetworkLocationListener,mHandlerThread.getLooper());            
	        	
				if (UbiSettings.Config.TripStarter.getWaitForLock()) {
			    	createLocationStop(getLockInterval());
				} else {
			    	createLocationStop(getScanInterval());
				}
	        } catch (Exception e) {
	    		startGPSScan();
	        }
        } else {
    		startGPSScan();	        	
        }
	}
	
	/**
	 * Removal errors are swallowed, since either listener may not be registered in the current
	 * stage.
	 */
	private void stopGPSScan()  {
		Log.d(TAG, "stopGPSScan");		
		
		try {
			mLocationManager.removeUpdates(mScanLocationListener);
	    } catch (Exception e) {
	    }
		try {
			mLocationManager.removeUpdates(mNetworkLocationListener);
	    } catch (Exception e) {
	    }		
	    
    	// Network stage ended without a fix under the accuracy limit: the same scan continues with
    	// GPS, keeping mIsScanning and the wake lock.
    	if (!mHadNetworkLocation) { 
    		// no network fix came in, fall back to a GPS scan
    		mHadNetworkLocation = true;
    		startGPSScan();
    	
    	} else {
    	
		    try {    
				// When the moving flag is already set, the not-moving count is reset if GPS saw
				// enough speed, or incremented otherwise.
				if (isMoving()) { // if we are registered as moving
					if (mGPSMoving) {
						UbiSettings.Config.TripStarter.setNotMovingCount(0);
					} else {
						UbiSettings.Config.TripStarter.setNotMovingCount(UbiSettings.Config.TripStarter.getNotMovingCount() +1);
					}
				} else {						    	
					// The distance check needs two different fixes. Speed is the straight-line
					// distance between them divided by the time since the first fix. For example,
					// 150 m over 30 s is 5 m/s, which starts recording when the minimum speed is
					// at most 5.
					if (mFirstLocation != null && mLastLocation != null && mFirstLocation.getTime() != mLastLocation.getTime()) {
					
						long endTime = System.currentTimeMillis();
						double d = mFirstLocation.distanceTo(mLastLocation);
						double t = (endTime - mFirstTimeStamp) / 1000.0d;
						double s = d / t;												
						double minSpeed = UbiSettings.Config.TripStarter.getMinSpeed();
						
						long timespan = mLastTimeStamp - mFirstTimeStamp;
						
			        	Log.d(TAG, String.format("stopGPSScan D=%f,RD=%f,T=%f,S=%f,TS=%f,TD=%d",d,mTotalDistance,t,s,minSpeed,timespan));	
						
						if (s >= minSpeed) {												
							startTripRecording();							
							// The finally block still runs after this return, so the state is
							// reset and the next alarm is set even when a recording starts.
							return;
						}
					}
			        
				}										
		    } finally {
		        // Every evaluated GPS or network result ends here: the track is cleared, the scan
		        // is marked over and the next scan is scheduled.
		        mFirstLocation = mLastLocation = mLastNetworkLocation = null;
		        mTotalDistance = 0;
		        mFirstTimeStamp = mLastTimeStamp = 0;
		        mIsScanning = false;
		        
		    	createLocationScan(getSleepInterval());
		    }    	
    	} 
    }
    
	/**
	 * Ends the sensor window. A scan stops here only when sensors were used and showed neither
	 * orientation change nor acceleration, or when recording has started or the battery is low.
	 * Otherwise it continues with the network stage.
	 */
	private void checkPrestartData(boolean hadSensor) {
		Log.d(TAG, String.format("checkPrestartData %b",hadSensor));			
	    	
	    stopSensorProcessing();
	    
	    if (hadSensor && (tripIsRecording() || !checkBatteryLevel() || (!checkAzimuthData() && !checkAccelData()))) {	    	        
	    	mIsScanning = false;			
			createLocationScan(getSleepInterval());
	    	return;
	   	}
	
		startHighLevelCheck();			
	}
	
	/**
	 * Signed difference last minus initial, wrapped into about [-180, 180]. For example, 350 to 10
	 * gives d = -340, and since last < initial it returns 360 - 340 = 20. The reverse, 10 to 350,
	 * gives 340 - 360 = -20. Exactly 180 is returned as positive 180.
	 */
	private float inclinationDifference(float initial, float last) {
		float d = last - initial;				
		float a = Math.abs(d);							
		
		if (a > 180) {
			if (last > initial) {
				a -= 360;
			} else {
				a = 360 - a;
			}
		} else if (a != 180) { 
			a = d;
		}				
		
		return a;
	}
	
	/**
	 * Also cancels the sensor timeout alarm, so a window closed early by the listener does not
	 * fire a second checkPrestartData.
	 */
	private void stopSensorProcessing() {			
		Log.d(TAG, "stopSensorProcessing");
    	
		mAlarmManager.cancel(mStopSensorsIntent);
		mSensorManager.unregisterListener(mSensorListener);
						
		mProcessingSensors = false;
	}
	
	private void startSensorProcessing() {
		Log.d(TAG, "startSensorProcessing");
    	    	
    	// Missing accelerometer or magnetometer, or sensors disabled in settings, sends the scan
    	// straight on without a motion test.
    	if (mAccelerationSensor == null || mMagneticSensor == null || !UbiSettings.Config.TripStarter.getSensorEnabled()) {    
    		performSensorStop(false);
    		return;
    	}    	
    			
    	// Resets the window state; the first accelerometer event sets the start time and the first
    	// orientation reading sets mFirstInclination.
    	mOrientationChanged = false;
    	mFirstInclination = -1;    	
    	mAccelData = new ArrayList<TripStarterService.TripStarterSensorEvent>();
		mProcessingSensors = true;
				
    	// Both listeners are delivered on the handler thread. If either registration fails,
    	// performSensorStop(false) continues the scan and stopSensorProcessing unregisters
    	// whatever did register.
    	boolean hasSensor = mSensorManager.registerListener(mSensorListener, mAccelerationSensor, 
    			UbiSettings.Config.TripStarter.getAccelerometerRate(), mComponentHandler);
    		    			        	    				
		if (hasSensor) {
			hasSensor = mSensorManager.registerListener(mSensorListener, mMagneticSensor,
	    			UbiSettings.Config.TripStarter.getOrientationRate(), mComponentHandler);
	    		    			        	    				
			if (hasSensor) {
				createSensorStop();
			}
		}

		if (!hasSensor) {
			performSensorStop(hasSensor);
		}
	}

    /**
     * Does nothing when the moving flag is already set. A persisted counter cycles from 0 to
     * maxTripCount - 1, and recording starts only while it is below tripCount.
     */
    private void startTripRecording() {
    	if (!isMoving()) {
			int maxTripCount = UbiSettings.Config.TripStarter.getMaxTripCount();
			int tripCount =  UbiSettings.Config.TripStarter.getTripCount();
										
			// Example: with max 5 and trip count 3, a stored 4 becomes 0, which is below 3, so
			// recording starts. A stored 2 becomes 3, so it is skipped.
			int currentCount = (UbiSettings.Config.TripStarter.getCurrentTripCount() + 1) % maxTripCount;
		
			Log.d(TAG, String.format("startTripRecording M=%d,T=%d,C=%d,ST=%b",maxTripCount,tripCount,currentCount,checkSkipTimespan()));	    		
			
			UbiSettings.Config.TripStarter.setCurrentTripCount(currentCount);
									
			if (currentCount < tripCount) {	
				Intent serviceIntent = new Intent(this, TripRecorderService.class);			
				serviceIntent.setAction(TripRecorderConstants.ACTION_START_TRIP_RECORDING);		
				serviceIntent.putExtra(TripRecorderConstants.EXTRA_START_REASON,TripRecorderConstants.StartReason.MOVEMENT);		        			
				startService(serviceIntent);
	    	} else {
				
	    		// Skipped trips store the skip time and set the persisted moving flag, which
	    		// blocks later scans from starting again until it is cleared.
	    		UbiSettings.Config.TripStarter.setSkipTimestamp(System.currentTimeMillis());
	    		UbiSettings.Config.TripStarter.setIsMoving(true,true,true,false);
	    	}
    	}
    }
        				
	/**
	 * Stays false until the recorder binding is connected.
	 */
	private boolean tripIsRecording() {
		boolean res = false;
		
		if (mTripRecorderBinder != null) {
			res = mTripRecorderBinder.getService().isRecording();
		}
		
		Log.d(TAG, String.format("tripIsRecording %b",res));
	
		return res;
	}
	
	private boolean checkBatteryLevel() {
		int cutoffLevel = UbiSettings.Config.TripRecorder.getLowBatteryLevel(mBatteryHealth);

		Log.d(TAG, String.format("checkBatteryLevel S=%d,L=%d,C=%d",mPlugStatus,mBatteryLevel,cutoffLevel));	    			
									  			
		// Plugged in (any non-zero plug state) or at or above the cutoff. Before the first battery
		// broadcast, mPlugStatus is -1, which counts as plugged.
		return mPlugStatus != 0 || mBatteryLevel >= cutoffLevel;
	}
	
	/**
	 * No samples count as movement. Otherwise it uses the listener's flag or compares the first
	 * and last inclinations against the orientation range.
	 */
	private boolean checkAzimuthData() {				
		
		if (mAccelData == null || mAccelData.size() == 0) {	// something wrong, start tracking
			return true;
		}
		
		if (!mOrientationChanged && mFirstInclination >= 0 && mLastInclination >= 0) {
			mOrientationChanged = Math.abs(inclinationDifference(mFirstInclination,mLastInclination)) > UbiSettings.Config.TripStarter.getOrientationRange();
		}
		
		return mOrientationChanged;									
	}
	
	/**
	 * Movement if any single sample's total acceleration is outside g plus or minus range, or if
	 * the spread on any axis exceeds range. For example, with range 1.5 a magnitude of 11.5
	 * exceeds 9.81 + 1.5. X readings from -0.2 to 1.4 spread 1.6, which also counts.
	 */
	private boolean checkAccelData() {		
		
		Log.d(TAG, "checkAccelData");
		
		// ensure that something happened anyway...
		
		if (mAccelData == null || mAccelData.size() <= 0) {
			return true;
		}        	        	               
		
		// assume that if any of the 3 axes have a range above the selected value to movement
		
		double range = UbiSettings.Config.TripStarter.getAccelerationRange();
				
		// Start values far outside real readings so the first sample sets each minimum and
		// maximum.
		float minX = 99999.9f,minY = 99999.9f,minZ = 99999.9f;
		float maxX = -99999.9f,maxY = -99999.9f,maxZ = -99999.9f;
		
		
		for (TripStarterSensorEvent ad : mAccelData) {
			
			if (ad.values[0] > maxX) maxX = ad.values[0];
			if (ad.values[1] > maxY) maxY = ad.values[1];
			if (ad.values[2] > maxZ) maxZ = ad.values[2];
			
			if (ad.values[0] < minX) minX = ad.values[0];
			if (ad.values[1] < minY) minY = ad.values[1];
			if (ad.values[2] < minZ) minZ = ad.values[2];
			
			double g = Math.sqrt(Math.pow(ad.values[0], 2.0d) + Math.pow(ad.values[1], 2.0d) + Math.pow(ad.values[2], 2.0d));
			
			if (g > SensorManager.GRAVITY_EARTH + range || g < SensorManager.GRAVITY_EARTH - range) {
				return true;
			}
			
			if (maxX - minX > range) {
				return true;
			}
			
			if (maxY - minY > range) {
				return true;
			}
			
			if (maxZ - minZ > range) { 
				return true;
			}						        				
		}
		
		return false;
    }
    
    /**
     * A partial wake lock keeps the CPU running during a scan while the screen may stay off. An
     * existing lock object is reused and only acquired when not held. Runtime errors are logged,
     * not thrown.
     */
    private void acquireWakeLock() {
        try {
        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        	if (pm == null) {
        		Log.e(TAG, "Power manager not found!");
        	} else {
	        	if (mWakeLock == null) {
	    	        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);
	        		if (mWakeLock == null) {
	        			Log.e(TAG, "Could not create wake lock (null).");
	        			return;
	        		}
	        	}
	
	            if (!mWakeLock.isHeld()) {
	                mWakeLock.acquire();
	                if (!mWakeLock.isHeld()) {
	                	Log.e(TAG, "Could not acquire wake lock.");
	                }
	            }
        	}
        } catch (final RuntimeException e) {
			Log.e(TAG, "Caught unexpected exception: " + e.getMessage(), e);
        }
    }
    
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			try {
				mWakeLock.release();
			} catch (Exception e) {
				Log.d(TAG, "releaseWakeLock", e);
			}
					
			// Dropped after release, so the next acquireWakeLock creates a new lock.
			mWakeLock = null;
		}
	}
	
	/**
	 * Network-stage listener. Removed after the first fix that differs from the previous one, or
	 * by stopGPSScan when the stop alarm fires.
	 */
	private final LocationListener mNetworkLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, String.format("mNetworkLocationListener.onStatusChanged %s - %d",provider,status));
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, String.format("mNetworkLocationListener.onProviderEnabled %s",provider));
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, String.format("mNetworkLocationListener.onProviderDisabled %s",provider));

		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, String.format("mNetworkLocationListener.onLocationChanged %s",location.toString()));
			
			// Each fix moves the stop alarm to now plus the scan interval while waiting for lock.
			if (UbiSettings.Config.TripStarter.getWaitForLock()) {
				createLocationStop(getScanInterval());
			}
			
			// Only fixes better than the high-level accuracy limit count. Marking one as seen
			// makes the stop alarm end the cycle instead of starting GPS.
			if (location.hasAccuracy() && location.getAccuracy() < UbiSettings.Config.TripStarter.getHighLevelMaxAccuracy()) {
				
				mHadNetworkLocation = true;

				// A decision needs a previous network fix, a fix taken within the last 10 s, and
				// changed coordinates. The first qualifying fix only becomes mLastNetworkLocation.
				if (location != null  && mLastNetworkLocation != null && System.currentTimeMillis() - location.getTime() < 10000 &&
						(location.getLatitude() != mLastNetworkLocation.getLatitude() || location.getLongitude() != mLastNetworkLocation.getLongitude())) {
																											
					boolean startNormalScan;
						
					// Without a reference point, any change counts as a move, and this fix becomes
					// the reference.
					if (mFinalLocation == null) {
						Log.d(TAG, "mNetworkLocationListener.onLocationChanged no final location");
						startNormalScan = true;							
	  	    			mFinalLocation = location;
					} else {
						startNormalScan = checkHighLevel(mFinalLocation,location);	
					}
					
					mLocationManager.removeUpdates(mNetworkLocationListener);
					
					Log.d(TAG, String.format("mNetworkLocationListener.onLocationChanged startNormalScan=%b", startNormalScan));
	
					// When no move is found the stop alarm set earlier is still pending. Its
					// stopGPSScan call, with mHadNetworkLocation true and mIsScanning now false,
					// schedules the next scan.
					if (startNormalScan) { 										
						startGPSScan();
					} else
						mIsScanning = false;
					
				}
				mLastNetworkLocation = location;
			}			
		}				
	};

	/**
	 * GPS-stage listener. It tracks the first and last accurate fixes and starts recording at once
	 * when a fix reports enough speed.
	 */
	private final LocationListener mScanLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, String.format("mScanLocationListener.onStatusChanged %s - %d",provider,status));
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, String.format("mScanLocationListener.onProviderEnabled %s",provider));

		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, String.format("mScanLocationListener.onProviderDisabled %s",provider));

		}
		
		@Override
		public void onLocationChanged(Location location) {
			
			Log.d(TAG, String.format("mScanLocationListener.onLocationChanged %s",location.toString()));

			// On an emulator, fixes get the current time, a fixed accuracy and a speed derived
			// from the previous fix.
			if (DEBUG_UTILS.isEmulator() && location != null)  {
				location.setTime(System.currentTimeMillis());
				location.setAccuracy(20.0f);
				
				// derive a speed from the distance to the previous fix
				if (mLastLocation != null)					
			        location.setSpeed((float)(location.distanceTo(mLastLocation) / ((location.getTime() - mLastLocation.getTime()) / 1000.0)));
			}
						
			if (location.hasAccuracy()) {
				
				// Every fix with an accuracy becomes the reference point for later network and
				// passive checks.
				mFinalLocation = location;
				
				// The first usable fix replaces the lock wait with the shorter scan window.
				if (mFirstLocation == null && UbiSettings.Config.TripStarter.getWaitForLock()) {
			    	createLocationStop(getScanInterval());
				}
		       		
				// Fixes at 500 m accuracy or worse are ignored for distance. The first good fix
				// starts the track.
				if (mLastLocation != null && location.getAccuracy() < 500) {					
	    			mTotalDistance += mLastLocation.distanceTo(location);
	    			
	    			mLastLocation = location;
	    			mLastTimeStamp = System.currentTimeMillis();
	    		} else { 
	    			if (location.getAccuracy() < 500) {
	    				mLastLocation = location;
	    				mFirstLocation = location;
	    				mFirstTimeStamp = System.currentTimeMillis();	    				
	    			}
	    		}																
									
				// Fast enough: recording starts and the scan ends now. mHadNetworkLocation true
				// stops stopGPSScan from starting another GPS scan, and mGPSMoving makes it reset
				// the not-moving count.
				if (location.hasSpeed() && location.getSpeed() >= UbiSettings.Config.TripStarter.getMinSpeed()) {
					mGPSMoving = true;
										
					startTripRecording();
					
					mHadNetworkLocation = true;
		    		stopGPSScan();		    		
				}						        					        					
			}
		}				
	};
	
	/**
	 * Previous passive fix, used to estimate speed when a fix has none. It is cleared whenever the
	 * listener is idle, so estimates never span a scan or a recording.
	 */
	Location mLastPassiveLocation = null;
	
	private final LocationListener mPassiveLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {			
			Log.d(TAG, String.format("mPassiveLocationListener.onStatusChanged %s - %d",provider,status));			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, String.format("mPassiveLocationListener.onProviderEnabled %s",provider));
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, String.format("mPassiveLocationListener.onProviderDisabled %s",provider));
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// Runs only while idle: no recording, no scan, autostart on and not flagged as moving.
			if (!tripIsRecording() && !mIsScanning && UbiSettings.Preferences.autostartGPSEnabled(false) && !isMoving()) {
			
				Log.d(TAG, String.format("mPassiveLocationListener.onLocationChanged %s",location.toString()));

				try {
					
					double s = 0;
					
					if (location.hasSpeed()) {
						s = location.getSpeed();
					} else if (mLastPassiveLocation != null) {
						// estimate the speed from the previous passive fix
						float accuracy = location.getAccuracy() + mLastPassiveLocation.getAccuracy();
						// Example: 300 m between non-GPS fixes with accuracies 20 and 30 subtracts
						// 50, giving 250 / 25 s = 10 m/s. For GPS only 30 is subtracted, giving
						// 270 / 25 = 10.8 m/s.
						float distance = mLastPassiveLocation.distanceTo(location);
						float time = (location.getTime() - mLastPassiveLocation.getTime()) / 1000.0f;
						if (location.getProvider().equals(LocationManager.GPS_PROVIDER) ) {
							// for GPS fixes only the larger of the two accuracies is subtracted
							if (location.getAccuracy() > mLastPassiveLocation.getAccuracy()) {
								accuracy = location.getAccuracy();								
							} else {
								accuracy = mLastPassiveLocation.getAccuracy();
							}
						}
						// When the distance is within the combined accuracy, the speed stays 0.
						if ((distance - accuracy) > 0) {
							s = (distance - accuracy) / time;
						}
						Log.d(TAG, String.format("mPassiveLocationListener.onLocationChanged A=%f,D=%f,T=%f,S=%f",accuracy,distance,time,s));
					}	
					
					// Strictly above the minimum here, while the GPS listener accepts equal to it.
					if (s > UbiSettings.Config.TripStarter.getMinSpeed()) {							
						startTripRecording();
					} else {
						if (mFinalLocation != null && location.hasAccuracy() && 
								 location.getAccuracy() < UbiSettings.Config.TripStarter.getHighLevelMaxAccuracy()) {
					
							// A passive fix far enough from the reference starts a GPS scan
							// outside the alarm cycle. Setting mIsScanning keeps other scans and
							// reschedules out until it ends.
							boolean startScan = checkHighLevel(mFinalLocation,location);	
	
							if (startScan) { 
								mIsScanning = true;
								startGPSScan();											        						        		
							} 
			        	}
												
					} 					
				} finally {
			    	// Kept even when the check above throws, so the next fix can still estimate
			    	// speed.
			    	mLastPassiveLocation = location;	    		
				}
		    } else {
		    	mLastPassiveLocation = null;
			}
		}	    
	};
	
	/**
	 * Collects one window of accelerometer samples and ends it early when orientation changes
	 * sharply between readings.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {				
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.d(TAG, String.format("mSensorListener.onAccuracyChanged %s - %d",sensor.getName(),accuracy));
		}
	
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// Events queued after the window closed are dropped.
			if (!mProcessingSensors) return;
			
			switch (event.sensor.getType()) {				
			case Sensor.TYPE_ACCELEROMETER:
				// Samples are collected until an event's timestamp passes the sensor interval
				// after the first one. That event closes the window and triggers the evaluation.
				if (mAccelData.size() == 0) {
					mFirstAccelTime = event.timestamp;
					mAccelData.add(new TripStarterSensorEvent(event));					
				} else if (event.timestamp - mFirstAccelTime < UbiSettings.Config.TripStarter.getSensorInterval(mBatteryStatus,mPlugStatus)) {
					mAccelData.add(new TripStarterSensorEvent(event));											
				} else {					
					mProcessingSensors = false;
					mSensorManager.unregisterListener(this);
						
					checkPrestartData(true);
				}
				
                // The newest readings of each sensor are kept for the orientation computation
                // below, whether or not the event was stored.
                for(int i = 0; i < 3; i++)
                {
                    mValuesAccelerometer[i] = event.values[i];
                }                
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                for(int i = 0; i < 3; i++)
                {
                    mValuesMagneticField[i] = event.values[i];
                }
                
                break;
            }                        
           
            // Returns false when the stored readings cannot give a matrix. In that case the event
            // only updates the stored values.
            boolean success = mSensorManager.getRotationMatrix(mMatrixR, mMatrixI, mValuesAccelerometer, mValuesMagneticField);
                        
            if(success) {
                mSensorManager.getOrientation(mMatrixR, mMatrixValues);

                float inclination = mSensorManager.getInclination(mMatrixI);
                
                // Radians to degrees shifted into [0, 360). For example, -0.5 rad is about -28.6
                // degrees, which becomes 331.4.
                inclination = ((float) Math.toDegrees(inclination) + 360) % 360;
                                
                if (mFirstInclination < 0) {
                	mFirstInclination = inclination;
                } 
                
                if (mLastInclination >= 0) {                	
                	// A jump between consecutive readings larger than the orientation range ends
                	// the window at once. checkPrestartData then sees the flag and continues to
                	// the network stage.
                	if (Math.abs(inclinationDifference(mLastInclination,inclination)) > UbiSettings.Config.TripStarter.getOrientationRange()) {
                		
            			mOrientationChanged = true;

						mSensorManager.unregisterListener(this);

        				checkPrestartData(true);
                	} 
                }

                mLastInclination = inclination;                
            }
		}
	};
	
	/**
	 * Holds a copy of each event's values, since the framework may reuse SensorEvent objects.
	 */
	private class TripStarterSensorEvent { 
		
		 public TripStarterSensorEvent(int size) { this.values = new float[size]; }
	     
		 public TripStarterSensorEvent(SensorEvent event) {
			 this(event.values.length);
	          this.accuracy = event.accuracy;
	          this.sensor = event.sensor;
	          this.timestamp = event.timestamp;
	          for(int i = 0; i < event.values.length; i++)
	               values[i] = event.values[i];
	     }

	     public int accuracy;
	     public final float[] values;
	     public Sensor sensor;
	     public long timestamp;
	 }

	/**
	 * Runs on the main thread. Until it does, tripIsRecording reports no recording.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {					
		mTripRecorderBinder = (TripRecorderService.TripRecorderBinder)service;					        
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mTripRecorderBinder =  null;
	}
	
	/**
	 * True once more than the maximum skip span has passed since the last skipped trip. Here it
	 * only feeds a log line.
	 */
	public static boolean checkSkipTimespan() {
		Log.d(TAG, String.format("checkSkipTimespan TS=%d,MTS=%d",
				System.currentTimeMillis() - UbiSettings.Config.TripStarter.getSkipTimestamp(),
    			UbiSettings.Config.TripStarter.getMaxSkipTimespan()
    		));
			
		return System.currentTimeMillis() - UbiSettings.Config.TripStarter.getSkipTimestamp() > UbiSettings.Config.TripStarter.getMaxSkipTimespan();
	}
    
	/**
	 * Persisted flag in settings, set when a trip is skipped. It blocks new scans and passive
	 * starts while set.
	 */
	public static boolean isMoving() {
		return UbiSettings.Config.TripStarter.isMoving();
	}
	
	/**
	 * Local binder; getService is package-private, so only code in this package can reach the
	 * service through it.
	 */
	public class TripStarterServiceBinder extends Binder {
		TripStarterService getService() { 
	            return TripStarterService.this;
	        }
    } 
}
