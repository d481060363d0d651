/*
 * Describes IBM DB2 for JDBC use. It has a fixed name, code, driver class and check query, and
 * builds the URL from a configuration.
 */
package nl.sellavik.models.databases.databaseInformationImpl;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseInformation;

public class IBMDB2Database implements DatabaseInformation {

    private String name = "IBM DB2";
    private String code = "db2";
    private String driverClass = "com.ibm.db2.jcc.DB2Driver";
    private String connectionQuery = "SELECT 1 FROM SYSIBM.SYSDUMMY1";

    /**
     * Not part of DatabaseInformation, so it can be read only through the concrete class.
     */
    public int defaultPort = 50000;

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
        return "jdbc:" + code + "://" + dbConfig.getHostName() + ":" + dbConfig.getPort() + "/" + dbConfig.getDatabaseName();
    }

    @Override
    public String getConnectionQuery() {
        return connectionQuery;
    }
}
