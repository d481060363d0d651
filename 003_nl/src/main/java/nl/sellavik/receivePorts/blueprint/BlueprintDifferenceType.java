/*
 * The four outcomes a compared module, screen or component can receive.
 */
package nl.sellavik.receivePorts.blueprint;

public enum BlueprintDifferenceType {
    NOCHANGE, ADDED, DELETED, UPDATED;
}
