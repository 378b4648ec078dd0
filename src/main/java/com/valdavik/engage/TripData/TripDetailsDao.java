/*
 * Maps TripDetails objects to rows of TRIP_DETAILS for greenDAO. createTable and dropTable handle
 * the schema, bindValues writes the fifteen fields into an insert or update statement, and readKey
 * and the readEntity methods rebuild an entity from a cursor. Column order 0 to 14 is shared by
 * Properties, the CREATE TABLE text, the bind indices minus one, and the cursor offsets, so a
 * column change must touch all four. With the session constructor, attachEntity gives each entity
 * this DAO's session so it can load its trip events.
 */
package com.valdavik.engage.TripData;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TRIP_DETAILS.
 */
public class TripDetailsDao extends AbstractDao<TripDetails, Long> {

    public static final String TABLENAME = "TRIP_DETAILS";

    /**
     * Properties of entity TripDetails.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Gives each column its position, field name and column name; position 0 is the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, String.class, "recordId", false, "RECORD_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property InstallId = new Property(3, String.class, "installId", false, "INSTALL_ID");
        public final static Property PhoneId = new Property(4, String.class, "phoneId", false, "PHONE_ID");
        public final static Property AppBuild = new Property(5, int.class, "appBuild", false, "APP_BUILD");
        public final static Property AppVersion = new Property(6, String.class, "appVersion", false, "APP_VERSION");
        public final static Property Manufacturer = new Property(7, String.class, "manufacturer", false, "MANUFACTURER");
        public final static Property Brand = new Property(8, String.class, "brand", false, "BRAND");
        public final static Property Model = new Property(9, String.class, "model", false, "MODEL");
        public final static Property DeviceName = new Property(10, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property OsName = new Property(11, String.class, "osName", false, "OS_NAME");
        public final static Property OsVersion = new Property(12, String.class, "osVersion", false, "OS_VERSION");
        public final static Property OsBuildNumber = new Property(13, String.class, "osBuildNumber", false, "OS_BUILD_NUMBER");
        public final static Property StartDate = new Property(14, java.util.Date.class, "startDate", false, "START_DATE");
    };

    /**
     * Null when the DAO is built with the config-only constructor. attachEntity then hands
     * entities a null session, and their getTripEvents throws.
     */
    private DaoSession daoSession;


    public TripDetailsDao(DaoConfig config) {
        super(config);
    }

    public TripDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Apart from the key, only APP_BUILD is NOT NULL. Every text column and START_DATE accept
        // NULL, which bindValues relies on for null fields.
        db.execSQL("CREATE TABLE " + constraint + "'TRIP_DETAILS' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'RECORD_ID' TEXT," + // 1: recordId
                "'USER_ID' TEXT," + // 2: userId
                "'INSTALL_ID' TEXT," + // 3: installId
                "'PHONE_ID' TEXT," + // 4: phoneId
                "'APP_BUILD' INTEGER NOT NULL ," + // 5: appBuild
                "'APP_VERSION' TEXT," + // 6: appVersion
                "'MANUFACTURER' TEXT," + // 7: manufacturer
                "'BRAND' TEXT," + // 8: brand
                "'MODEL' TEXT," + // 9: model
                "'DEVICE_NAME' TEXT," + // 10: deviceName
                "'OS_NAME' TEXT," + // 11: osName
                "'OS_VERSION' TEXT," + // 12: osVersion
                "'OS_BUILD_NUMBER' TEXT," + // 13: osBuildNumber
                "'START_DATE' INTEGER);"); // 14: startDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRIP_DETAILS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TripDetails entity) {
        // The statement is reused, so old bindings are cleared. Any index left unbound below is
        // written as NULL, and an unbound id lets SQLite pick the row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The bind index is the property position plus one: recordId at position 1 goes to index
        // 2.
        bindString(stmt, 2, entity.getRecordId());
        bindString(stmt, 3, entity.getUserId());
        bindString(stmt, 4, entity.getInstallId());
        bindString(stmt, 5, entity.getPhoneId());
        // appBuild is a primitive, so it is always bound, which matches the NOT NULL column.
        stmt.bindLong(6, entity.getAppBuild());
        bindString(stmt, 7, entity.getAppVersion());
        bindString(stmt, 8, entity.getManufacturer());
        bindString(stmt, 9, entity.getBrand());
        bindString(stmt, 10, entity.getModel());
        bindString(stmt, 11, entity.getDeviceName());
        bindString(stmt, 12, entity.getOsName());
        bindString(stmt, 13, entity.getOsVersion());
        bindString(stmt, 14, entity.getOsBuildNumber());

        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Dates are stored as milliseconds since the epoch.
            stmt.bindLong(15, startDate.getTime());
        }
    }

    /**
     * Leaves the parameter unbound for null, which after clearBindings means NULL.
     */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected void attachEntity(TripDetails entity) {
        // The superclass attaches the entity first; then the entity gets the session that
        // getTripEvents needs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TripDetails readEntity(Cursor cursor, int offset) {
        TripDetails entity = new TripDetails();
        // Building goes through the field-filling overload, so both readEntity paths share one
        // mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TripDetails entity, int offset) {
        // offset is the cursor column where this entity starts. With offset 0, id is column 0 and
        // startDate column 14; with offset 15 they are 15 and 29.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setInstallId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhoneId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Read without a null check, because the column is NOT NULL.
        entity.setAppBuild(cursor.getInt(offset + 5));
        entity.setAppVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setManufacturer(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBrand(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setModel(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setOsName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setOsVersion(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setOsBuildNumber(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        // A NULL START_DATE gives a null Date rather than the epoch.
        entity.setStartDate(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TripDetails entity, long rowId) {
        // Writes the insert's row id back, so the entity can be updated or have its events loaded
        // by id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TripDetails entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
