package testcases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testcases.Api.array;
import static testcases.Api.call;
import static testcases.Api.json;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test starts from a new project, so the ids listed and found are only those the test itself
 * created.
 */
class StepDefinitionTest {

    @BeforeEach
    void project() throws Exception {
        Api.newProject();
    }

    private static String create(String keyword, String text) throws Exception {
        Api.pause();
        JsonObject request = new JsonObject().put("directory", "/").put("stepDefinition", new JsonObject().put("keyword", keyword).put("text", text));
        return json(call("POST", "/api/step-definition/add/step-definition", request.encode(), 200)).getString("id");
    }

    private static HttpResponse<String> find(String gherkinLine) throws Exception {
        return call("POST", "/api/testcases/gherkin/stepdefinition/get", new JsonObject().put("gherkinLine", gherkinLine).encode());
    }

    @Test
    void createReadAndFindImplementation() throws Exception {
        // The ${...} placeholders become the step's parameters; the keyword goes separately from
        // the text.
        String login = create("Given", "I log in as \"${user}\" with \"${password}\"");
        String add = create("When", "I add ${count} items");

        assertEquals("I add ${count} items", json(call("GET", "/api/step-definition/" + add, null, 200)).getString("text"));
        assertEquals(Set.of(login, add), array(call("GET", "/api/step-definition", null, 200)).stream()
                .map(s -> ((JsonObject) s).getString("id")).collect(Collectors.toSet()));

        // A lookup takes the whole Gherkin line, keyword included; the quoted values stand where
        // ${user} and ${password} are.
        HttpResponse<String> found = find("Given I log in as \"jan\" with \"secret\"");
        assertEquals(200, found.statusCode());
        assertEquals(login, json(found).getString("id"));

        HttpResponse<String> unknown = find("Then nothing matches");
        assertEquals(400, unknown.statusCode());
        assertEquals("No such step definition found", json(unknown).getString("errorMessage"));

        // a step text that is no valid regex is still found by its literal text
        String menu = create("Given", "I open the menu [main");
        HttpResponse<String> literal = find("Given I open the menu [main");
        assertEquals(200, literal.statusCode(), literal.body());
        assertEquals(menu, json(literal).getString("id"));

        String anything = create("When", "I add ${what}");
        HttpResponse<String> ambiguous = find("When I add 3 items");
        assertEquals(400, ambiguous.statusCode());
        assertEquals("Ambiguous step definitions found", json(ambiguous).getString("errorMessage"));
        assertEquals(Set.of(add, anything), json(ambiguous).getJsonArray("ambiguousStepDefinitions").stream()
                .map(s -> ((JsonObject) s).getString("id")).collect(Collectors.toSet()));
    }

    @Test
    void stepParametersAndArgumentTablesReachTheTestContext() throws Exception {
        create("Given", "I log in as \"${user}\" with \"${password}\"");
        JsonObject settings = json(call("GET", "/api/settings", null, 200));
        // The settings are posted back unchanged to create the test context, which answers 201.
        String context = json(call("POST", "/api/test", settings.encode(), 201)).getString("id");

        call("POST", "/api/testcases/gherkin/stepdefinition/setBuffers", new JsonObject().put("contextId", context)
                .put("gherkinLine", "Given I log in as \"jan\" with \"secret\"").encode(), 200);
        JsonObject buffers = json(call("GET", "/api/test/" + context, null, 200)).getJsonObject("buffers");
        // Step parameters land in the buffers under their placeholder names.
        assertEquals(List.of("jan", "secret"), List.of(buffers.getString("user"), buffers.getString("password")));

        // Type codes and their shapes: 0 one cell per row as a list, 1 key-value pairs, 2 rows of
        // cells, 3 rows keyed by the header row, 4 first cell to the remaining cells, 5 first
        // column to a map keyed by a header with a blank first cell. Cells are trimmed, so "30  "
        // becomes "30".
        Map<Integer, List<Object>> tables = Map.of(
                0, List.of(List.of("| apple |", "| pear |"), List.of("apple", "pear")),
                1, List.of(List.of("| user | jan |", "| role | admin |"), Map.of("user", "jan", "role", "admin")),
                2, List.of(List.of("| a | b |", "| c | d |"), List.of(List.of("a", "b"), List.of("c", "d"))),
                3, List.of(List.of("| name | age |", "| jan | 30 |", "| piet | 40 |"), List.of(Map.of("name", "jan", "age", "30"), Map.of("name", "piet", "age", "40"))),
                4, List.of(List.of("| fruit | apple | pear |", "| nut | hazel |"), Map.of("fruit", List.of("apple", "pear"), "nut", List.of("hazel"))),
                5, List.of(List.of("|     | age | city |", "| jan | 30  | Oss  |"), Map.of("jan", Map.of("age", "30", "city", "Oss"))));
        for (Map.Entry<Integer, List<Object>> table : tables.entrySet()) {
            // Only the raw rows, element 0, are sent; element 1 is the expected result.
            JsonObject argument = new JsonObject().put("type", table.getKey()).put("value", new JsonArray((List<?>) table.getValue().get(0)));
            call("POST", "/api/testcases/gherkin/stepdefinition/setStepArgument", new JsonObject().put("contextId", context).put("stepArgument", argument).encode(), 200);
            Object value = json(call("GET", "/api/test/" + context, null, 200)).getJsonObject("buffers").getJsonObject("_stepArgument_").getValue("value");
            // The buffer value comes back as a JsonArray or JsonObject and is unwrapped to a List
            // or Map to compare with plain Java collections.
            assertEquals(table.getValue().get(1), value instanceof JsonArray ? ((JsonArray) value).getList() : ((JsonObject) value).getMap(), "type " + table.getKey());
        }
    }
}
