/*
 * Plain holder for one stop-spot row, made of a key, a position and the time of the stop, which
 * StopSpotDao reads and writes.
 */
package com.valdavik.engage.StopSpots;

/**
 * Entity mapped to table STOP_SPOT.
 */
public class StopSpot {

    /**
     * Null until the row is inserted; StopSpotDao then sets it to the new row id.
     */
    private Long id;
    private double latitude;
    private double longitude;
    /**
     * Must be set before an insert or update, because the DAO reads its time without a null check.
     */
    private java.util.Date stopDate;

    public StopSpot() {
    }

    public StopSpot(Long id) {
        this.id = id;
    }

    public StopSpot(Long id, double latitude, double longitude, java.util.Date stopDate) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stopDate = stopDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public java.util.Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(java.util.Date stopDate) {
        this.stopDate = stopDate;
    }

}
