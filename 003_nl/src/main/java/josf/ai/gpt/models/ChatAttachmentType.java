/*
 * Enumerates four attachment kinds: browser HTML, location strategies, API host and API
 * recordings.
 */
package josf.ai.gpt.models;

public enum ChatAttachmentType {
    BROWSER_HTML,
    LOCATION_STRATEGIES,
    API_HOST,
    API_RECORDINGS
}
