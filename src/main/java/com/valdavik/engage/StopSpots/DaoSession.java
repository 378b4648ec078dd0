/*
 * Sets up a greenDAO session over one SQLite database for StopSpot entities: the constructor
 * builds a single StopSpotDao on its own configuration and registers it, and clear empties that
 * configuration's identity scope.
 */
package com.valdavik.engage.StopSpots;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final StopSpotDao stopSpotDao;

    private final DaoConfig stopSpotDaoConfig;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for StopSpotDao, or this call fails; cloning keeps the
        // identity scope set up next private to this session instead of stored in the shared map
        // entry.
        stopSpotDaoConfig = daoConfigMap.get(StopSpotDao.class).clone();
        stopSpotDaoConfig.initIdentityScope(type);

        stopSpotDao = new StopSpotDao(stopSpotDaoConfig, this);

        registerDao(StopSpot.class, stopSpotDao);
    }
    
    public void clear() {
        stopSpotDaoConfig.getIdentityScope().clear();
    }

    public StopSpotDao getStopSpotDao() {
        return stopSpotDao;
    }

}
