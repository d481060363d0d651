/*
 * Describes Oracle for JDBC use. It has a fixed name, code, driver class and a check query against
 * DUAL, and builds the URL from a configuration.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class OracleDatabase implements DatabaseInformation {

    private String name = "Oracle";
    private String code = "oracle";
    private String driverClass = "oracle.jdbc.OracleDriver";
    private String connectionQuery = "SELECT 1 FROM DUAL";

    public int defaultPort = 1521;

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
        // Uses the thin form, with @ before the host: host db1, port 1521 and database ORCL give
        // jdbc:oracle:thin:@db1:1521/ORCL.
        return "jdbc:" + code + ":thin:@" + dbConfig.getHostName() + ":" + dbConfig.getPort() + "/" + dbConfig.getDatabaseName();
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }
}
