/*
 * Empty result type for a push, with no fields.
 */
package nl.sellavik.models.vcs;

public class PushResult {
}
