/*
 * Holds process-wide state for the app. In onCreate it publishes itself and its context through
 * static getters, starts tracking battery broadcasts, arms a one-shot wakeup alarm for the
 * ProcessService upload check and also sends that check at once, then starts TripStarterService.
 * Two databases, trip data and stop spots, are opened by createDAO, either lazily from the static
 * DAO getters or on a pool thread through CreateDAOTask. Hands-free and wired-headset state lives
 * in static fields whose setters broadcast a change intent. Most static members dereference
 * sUbiApp or sContext, so they work only after onCreate has run.
 */
package com.valdavik.engage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.facebook.Session;
import com.valdavik.engage.TripData.DaoMaster;
import com.valdavik.engage.TripData.DaoSession;
import com.valdavik.engage.services.ProcessService;
import com.valdavik.engage.starter.TripStarterService;
import com.valdavik.engage.util.FileUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * Central class for the application.
 */
public class UbiApplication extends Application
{
    // Logging
    public static final String TAG = "UbiApplication";

    // Broadcast messages
    public static final String ACTION_HAS_HANDSFREE_CHANGE = "com.valdavik.engage.UbiApplication.HAS_HANDSFREE_CHANGE";
    /**
     * setWiredHeadsetInfo sends this with int extras "state" and "microphone" when its value is
     * non-null. ACTION_HAS_HANDSFREE_CHANGE carries its boolean under Constants.EXTRA_VALUE.
     */
    public static final String ACTION_WIRED_HEADSET_CHANGE = "com.valdavik.engage.UbiApplication.WIRED_HEADSET_CHANGE";

    // Static variables
    private static UbiApplication sUbiApp;                                                          // The static copy of the application class for DI.
    private static Context sContext;                                                                // The static copy of the application context. May not be from the base.
    /**
     * All four DAO fields stay null until createDAO runs, and that call assigns all of them
     * together. A null check on any one of them therefore reopens both databases.
     */
    private static DaoMaster sDaoMaster;                                                            // The DB Access Class.
    private static DaoSession sDaoSession;                                                          // The DB Session Class.
    private static com.valdavik.engage.StopSpots.DaoMaster sStopDaoMaster;                           // The Stop Spots DB Access Class.
    private static com.valdavik.engage.StopSpots.DaoSession sStopDaoSession;                         // The Stop Spots DB Session Class.
    private static boolean sHasHandsFree;                                                           // Does this phone have an active Hands Free instance.
    private static boolean sHasSelectedHandsFree;                                                   // Does this phone have a hands free device that was selected in the profile.
    private static Pair<Integer, Integer> sWiredHeadsetInfo;                                        // Connection status 1==connected, Microphone status 1==has Microphone, -1==Unknown

    // Global variables
    private Handler mHandler;                                                          // The Main Thread Handler
    /**
     * Built in onCreate with request code 0 and the ACTION_CHECK_UPLOADS action before
     * setupUploadSweepAlarm runs, because that method cancels and re-arms this same intent.
     */
    private PendingIntent mUploadScanIntent;                                                        // The Pending intent to scan for data that needs uploading.
    
    // Battery
    private int mBatteryStatus = -1;
    /**
     * Each battery field holds -1 until the first ACTION_BATTERY_CHANGED broadcast arrives, so
     * readers such as checkBatteryLevel see -1 before then.
     */
    private int mPlugStatus = -1;
    private int mBatteryLevel = -1;
    private int mBatteryHealth = -1;

    /**
     * Registered in onCreate for the sticky ACTION_BATTERY_CHANGED broadcast, so it gets the
     * current state at registration and every later change.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            mBatteryStatus = intent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
            mPlugStatus = intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 );
            mBatteryHealth = intent.getIntExtra( BatteryManager.EXTRA_HEALTH, -1 );

            int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
            int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );

            // The level is turned into a percentage of scale, with integer division dropping any
            // fraction. For example, level 45 with scale 50 gives 4500 / 50 = 90. If either extra
            // is missing (-1), the previous percentage is kept.
            if( level >= 0 && scale >= 0 )
            {
                mBatteryLevel = (level * 100) / scale;
            }
        }
    };

    // Getters
    public int getBatteryStatus()
    {
        return mBatteryStatus;
    }

    public int getPlugStatus()
    {
        return mPlugStatus;
    }

    public int getBatteryLevel()
    {
        return mBatteryLevel;
    }

    public int getBatteryHealth()
    {
        return mBatteryHealth;
    }

    /**
     * The handler is created in onCreate on the main thread, so runnables posted through it run on
     * the main looper.
     */
    public Handler getHandler()
    {
        return mHandler;
    }

