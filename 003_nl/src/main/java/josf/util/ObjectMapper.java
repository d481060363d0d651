/*
 * Holds one Jackson mapper, built once when the class loads and returned to every caller.
 */
package josf.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The project's shared Jackson mapper for the stored JSON models.
 */
public class ObjectMapper {

    /**
     * JavaTimeModule adds the java.time types. Unknown JSON fields are ignored rather than
     * rejected. Beans with no properties serialize as {}. Dates are written as text, not as
     * numeric timestamps.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private ObjectMapper() {
    }

    public static com.fasterxml.jackson.databind.ObjectMapper getMapper() {
        return mapper;
    }
}
