/*
 * Lazily builds one shared holder for a RESTShellDeviceDAO and a DeviceTagDAO, both opened with
 * the same database name, version and schema populator; clearCache calls clear on each of them.
 */
package com.core.storage.database;

import android.content.Context;

public class DAO {
    static DAO _instance = null;

    RESTShellDeviceDAO restShellDeviceDAO;
    DeviceTagDAO deviceTagDAO ;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static DAO getInstance(Context context) {
        if (_instance == null) {
            _instance = new DAO( context, "BradatiaShell", 10, new DatabaseSchemaPopulatorImpl(context) );

        }
        return _instance;
    }

    private DAO( Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator ) {
        restShellDeviceDAO = new RESTShellDeviceDAO(context, databaseName, databaseVersion, databaseSchemaPopulator);
        deviceTagDAO = new DeviceTagDAO(context, databaseName, databaseVersion, databaseSchemaPopulator);
    }



    public RESTShellDeviceDAO getRestShellDeviceDAO() {
        return restShellDeviceDAO;
    }
    public DeviceTagDAO getDeviceTagDAO() {
        return deviceTagDAO;
    }

    public void clearCache() {
        if(restShellDeviceDAO!=null)restShellDeviceDAO.clear();
        if(deviceTagDAO !=null)deviceTagDAO.clear();
    }



}