    public static UbiApplication getUbiApplication()
    {
        return sUbiApp;
    }

    public static Context getAppContext()
    {
        return sContext;
    }

    public static DaoMaster getDaoMaster()
    {
        // Lazy path: if the DAO is not built yet, it is built synchronously on the calling thread,
        // which opens both database files. CreateDAOTask does the same work on a pool thread
        // instead.
        if ( sDaoMaster == null )
        {
            sUbiApp.createDAO();
        }
        return sDaoMaster;
    }

    public static DaoSession getDaoSession()
    {
        if ( sDaoSession == null )
        {
            sUbiApp.createDAO();
        }
        return sDaoSession;
    }

    public static com.valdavik.engage.StopSpots.DaoMaster getStopDaoMaster()
    {
        if ( sStopDaoMaster == null )
        {
            sUbiApp.createDAO();
        }
        return sStopDaoMaster;
    }

    public static com.valdavik.engage.StopSpots.DaoSession getStopDaoSession()
    {
        if ( sStopDaoSession == null )
        {
            sUbiApp.createDAO();
        }
        return sStopDaoSession;
    }

    public static Handler getAppHandler()
    {
        return getUbiApplication().getHandler();
    }

    public static boolean getHasHandsFree()
    {
        return sHasHandsFree;
    }

    public static void setHasHandsFree( boolean value )
    {
        // The value is stored before the broadcast, so it stands even when sending fails. Any
        // exception, including one from sUbiApp not being set yet, is only logged.
        sHasHandsFree = value;

        try
        {
            getUbiApplication().sendBroadcast( new Intent( ACTION_HAS_HANDSFREE_CHANGE ).putExtra( Constants.EXTRA_VALUE, value ) );
        }
        catch( Exception e )
        {
            Log.e( TAG, "setHasHandsFree", e );
        }
    }

    public static boolean getHasSelectedHandsFree()
    {
        return sHasSelectedHandsFree;
    }

    public static void setHasSelectedHandsFree( boolean value )
    {
        sHasSelectedHandsFree = value;
    }

    public static Pair<Integer, Integer> getWiredHeadsetInfo()
    {
        return sWiredHeadsetInfo;
    }

    public static void setWiredHeadsetInfo( Pair<Integer, Integer> value )
    {
        sWiredHeadsetInfo = value;

        try
        {
            Intent intent = new Intent( ACTION_WIRED_HEADSET_CHANGE );
            // A null value is still stored and broadcast, but without the "state" and "microphone"
            // extras, so receivers must supply their own default. For example, Pair(1, 0) sends
            // state 1 and microphone 0.
            if ( value != null )
            {
                intent.putExtra( "state", value.first.intValue() );
                intent.putExtra( "microphone", value.second.intValue() );
            }
            getUbiApplication().sendBroadcast( intent );
        }
        catch( Exception e )
        {
            Log.e( TAG, "setWiredHeadsetInfo", e );
        }
    }

    /**
     * Creates the DAO off the main thread and in parallel.
     */
    public class CreateDAOTask extends AsyncTask< Void, Void, Void >
    {
        @Override
        protected Void doInBackground( Void... voids )
        {
            // As an inner class, the task builds the DAO of the enclosing application on its
            // worker thread and publishes it through the static fields.
            createDAO();
            return null;
        }

