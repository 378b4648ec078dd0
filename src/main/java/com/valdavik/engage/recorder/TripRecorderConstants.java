/*
 * Shared intent actions, extra keys and notification ids, along with the vocabulary of trip
 * events. That vocabulary covers the reason strings for starting and stopping, the numeric event
 * ids, and, for each event kind, a String.format pattern for its data text and a regular
 * expression whose capture groups match that text. A kind's format and regex have to stay in step,
 * field by field.
 */
package com.valdavik.engage.recorder;

public class TripRecorderConstants {
    public static final String ACTION_START_TRIP_RECORDING = "com.valdavik.engage.recorder.START_TRIP_RECORDING";
    public static final String ACTION_STOP_TRIP_RECORDING = "com.valdavik.engage.recorder.STOP_TRIP_RECORDING";

    public static final String ACTION_TRIP_STARTED = "com.valdavik.engage.recorder.TRIP_STARTED";
    public static final String ACTION_TRIP_STOPPED = "com.valdavik.engage.recorder.TRIP_STOPPED";
    /**
     * The start and stop reason extras carry one of the StartReason or StopReason strings; the
     * headset receiver sends HANDS_FREE_CONNECT and HANDS_FREE_DISCONNECT under them.
     */
    public static final String EXTRA_START_REASON = "start_reason";
    public static final String EXTRA_STOP_REASON = "stop_reason";

    public static final String EXTRA_RUNTIME = "runtime";
    public static final String EXTRA_DISTANCE = "distance";
    public static final String EXTRA_LAST_LOCATION = "last_location";
    public static final String EXTRA_LAST_HEADING = "last_heading";
    public static final String EXTRA_LAST_TIMEZONE = "last_timezone";
    public static final String EXTRA_LAST_CHECKED_LOCATION = "last_checked_location";
    public static final String EXTRA_LAST_DISTANCE_LOCATION = "last_distance_location";

    public static final int NOTIFICATION_START = 567;
    public static final int NOTIFICATION_STOP = 789;

    /**
     * Reasons travel as plain string extras, so senders should use these constants rather than
     * literals that could drift.
     */
    public static class StartReason {
        public static final String MANUAL = "Manual";
        public static final String MOVEMENT = "Movement";

        public static final String HANDS_FREE_CONNECT = "HandsFreeConnect";
        public static final String OBD_CONNECT = "OBDConnect";
        public static final String UNKNOWN = "Unknown";
    }

    public static class StopReason {
        public static final String MANUAL = "Manual";
        public static final String NO_MOVEMENT = "NoMovement";

        public static final String HANDS_FREE_DISCONNECT = "HandsFreeDisconnect";
        public static final String ENGINE_OFF = "EngineOff";
        public static final String BAD_ACCURACY = "BadAccuracy";
        public static final String LOW_BATTERY = "LowBattery";
        public static final String LOCATION_DISABLED = "LocationDisabled";

        public static final String SHUTDOWN = "Shutdown";
        public static final String UNKNOWN = "Unknown";
    }

    public static class EventId {
        /**
         * The recorder handler treats PING apart from every other id: it never becomes a stored
         * TripEvent, it re-queues itself a minute later, and it skips the timezone check.
         */
        public static final int PING = -1;
        public static final int ERROR = 10;
        public static final int MESSAGE = 9;
        public static final int TIMEZONE = 8;
        public static final int SMS = 11;

        public static final int HEADER = 100;
        public static final int START = 98;
        public static final int STOP = 99;
        public static final int CREATE_TRIP = 97;

        public static final int GPS = 4;

        public static final int BATTERY_LEVEL = 201;
        public static final int PLUG_STATE = 202;
        public static final int BATTERY_STATUS = 203;

        public static final int CALL_STATE = 207;
        public static final int HANDS_FREE = 208;
        public static final int WIRED_HEADSET = 209;

        public static final int SAVE_TRIP = 999;
    }

    public static class EventRegex {
        /**
         * A header is a key, a colon, optional spaces and a value, which is the shape
         * HEADER_STRING and HEADER_INT produce; "Name: 5" gives the groups Name and 5.
         */
        public static final String HEADER = "([^:]+)[:]\\s*(.+)";
        public static final String ERROR = "(.*)";
        public static final String MESSAGE = "(.*)";
        /**
         * An optional minus sign and digits, matching the %d offset in milliseconds that the
         * recorder handler writes.
         */
        public static final String TIMEZONE = "([-]?\\d+)";
        public static final String START = "(.*)";
        public static final String STOP = "(.*)";
        /**
         * Eight fields separated by single spaces: signed decimals, except that the third decimal
         * is unsigned and the seventh field is an unsigned integer.
         */
        public static final String GPS = "([-]?\\d+[.]\\d+)\\s([-]?\\d+[.]\\d+)\\s(\\d+[.]\\d+)\\s([-]?\\d+[.]\\d+)\\s([-]?\\d+[.]\\d+)\\s([-]?\\d+[.]\\d+)\\s(\\d+)\\s([-]?\\d+[.]\\d+)";

        public static final String BATTERY_LEVEL = "(\\d+)";
        public static final String PLUG_STATE = "(\\d+)";
        public static final String BATTERY_STATUS = "(\\d+)";

        public static final String CALL_STATE = "(\\d+)";
        public static final String HANDS_FREE = "(\\d+)";
        /**
         * Two integers separated by one space, pairing with the two %d in the wired-headset
         * format.
         */
        public static final String  WIRED_HEADSET = "(\\d+)\\s(\\d+)";

        public static final String SMS = "(.*)";
    }

    public static class EventFormat {
        public static final String HEADER_STRING = "%s: %s";
        public static final String HEADER_INT = "%s: %d";
        public static final String ERROR = "%s";
        public static final String MESSAGE = "%s";
        public static final String TIMEZONE = "%d";
        public static final String START = "%s";
        public static final String STOP = "%s";
        /**
         * Each %f writes six decimal places, giving the digits-dot-digits shape the GPS regex
         * expects; the seventh field is %d to match that regex's integer group.
         */
        public static final String GPS = "%f %f %f %f %f %f %d %f";

        public static final String BATTERY_LEVEL = "%d";
        public static final String PLUG_STATE = "%d";
        public static final String BATTERY_STATUS = "%d";

        public static final String CALL_STATE = "%d";
        public static final String HANDS_FREE = "%d";
        public static final String  WIRED_HEADSET = "%d %d";

        public static final String SMS = "%s";
    }

    public static class SMSAction {
        public static final String RECEIVED = "Received";
        public static final String SENT = "Sent";
    }
}
