/*
 * Stores one value in the context buffer under a key, taken from the action's data field, a web
 * element's value, or a placeholder pattern matched against the element. execute picks one of
 * three paths based on whether the data contains an equals sign or a `${...}` placeholder, and
 * whether an object strategy is set. The pattern path stores the element text and data in fields
 * before calling translate. translate then records the buffer key and rewrites the query, so these
 * calls must run in that order.
 */
package actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAction;

@JosfAction(actionId = "web-set-variable", name = "Set variable", icon = "attach_money", description = "Set variables in the buffer.", tags = { "buffer", "extract", "set", "data" }, category = "1. Common", actionPack = "Web browser actions", subActions = {}, version = 2)
public class SetVariable extends WebAction {
    // Working state for the pattern path: subActionPartial fills sourceData and searchQuery, and
    // translate sets bufferKey and overwrites searchQuery with the regex built from it.
    private String sourceData;
    private String searchQuery;
    private String bufferKey;

    public SetVariable() {
        super();
    }

    @Override
    public SetVariable execute() {
        var resultMessage = new StringBuilder();

        // The equals check runs on the data with CR and LF removed, because `.` does not cross
        // line breaks; it matches whenever at least one `=` occurs anywhere.
        var bufferInDataPattern = Pattern.compile(".*\\$\\{.*\\}.*");
        var equalsPattern = Pattern.compile("(.*)=(.*)");
        var hasEquals = equalsPattern.matcher(getData().toString().replace("\n", "").replace("\r", ""))
                .matches();
        var containsBuffer = bufferInDataPattern.matcher(getData().toString())
                .matches();
        // An object counts as given only when its strategy is non-null and its string form is
        // non-empty.
        var fromObject = (getObject()
                .getObjectStrategy() != null) &&
                !getObject()
                        .getObjectStrategy()
                        .toString()
                        .isEmpty();

        Status resultStatus;
        // With an object, a placeholder takes priority over a bare key, and data with `=` but no
        // placeholder is rejected; without an object, only `key = value` data is accepted.
        if (fromObject) {
            if (containsBuffer) {
                resultStatus = subActionPartial(resultMessage);
            } else if (!hasEquals) {
                resultStatus = subActionFromObject(resultMessage);
            } else {
                resultStatus = Status.ERROR;
                resultMessage.append("When setting variables based on web elements, provide a variable name.");
            }
        } else {
            if (hasEquals) {
                resultStatus = subActionFromData(resultMessage);
            } else {
                resultStatus = Status.ERROR;
                resultMessage.append(
                        "When setting variables based on web elements, do not use the equals sign in the data field.");
            }
        }
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    private Status subActionPartial(StringBuilder resultMessage) {
        var testData = getData().toString();
        // The element's live "value" DOM property is preferred, so form fields report what was
        // typed; elements without it fall back to their visible text.
        var objectData = getObject()
                .getWebElement()
                .getDomProperty(
                        "value") != null ? getObject()
                                .getWebElement()
                                .getDomProperty(
                                        "value")
                                : getObject()
                                        .getWebElement()
                                        .getText();

        // Both fields must be set before translate, which reads them.
        setSearchQuery(testData);
        setSourceData(objectData);

        try {
            var value = translate();
            // The stored key drops the braces and dollar sign, so `${price}` is buffered as
            // `price`, while the message shows the raw placeholder.
            var key = getKey()
                    .replace("${", "")
                    .replace("}", "");
            getContext().addBuffer(key, value);
            resultMessage.append(String.format("Buffer `%s` set to `%s`.", getKey(), value));
            return Status.INFO;
        } catch (IllegalArgumentException noTextFound) {
            resultMessage.append(noTextFound.getMessage());
            return Status.ERROR;
        }
    }

    Status subActionFromObject(StringBuilder resultMessage) {
        var key = getData().toString();
        var value = getObject()
                .getWebElement()
                .getDomProperty("value") != null ? getObject()
                        .getWebElement()
                        .getDomProperty(
                                "value")
                        : getObject()
                                .getWebElement()
                                .getText();
        getContext().addBuffer(key, value);
        resultMessage.append(String.format("Buffer `%s` set to `%s`.", key, value));

        return Status.INFO;
    }

    Status subActionFromData(StringBuilder resultMessage) {
        try {
            // Splitting with limit 2 keeps later equals signs in the value: `name = a=b` gives key
            // `name` and value `a=b`, and `name=` gives an empty value.
            var value = getData().toString()
                    .split("=", 2)[1].trim();
            var key = getData().toString()
                    .split("=", 2)[0].trim();

            // An empty key such as in `= value` is turned into the same exception as a missing
            // part, so both report the usage hint.
            if (key.isEmpty()) {
                throw new IndexOutOfBoundsException("No key found");
            }

            getContext().addBuffer(key, value);
            resultMessage.append(String.format("buffer `%s` set to `%s`", key, value));
            return Status.INFO;
        } catch (IndexOutOfBoundsException notEnoughArguments) {
            resultMessage.append("When setting variables, provide a variable name like `variable name = my data`.");
            return Status.ERROR;
        }
    }

    private String getSourceData() {
        return sourceData;
    }

    void setSourceData(String data) {
        this.sourceData = data;
    }

    private String getSearchQuery() {
        return searchQuery;
    }

    void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    protected String getKey() {
        return bufferKey;
    }

    private void setKey(String key) {
        this.bufferKey = key;
    }

    protected String translate() {
        String foundResult;

        // A placeholder may contain letters, digits, underscore, hyphen, dot and whitespace
        // between the braces; the capture group replaces it in the data.
        final String searchForBufferKey = "\\$\\{[A-Za-z_0-9-\\.\\s]*}";
        final String searchForBufferValue = "(.*)";

        var p = Pattern.compile(searchForBufferKey);
        var m = p.matcher(getSearchQuery());

        if (m.find()) {
            setKey(m.group());
        } else {
            throw new IllegalArgumentException("No buffer found in testdata.");
        }

        // A second placeholder in the same data is rejected, because only one capture group is
        // built.
        if (m.find()) {
            throw new IllegalArgumentException("Unable to set multiple buffers.");
        }

        // The buffer placeholder becomes a capture group that is matched against the source text
        setSearchQuery(getSearchQuery()
                .replace(getKey(), searchForBufferValue));
        // Apart from the placeholder, the data is used as a regular expression, matched ignoring
        // case: data `Total: ${amount} EUR` becomes `Total: (.*) EUR`, and source `total: 12.50
        // EUR` yields `12.50`.
        p = Pattern.compile(getSearchQuery(), Pattern.CASE_INSENSITIVE);
        m = p.matcher(getSourceData());
        if (m.find()) {
            foundResult = m.group(1);
        } else {
            throw new IllegalArgumentException("No result found in text.");
        }

        // Unless the data is only the placeholder, the captured text is checked against the same
        // pattern again. If it matches, this is reported as ambiguous.
        var m_result = p.matcher(foundResult);
        // The placeholder-only case is skipped because a bare `(.*)` finds a match in any string
        // and would always be reported as ambiguous.
        if (!getSearchQuery().equals(searchForBufferValue) && m_result.find()) {
            throw new IllegalArgumentException("Multiple results found in your data.");
        }

        return foundResult;
    }

}