        @SuppressLint( "NewApi" )
        public final AsyncTask< Void, Void, Void > parallelExecute( Void... args )
        {
            // From API 11 on, executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run
            // alongside other AsyncTasks rather than queueing on the default serial executor.
            // Earlier versions only offer execute.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            {
                return executeOnExecutor( THREAD_POOL_EXECUTOR, args );
            }
            else
            {
                return execute( args );
            }
        }
    }

    /**
     * Creates the DAO Optionally in the background or the foreground.
     */
    private void createDAO()
    {
        Log.d( TAG, "createDAO" );

        // Setup the database connection for trip data.
        String dbName = "tripdata.db";
        // The helper gets the database name and no cursor factory. getWritableDatabase then
        // creates or opens the file on whatever thread called createDAO.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper( this, dbName, null );
        SQLiteDatabase db = helper.getWritableDatabase();
        Log.d( TAG, "DB Created - " + db.getPath() );
        // The master wraps the open database and the session is derived from it. Both are
        // overwritten on every call.
        sDaoMaster = new DaoMaster( db );
        sDaoSession = sDaoMaster.newSession();

        // Setup the database connection for stop spot data
        dbName = "stopspots.db";
        // The stop-spot database follows the same steps with its own file and its own generated
        // DaoMaster, so the two sets of DAO classes never share a connection.
        com.valdavik.engage.StopSpots.DaoMaster.DevOpenHelper stopHelper = new com.valdavik.engage.StopSpots.DaoMaster.DevOpenHelper( this, dbName, null );
        db = stopHelper.getWritableDatabase();
        Log.d( TAG, "DB Created - " + db.getPath() );
        sStopDaoMaster = new com.valdavik.engage.StopSpots.DaoMaster( db );
        sStopDaoSession = sStopDaoMaster.newSession();
    }

    /**
     * Called when the application is created
     */
    @Override
    public void onCreate()
    {
        Log.d( TAG, "onCreate" );
        super.onCreate();

        // The static instance and context are published first because the DAO getters, the
        // hands-free setters and the version and info helpers all dereference them.
        sUbiApp = this;
        sContext = this.getApplicationContext();
        mHandler = new Handler();

        // Register for battery updates.
        registerReceiver( mBatteryReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );

        // Setup up the upload sweep alarm
        mUploadScanIntent = PendingIntent.getService( this, 0, new Intent( this, ProcessService.class ).setAction( ProcessService.ACTION_CHECK_UPLOADS ),
                PendingIntent.FLAG_UPDATE_CURRENT );
        // The alarm is armed for the configured sweep timespan from now, and send() also runs one
        // upload check immediately. A cancelled PendingIntent is ignored.
        setupUploadSweepAlarm();
        try
        {
            mUploadScanIntent.send();
        }
        catch( PendingIntent.CanceledException e )
        {
        }

        // Start the service to listen for drives and handle location updates.
        startService( new Intent( this, TripStarterService.class ).setAction( TripStarterService.ACTION_START_LOCATION_SCAN ) );

        // Any Facebook session still active at process start is closed and its stored token
        // cleared.
        Session session = Session.getActiveSession();
        if ( session != null )
        {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Gets the version code of the application.
     *
     * @return the version code.
     */
    public static int getAppVersionCode()
    {
        // Falls back to 2 if the package lookup fails, whereas getAppVersion falls back to null.
        int versionCode = 2;
        try
        {
            versionCode = sContext.getPackageManager().getPackageInfo( sContext.getPackageName(), 0 ).versionCode;
        }
        catch( PackageManager.NameNotFoundException e1 )
        {
        }

        return versionCode;
    }

    /**
     * Gets the version name of the application.
     *
     * @return the version name.
     */
    public static String getAppVersion()
    {
        String versionName = null;
        try
        {
            versionName = sContext.getPackageManager().getPackageInfo( sContext.getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException e1 )
        {
        }

        return versionName;
    }

    /**
     * Gets the Android ID of the device.
     *
     * @return the Android ID.
     */
    public static String getAndroidId()
    {
        return Settings.Secure.getString( sContext.getContentResolver(), Settings.Secure.ANDROID_ID );
    }

    /**
     * Collect additional informations that might be necessary when troubleshooting potential issues.
     *
     * @return a string containing all the relevant information.
     */
    public static String collectAdditionalInfo()
    {
        // Each line is a "Label: value" pair formatted with Locale.US, so numbers and booleans
        // read the same under every device locale.
        StringBuffer sbInfo = new StringBuffer();

        sbInfo.append( String.format( Locale.US, "Device: %s\n", android.os.Build.DEVICE ) );
        sbInfo.append( String.format( Locale.US, "Brand: %s\n", android.os.Build.BRAND ) );
        sbInfo.append( String.format( Locale.US, "Manufacturer: %s\n", android.os.Build.MANUFACTURER ) );
        sbInfo.append( String.format( Locale.US, "Model: %s\n", android.os.Build.MODEL ) );
        sbInfo.append( String.format( Locale.US, "Product: %s\n", android.os.Build.PRODUCT ) );

        sbInfo.append( String.format( Locale.US, "Android Version: %s\n", android.os.Build.VERSION.RELEASE ) );
        sbInfo.append( String.format( Locale.US, "Android Build Number: %s\n", android.os.Build.DISPLAY ) );

        sbInfo.append( String.format( Locale.US, "App Build: %d\n", getAppVersionCode() ) );
        sbInfo.append( String.format( Locale.US, "App Version: %s\n", getAppVersion() ) );
        sbInfo.append( String.format( Locale.US, "Config Version: %d\n", UbiSettings.Config.getVersion() ) );
        sbInfo.append( String.format( Locale.US, "User ID: %s\n", UbiSettings.Config.getUserId() ) );
        sbInfo.append( String.format( Locale.US, "Has SD: %s\n", Boolean.toString( FileUtil.isSdCardAvailable() ) ) );

        // The GPS check sits outside the try block, so a failure there reaches the caller.
        // Anything thrown in the Bluetooth and hands-free section only drops the rest of that
        // section.
        LocationManager manager = ( LocationManager )sContext.getSystemService( Context.LOCATION_SERVICE );
        sbInfo.append( String.format( Locale.US, "GPS Enabled: %s\n", Boolean.toString( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) ) );

        try
        {
            // Get the bluetooth adapter
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if ( bluetoothAdapter != null )
            {
                // Write whether bluetooth is enabled
                sbInfo.append( String.format( Locale.US, "Bluetooth Enabled: %s\n", Boolean.toString( bluetoothAdapter.isEnabled() ) ) );

                // Write the list of bluetooth devices
                Set< BluetoothDevice > pairedDevices = bluetoothAdapter.getBondedDevices();
                // Each bonded device adds one line with its name and hardware address, and an
                // empty set adds none.
                if ( pairedDevices.size() > 0 )
                {
                    for ( BluetoothDevice device : pairedDevices )
                    {
                        sbInfo.append( String.format( Locale.US, "Paired Device: %s - %s\n", device.getName(), device.getAddress() ) );
                    }
                }
            }

            // The stored hands-free selection is read with a null default, which String.format
            // prints as "null".
            sbInfo.append( String.format( Locale.US, "HF Devices: %s\n",
                    UbiSettings.Preferences.getPreferences().getString( UbiSettings.Preferences.AUTO_START_HANDSFREE, null ) ) );
        }
        catch( Exception e )
        {
            // Ignore any failure while reading the device state
        }

        // After the device section come the Android ID and then the JSON dumps of config and
        // preferences, each followed by a blank line.
        sbInfo.append( String.format( Locale.US, "Phone Id: %s\n", getAndroidId() ) );

        // Capture the configuration.
        sbInfo.append( "--- Config ---\n" );
        sbInfo.append( String.format( Locale.US, "%s\n\n", UbiSettings.Config.getPreferencesJSON() ) );

        // Capture the preferences
        sbInfo.append( "--- Preferences ---\n" );
        sbInfo.append( String.format( Locale.US, "%s\n\n", UbiSettings.Preferences.getPreferencesJSON() ) );

        // Return the information string.
        return sbInfo.toString();
    }

    /**
     * Cancels any pending sweep alarm, then sets a single RTC_WAKEUP alarm at now plus the
     * configured sleep timespan. The alarm fires once per call and does not repeat.
     */
    public void setupUploadSweepAlarm()
    {
        AlarmManager alarm = ( AlarmManager )this.getSystemService( Context.ALARM_SERVICE );
        alarm.cancel( mUploadScanIntent );

        Calendar c = Calendar.getInstance();
        // The timespan is in milliseconds and is narrowed to int, so it must stay below about 24.8
        // days. For example, 900000 schedules the sweep 15 minutes ahead.
        c.add( Calendar.MILLISECOND, ( int )UbiSettings.Config.getUploadSweepSleepTimespan() );

        alarm.set( AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), mUploadScanIntent );
    }

    /**
     * The cutoff percentage comes from config and depends on the last reported battery health.
     */
    public boolean checkBatteryLevel()
    {
        int cut = UbiSettings.Config.TripRecorder.getLowBatteryLevel( mBatteryHealth );
        Log.d( TAG, String.format( "checkBatteryLevel S=%d,L=%d,C=%d", mPlugStatus, mBatteryLevel, cut ) );
        // True when the plug status is anything but 0 or the level reaches the cutoff. For
        // example, plug status 0 at level 15 with cutoff 20 gives false. Before the first battery
        // broadcast the plug status is -1, so the result is true.
        return mPlugStatus != 0 || mBatteryLevel >= cut;
    }

    /**
     * Runnable for cleaning up an activity.
     */
    public static class CleanupRunnable implements Runnable
    {
        /**
         * Holds the activity weakly so a queued runnable does not keep it from being collected.
         * run finishes the activity only if it is still reachable, and logs any exception.
         */
        private WeakReference< Activity > mActivity;

        public CleanupRunnable( final Activity activity )
        {
            mActivity = new WeakReference<Activity>( activity );
        }

        @Override
        public void run()
        {
            try
            {
                if ( null != mActivity && null != mActivity.get() )
                {
                    mActivity.get().finish();
                }
            }
            catch( Exception e )
            {
                Log.e( TAG, "run", e );
            }
        }
    }
}
