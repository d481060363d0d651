/*
 * Describes PostgreSQL for JDBC use. It has a fixed name, code, driver class and check query, and
 * builds the URL from a configuration.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class PostgreSQLDatabase implements DatabaseInformation {

    private String name = "PostgreSQL";
    private String code = "postgresql";
    private String driverClass = "org.postgresql.Driver";
    private String connectionQuery = "SELECT 1;";

    public int defaultPort = 5432;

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
        return "jdbc:" + code + "://" + dbConfig.getHostName() + ":" + dbConfig.getPort() + "/" + dbConfig.getDatabaseName() + "?ssl=" + dbConfig.getIsSSL();
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }
}
