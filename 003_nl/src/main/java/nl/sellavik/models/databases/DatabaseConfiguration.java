package nl.sellavik.models.databases;

import java.util.List;

import josf.model.StorableObjectModel;

import lombok.Getter;
import lombok.Setter;

/**
 * Stored connection details of one database (database-connection.json) with the queries that
 * can be run on it. Text values may hold buffer references; they are translated when a
 * connection is made.
 */
@Getter
@Setter
public class DatabaseConfiguration extends StorableObjectModel {

    private String displayName;
    /**
     * Factory code of the database kind, e.g. "postgresql" or "sqlserver"; see DatabaseFactory.
     */
    private String databaseType;
    private String hostName;
    /**
     * Text rather than a number, so it can hold a buffer reference like the other values.
     */
    private String port;
    private String databaseName;
    private String username;
    private String password;
    /**
     * Boxed so Lombok names the accessors getIsSSL/setIsSSL and the JSON field stays "isSSL".
     */
    private Boolean isSSL;
    /**
     * Built from the fields above by the DatabaseInformation of the database type when the
     * configuration is saved.
     */
    private String jdbcUrl;
    /**
     * Each query is looked up by its queryId.
     */
    private List<DatabaseQuery> queries;
}
