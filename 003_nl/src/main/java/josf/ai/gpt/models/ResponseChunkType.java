/*
 * Kinds of streamed chunk; the Ollama and OpenAI clients here send CHUNK, REASONING and USAGE.
 */
package josf.ai.gpt.models;

public enum ResponseChunkType {
    CHUNK,
    REASONING,
    USAGE,
    ERROR,
    DONE,
}
