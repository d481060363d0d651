package nl.sellavik.receivePorts.databases.databaseExceptions;

/**
 * Signals that the database rejected or failed a query, as opposed to an unexpected error while
 * sending it.
 */
public class QueryExecutionException extends Exception {

    /**
     * Carries only a message, so no underlying cause is kept.
     */
    public QueryExecutionException(String message) {
        super(message);
    }
}
