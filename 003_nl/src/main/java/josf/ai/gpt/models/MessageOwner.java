/*
 * Lists the two message owners, USER and GPT, as enum constants.
 */
package josf.ai.gpt.models;

public enum MessageOwner {
    USER,
    GPT,
}
