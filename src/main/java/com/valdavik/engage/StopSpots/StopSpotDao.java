/*
 * Maps StopSpot objects to rows of STOP_SPOT for greenDAO. createTable and dropTable handle the
 * schema, bindValues writes an entity into an insert or update statement, and readKey and the
 * readEntity methods rebuild it from a cursor. Column positions 0 to 3 agree across Properties,
 * the CREATE TABLE text, the bind indices minus one, and the cursor offsets, so a column change
 * must touch all four.
 */
package com.valdavik.engage.StopSpots;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STOP_SPOT.
 */
public class StopSpotDao extends AbstractDao<StopSpot, Long> {

    public static final String TABLENAME = "STOP_SPOT";

    /**
     * Properties of entity StopSpot.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Latitude = new Property(1, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, double.class, "longitude", false, "LONGITUDE");
        public final static Property StopDate = new Property(3, java.util.Date.class, "stopDate", false, "STOP_DATE");
    };


    public StopSpotDao(DaoConfig config) {
        super(config);
    }

    public StopSpotDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // STOP_DATE holds the date as milliseconds since the epoch, as bound in bindValues.
        db.execSQL("CREATE TABLE " + constraint + "'STOP_SPOT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'LATITUDE' REAL NOT NULL ," + // 1: latitude
                "'LONGITUDE' REAL NOT NULL ," + // 2: longitude
                "'STOP_DATE' INTEGER NOT NULL );"); // 3: stopDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STOP_SPOT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StopSpot entity) {
        // Clearing first matters because the statement is reused. An unbound id stays NULL, and
        // with INTEGER PRIMARY KEY SQLite then picks the new row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());
        // A null stopDate throws a NullPointerException here, which matches the NOT NULL column.
        stmt.bindLong(4, entity.getStopDate().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; with offset 4, the key is
        // read from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public StopSpot readEntity(Cursor cursor, int offset) {
        // With offset 0 this reads the id from column 0, latitude from 1, longitude from 2 and the
        // stop time from 3, turning its milliseconds back into a Date.
        StopSpot entity = new StopSpot( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getDouble(offset + 1), // latitude
            cursor.getDouble(offset + 2), // longitude
            new java.util.Date(cursor.getLong(offset + 3)) // stopDate
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StopSpot entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.getDouble(offset + 2));
        entity.setStopDate(new java.util.Date(cursor.getLong(offset + 3)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StopSpot entity, long rowId) {
        // Copies the row id of the insert back onto the entity, so later updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(StopSpot entity) {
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
