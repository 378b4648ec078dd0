/*
 * Turns a recorded trip into text: thirteen header events carrying app, device, OS and user
 * details, all stamped with the trip start time, followed by the trip's own events, with
 * Constants.LINE_SEPARATOR between lines. getCompiledTripString and getCompiledTripBytes build the
 * whole text in memory, while compileTripToWriter and compileTripToStream write the same text
 * piece by piece, streaming the events through TripEventExtensions.
 */
package com.valdavik.engage.TripData;

import com.valdavik.engage.Constants;
import com.valdavik.engage.recorder.TripRecorderConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class TripDetailsExtensions {
    private static final String sNewLine = Constants.LINE_SEPARATOR;
    /**
     * Keys formatted into HEADER_STRING as the first argument of each header event, each paired in
     * getHeaderEvents with the matching trip value.
     */
    private static final String sInstallId = "InstallId";
    private static final String sPhoneId = "PhoneId";
    private static final String sRecordId = "RecordId";
    private static final String sAppBuild = "AppBuild";
    private static final String sAppVersion = "AppVersion";
    private static final String sManufacturer = "Manufacturer";
    private static final String sBrand = "Brand";
    private static final String sModel = "Model";
    private static final String sDeviceName = "DeviceName";
    private static final String sOSName = "OSName";
    private static final String sOSVersion = "OSVersion";
    private static final String sOSBuildNumber = "OSBuildNumber";
    private static final String sUserId = "UserId";

    /**
     * Every header line shares one event id and the trip's start time, so lines differ only in the
     * key and value formatted into HEADER_STRING; a null start date makes getTime throw before
     * anything is built.
     */
    public static String getHeaderEvents(TripDetails trip) {
        final long timeStamp = trip.getStartDate().getTime();
        // Header lines are written as header events
        final int eventId = TripRecorderConstants.EventId.HEADER;

        // This order fixes the line order in the output and differs from the order the keys are
        // declared in; the Brand line ends without a separator.
        return
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sAppBuild, trip.getAppBuild())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sAppVersion, trip.getAppVersion())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sModel, trip.getModel())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sDeviceName, trip.getDeviceName())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sPhoneId, trip.getPhoneId())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sRecordId, trip.getRecordId())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sInstallId, trip.getInstallId())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sOSName, trip.getOsName())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sOSVersion, trip.getOsVersion())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sOSBuildNumber, trip.getOsBuildNumber())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sUserId, trip.getUserId())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sManufacturer, trip.getManufacturer())) + sNewLine +
                TripEventExtensions.getEventString(eventId, timeStamp, String.format(TripRecorderConstants.EventFormat.HEADER_STRING, sBrand, trip.getBrand()))
                ;
    }

    /**
     * Header and events are joined by one separator; e.g. a trip with two events gives 13 header
     * lines plus 2 event lines, 15 lines with 14 separators, while a trip with no events ends in
     * that separator because getEventsString returns an empty string.
     */
    public static String getCompiledTripString(TripDetails trip) {
        return getHeaderEvents(trip) + sNewLine + TripEventExtensions.getEventsString(trip.getTripEvents());
    }

    public static byte[] getCompiledTripBytes(TripDetails trip) {
        // getBytes with no argument encodes with the platform default charset.
        return getCompiledTripString(trip).getBytes();
    }

    /** Compiles a trip detail object to an output stream. */
    public static void compileTripToStream(final OutputStream outputStream, TripDetails trip) throws IOException {
        // The PrintWriter wraps the caller's stream and is never closed here, so the stream stays
        // open for the caller to close.
        final PrintWriter printWriter = new PrintWriter(outputStream);
        compileTripToWriter(printWriter, trip);
        printWriter.flush();
        // PrintWriter keeps write failures to itself, so they are reported here.
        if (printWriter.checkError())
            throw new IOException("Trip could not be written");
    }

    /** Compiles a trip detail object to an output writer. */
    public static void compileTripToWriter(final Writer outputWriter, TripDetails trip) throws IOException {
        // Writes the same text as getCompiledTripString, but events go out one at a time rather
        // than being built into one string first.
        outputWriter.write(getHeaderEvents(trip));
        outputWriter.write(sNewLine);
        TripEventExtensions.writeEvents(outputWriter, trip.getTripEvents());
        outputWriter.flush();
    }
}
