/*
 * Formats trip events as text lines of event id, timestamp and data, the data wrapped in *^*
 * markers, and joins or writes a series of them with Constants.LINE_SEPARATOR between lines but
 * not after the last.
 */
package com.valdavik.engage.TripData;

import com.valdavik.engage.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

public class TripEventExtensions {
    public static final String EVENT_FORMAT = "%d %d *^*%s*^*";
    private static final String sNewLine = Constants.LINE_SEPARATOR;

    /**
     * A null event gives a null string rather than a formatted line.
     */
    public static String getEventString(TripEvent event) {
        return (event == null)
                ? null
                : getEventString(event.getEventId(), event.getTimeStamp(), event.getData());
    }

    /**
     * Locale.US keeps the numbers in plain ASCII digits whatever the device locale; e.g. id 3,
     * timestamp 1000 and data "x" give "3 1000 *^*x*^*".
     */
    public static String getEventString(int eventId, long timeStamp, String data) {
        return String.format(Locale.US, EVENT_FORMAT, eventId, timeStamp, data);
    }

    public static String getEventsString(Iterable<TripEvent> events) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (TripEvent event : events) {
            if (!first)
                builder.append(sNewLine);
            else
                first = false;
            builder.append(getEventString(event));
        }

        return builder.toString();
    }

    public static void writeEvent(final Writer outputWriter, TripEvent event, boolean flush) throws IOException {
        outputWriter.write(getEventString(event));
        if (flush) outputWriter.flush();
    }

    /**
     * Writes the same text as getEventsString without building it in memory, and flushes once at
     * the end rather than after each event.
     */
    public static void writeEvents(final Writer outputWriter, Iterable<TripEvent> events) throws IOException {
        boolean first = true;

        for (TripEvent event : events) {
            if (!first)
                outputWriter.write(sNewLine);
            else
                first = false;
            TripEventExtensions.writeEvent(outputWriter, event, false);
        }
        outputWriter.flush();
    }
}
