/*
 * Holds the database type and connection string used for database setup.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.DatabaseType;

public class DatabaseSetupAdto {
    public DatabaseType databaseType;
    public String connectionString;

}
