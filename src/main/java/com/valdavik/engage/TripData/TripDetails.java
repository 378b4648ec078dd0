/*
 * Header row of one recorded trip: record, user, install and phone ids, app build and version,
 * device and OS description, and start time, all stored by TripDetailsDao in TRIP_DETAILS. When
 * the DAO attaches the entity it sets daoSession. getTripEvents uses that session to load the
 * trip's events through TripEventDao once and keeps them in tripEvents. An entity made with new
 * and never inserted or loaded has no session.
 */
package com.valdavik.engage.TripData;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table TRIP_DETAILS.
 */
public class TripDetails {

    /**
     * Null until inserted; TripDetailsDao then sets the new row id, and getTripEvents uses it to
     * find the events.
     */
    private Long id;
    private String recordId;
    private String userId;
    private String installId;
    private String phoneId;
    /**
     * Stored in a NOT NULL column, and 0 when never set.
     */
    private int appBuild;
    private String appVersion;
    private String manufacturer;
    private String brand;
    private String model;
    private String deviceName;
    private String osName;
    private String osVersion;
    private String osBuildNumber;
    /**
     * May be null; it is then stored as NULL and read back as null.
     */
    private java.util.Date startDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached events list. Null means not loaded yet, so the next getTripEvents call queries again.
     */
    private List<TripEvent> tripEvents;

    public TripDetails() {
    }

    public TripDetails(Long id) {
        this.id = id;
    }

    public TripDetails(Long id, String recordId, String userId, String installId, String phoneId, int appBuild, String appVersion, String manufacturer, String brand, String model, String deviceName, String osName, String osVersion, String osBuildNumber, java.util.Date startDate) {
        this.id = id;
        this.recordId = recordId;
        this.userId = userId;
        this.installId = installId;
        this.phoneId = phoneId;
        this.appBuild = appBuild;
        this.appVersion = appVersion;
        this.manufacturer = manufacturer;
        this.brand = brand;
        this.model = model;
        this.deviceName = deviceName;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osBuildNumber = osBuildNumber;
        this.startDate = startDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public int getAppBuild() {
        return appBuild;
    }

    public void setAppBuild(int appBuild) {
        this.appBuild = appBuild;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsBuildNumber() {
        return osBuildNumber;
    }

    public void setOsBuildNumber(String osBuildNumber) {
        this.osBuildNumber = osBuildNumber;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<TripEvent> getTripEvents() {
        if (tripEvents == null) {
            // A detached entity can't load events, so this throws rather than returning an empty
            // list.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TripEventDao targetDao = daoSession.getTripEventDao();
            // The query runs outside the lock, so two threads may both run it.
            List<TripEvent> tripEventsNew = targetDao._queryTripDetails_TripEvents(id);
            synchronized (this) {
                // Second check under the lock: the first list stored is kept, and a later one is
                // discarded.
                if(tripEvents == null) {
                    tripEvents = tripEventsNew;
                }
            }
        }
        return tripEvents;
    }

}
