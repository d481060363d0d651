/*
 * Result statuses an action can report, declared from UNDEFINED to FATAL.
 */
package josf.action;

public enum Status {
    UNDEFINED,
    DEBUG,
    INFO,
    PASS,
    SKIP,
    WARNING,
    FAIL,
    ERROR,
    FATAL
}
