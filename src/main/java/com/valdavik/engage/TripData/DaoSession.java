/*
 * Sets up a greenDAO session over one SQLite database for trip data, with one DAO for TripDetails
 * and one for TripEvent. Each DAO is built on its own cloned configuration carrying an identity
 * scope of the requested type, then registered for its entity class, and clear empties both scopes
 * together.
 */
package com.valdavik.engage.TripData;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final TripDetailsDao tripDetailsDao;

    private final TripEventDao tripEventDao;

    private final DaoConfig tripDetailsDaoConfig;
    private final DaoConfig tripEventDaoConfig;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each configuration gets its identity scope before its DAO is constructed, since the DAO
        // is handed that configuration; the map must hold entries for both DAO classes.
        tripDetailsDaoConfig = daoConfigMap.get(TripDetailsDao.class).clone();
        tripDetailsDaoConfig.initIdentityScope(type);

        tripEventDaoConfig = daoConfigMap.get(TripEventDao.class).clone();
        tripEventDaoConfig.initIdentityScope(type);

        tripDetailsDao = new TripDetailsDao(tripDetailsDaoConfig, this);
        tripEventDao = new TripEventDao(tripEventDaoConfig, this);

        registerDao(TripDetails.class, tripDetailsDao);
        registerDao(TripEvent.class, tripEventDao);
    }
    
    public void clear() {
        tripDetailsDaoConfig.getIdentityScope().clear();
        tripEventDaoConfig.getIdentityScope().clear();
    }

    public TripDetailsDao getTripDetailsDao() {
        return tripDetailsDao;
    }

    public TripEventDao getTripEventDao() {
        return tripEventDao;
    }

}
