/*
 * Maps TripEvent objects to and from the TRIP_EVENT table through greenDAO's AbstractDao, which
 * calls the bind and read methods here during inserts, updates and loads. Column order is fixed in
 * three places that must agree: the Properties ordinals, the CREATE TABLE statement, and the
 * cursor offsets and 1-based bind indexes. The one custom query loads a trip's events ordered by
 * time. It is built once and then used through a per-thread copy.
 */
package com.valdavik.engage.TripData;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table TRIP_EVENT.
 */
public class TripEventDao extends AbstractDao<TripEvent, Long> {

    public static final String TABLENAME = "TRIP_EVENT";

    /**
     * Properties of entity TripEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 follow the table's column order and the cursor offsets used below; the
         * id maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TripId = new Property(1, long.class, "tripId", false, "TRIP_ID");
        public final static Property EventId = new Property(2, int.class, "eventId", false, "EVENT_ID");
        public final static Property TimeStamp = new Property(3, long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property Data = new Property(4, String.class, "data", false, "DATA");
    };

    /**
     * Built lazily on first use and then kept; creation is guarded by this DAO's monitor.
     */
    private Query<TripEvent> tripDetails_TripEventsQuery;

    public TripEventDao(DaoConfig config) {
        super(config);
    }

    public TripEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only DATA may hold NULL among the value columns, matching the primitive tripId, eventId
        // and timeStamp fields.
        db.execSQL("CREATE TABLE " + constraint + "'TRIP_EVENT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TRIP_ID' INTEGER NOT NULL ," + // 1: tripId
                "'EVENT_ID' INTEGER NOT NULL ," + // 2: eventId
                "'TIME_STAMP' INTEGER NOT NULL ," + // 3: timeStamp
                "'DATA' TEXT);"); // 4: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRIP_EVENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TripEvent entity) {
        // The statement is reused between rows, and a null id or data is skipped below, so
        // clearing stops a previous row's values from staying bound; an unbound id stays NULL,
        // which lets AUTOINCREMENT pick the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTripId());
        stmt.bindLong(3, entity.getEventId());
        stmt.bindLong(4, entity.getTimeStamp());

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(5, data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TripEvent readEntity(Cursor cursor, int offset) {
        // Offsets are relative so the entity can be read from any column position in the cursor;
        // with offset 0, column 0 is the id and column 4 the data.
        TripEvent entity = new TripEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // tripId
            cursor.getInt(offset + 2), // eventId
            cursor.getLong(offset + 3), // timeStamp
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // data
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TripEvent entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTripId(cursor.getLong(offset + 1));
        entity.setEventId(cursor.getInt(offset + 2));
        entity.setTimeStamp(cursor.getLong(offset + 3));
        entity.setData(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TripEvent entity, long rowId) {
        // Copies the new row id into the entity so it carries its key after the insert.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TripEvent entity) {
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

    /** Internal query to resolve the "tripEvents" to-many relationship of TripDetails. */
    public List<TripEvent> _queryTripDetails_TripEvents(long tripId) {
        synchronized (this) {
            if (tripDetails_TripEventsQuery == null) {
                QueryBuilder<TripEvent> queryBuilder = queryBuilder();
                // The null in eq is only a placeholder; setParameter replaces it with the real
                // trip id on each call.
                queryBuilder.where(Properties.TripId.eq(null));
                queryBuilder.orderRaw("TIME_STAMP ASC");
                tripDetails_TripEventsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting parameter 0 here does not
        // disturb a call on another thread; for tripId 7 the list holds that trip's events,
        // earliest TIME_STAMP first.
        Query<TripEvent> query = tripDetails_TripEventsQuery.forCurrentThread();
        query.setParameter(0, tripId);
        return query.list();
    }

}
