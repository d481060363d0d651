/*
 * Supplies the display name, the code, the driver class and a SELECT 1 check query, and builds the
 * URL from a configuration.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

/**
 * SQL Server JDBC settings.
 */
public class MicrosoftSQLServer implements DatabaseInformation {

    private String name = "Microsoft SQL Server";
    private String code = "sqlserver";
    private String driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private String connectionQuery = "SELECT 1;";

    public int defaultPort = 1433;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDriverClass() {
        return driverClass;
    }

    @Override
    public String getConnectionString(DatabaseConfiguration dbConfig) {
        return "jdbc:" + code + "://" + dbConfig.getHostName() + ":" + dbConfig.getPort() + ";database=" + dbConfig.getDatabaseName() + ";encrypt=" + dbConfig.getIsSSL();
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }
}
