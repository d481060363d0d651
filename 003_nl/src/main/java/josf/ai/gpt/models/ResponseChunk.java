package josf.ai.gpt.models;

import io.vertx.core.json.Json;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A piece of a streamed answer; toString gives the JSON text written to the chat socket.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseChunk {
    ResponseChunkType type;
    String content;

    /**
     * Logging a chunk or concatenating it into a string gives its full JSON.
     */
    @Override
    public String toString() {
        return Json.encode(this);
    }
}
