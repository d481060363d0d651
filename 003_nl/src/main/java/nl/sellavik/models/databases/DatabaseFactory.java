/*
 * Keeps one shared instance of each supported database description in a static map keyed by its
 * code. It hands them out by code, or as a name/code list for selection. The map is filled once
 * when the class loads and is only read after that.
 */
package nl.sellavik.models.databases;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import nl.sellavik.models.databases.databaseInformationImpl.IBMDB2Database;
import nl.sellavik.models.databases.databaseInformationImpl.MariaDB;
import nl.sellavik.models.databases.databaseInformationImpl.MicrosoftSQLServer;
import nl.sellavik.models.databases.databaseInformationImpl.MySQLDatabase;
import nl.sellavik.models.databases.databaseInformationImpl.OracleDatabase;
import nl.sellavik.models.databases.databaseInformationImpl.PostgreSQLDatabase;

public class DatabaseFactory {

    /**
     * Each key equals that implementation's getCode value, so the codes in the listing can be
     * passed straight back to getDatabaseInfo.
     */
    private static final Map<String, DatabaseInformation> databaseClassMap = new HashMap<>();
    static {
        databaseClassMap.put("postgresql", new PostgreSQLDatabase());
        databaseClassMap.put("oracle", new OracleDatabase());
        databaseClassMap.put("db2", new IBMDB2Database());
        databaseClassMap.put("mariadb", new MariaDB());
        databaseClassMap.put("mysql", new MySQLDatabase());
        databaseClassMap.put("sqlserver", new MicrosoftSQLServer());
    }

    public static DatabaseInformation getDatabaseInfo(String code)
    {
        try
        {
            // Lookup is an exact, case-sensitive match; a code that is not in the map, such as
            // "MySQL", yields null.
            return databaseClassMap.get(code);
        }
        catch (Exception  e)
        {
            throw new IllegalArgumentException("Unsupported database code: " + code);
        }
    }

    public static JsonArray getSupportedDatabases()
    {
        JsonArray keyValuePairs = new JsonArray();
        // HashMap iteration order is unspecified, so the array order is not fixed; each entry
        // looks like {"key":"PostgreSQL","value":"postgresql"}.
        for (DatabaseInformation database :
                databaseClassMap.values()) {
            JsonObject db = new JsonObject()
                    .put("key", database.getName())
                    .put("value", database.getCode());
            keyValuePairs.add(db);
        }
        return keyValuePairs;
    }

}
