/*
 * Holds one row of TRIP_EVENT: an event code and optional text data, stamped with a time and tied
 * to a trip by tripId. TripEventDao reads and writes it column by column in field order.
 */
package com.valdavik.engage.TripData;

/**
 * Entity mapped to table TRIP_EVENT.
 */
public class TripEvent {

    /**
     * Null until the row is inserted; TripEventDao then stores the new row id here.
     */
    private Long id;
    /**
     * Key of the owning trip; the DAO's relationship query filters on it.
     */
    private long tripId;
    private int eventId;
    private long timeStamp;
    private String data;

    public TripEvent() {
    }

    public TripEvent(Long id) {
        this.id = id;
    }

    public TripEvent(Long id, long tripId, int eventId, long timeStamp, String data) {
        this.id = id;
        this.tripId = tripId;
        this.eventId = eventId;
        this.timeStamp = timeStamp;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
