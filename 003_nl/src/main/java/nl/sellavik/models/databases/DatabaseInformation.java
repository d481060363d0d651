/*
 * JDBC details per database: display name, lookup code, driver class, URL builder and connection
 * query.
 */
package nl.sellavik.models.databases;

public interface DatabaseInformation {
    public String getName();
    public String getCode();
    public String getDriverClass();
    public String getConnectionString(DatabaseConfiguration dbConfig);
    public String getConnectionQuery();
}
