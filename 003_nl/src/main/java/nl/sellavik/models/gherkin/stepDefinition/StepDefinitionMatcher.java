/*
 * Finds the single step definition whose text fits a Gherkin line and pulls out its parameter
 * values. Callers first hand over the implemented definitions, then call match. Each ${name}
 * placeholder in a definition becomes a (.*) regex group, and the line minus its leading keyword
 * is tested against every definition. On a unique hit the definition and a name-to-value map are
 * stored in instance fields that the caller reads afterwards and that each successful match
 * overwrites.
 */
package nl.sellavik.models.gherkin.stepDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import josf.model.gherkin.StepDefinition;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public class StepDefinitionMatcher {

    /**
     * Placeholder name to matched text from the last successful match; null until then.
     */
    @Getter(AccessLevel.PUBLIC)
    @Setter(AccessLevel.PRIVATE)
    private Map<String, String> parameters;

    /**
     * Definition chosen by the last successful match; a failed match throws before this is set,
     * leaving the earlier value in place.
     */
    @Getter(AccessLevel.PUBLIC)
    @Setter(AccessLevel.PRIVATE)
    private StepDefinition foundStepDefinition;

    @Getter(AccessLevel.PRIVATE)
    private Collection<StepDefinition> implementedStepDefinitions;

    /**
     * Must be called before match, which otherwise fails on a null collection.
     */
    public void setImplementedStepDefinitions(List<StepDefinition> implementedStepDefinitions) {
        this.implementedStepDefinitions = implementedStepDefinitions;
    }

    public StepDefinitionMatcher match(String gherkinLine) throws AmbiguousStepDefinitionException, NoSuchStepDefinitionFoundException {
        // A supplier is used because a stream can be consumed only once; every get re-filters the
        // whole collection, so a unique hit runs the regex test in up to three passes.
        Supplier<Stream<StepDefinition>> StepDefinitionStreamSupplier =  () -> getImplementedStepDefinitions().stream().filter(object -> stepDefinitionFilter(gherkinLine, object));
        if (StepDefinitionStreamSupplier.get().count() > 1) {
            List<StepDefinition> ambiguousStepDefinitionList = new ArrayList<>();
            StepDefinitionStreamSupplier.get().forEach(ambiguousStepDefinition -> ambiguousStepDefinitionList.add(ambiguousStepDefinition));
            // The exception carries every matching definition, in collection order.
            throw new AmbiguousStepDefinitionException(ambiguousStepDefinitionList);
        }
        else if (StepDefinitionStreamSupplier.get().findFirst().isPresent()) {
                setFoundStepDefinition(StepDefinitionStreamSupplier.get().findFirst().get());
                // Parameters are read from the same definition that matched.
                setParameters(extractParameters(foundStepDefinition, gherkinLine));
                return this;
        }
        // Reached when no definition matches; the exception has no message.
        throw new NoSuchStepDefinitionFoundException();
    }

    private boolean stepDefinitionFilter(String gherkinLine, StepDefinition stepDefinition) {
        String gherkinText = removeKeyword(gherkinLine);
        String stepDefRegexText = toBufferFormat(stepDefinition);
        // equals covers literal text whose regex characters would otherwise stop a match. Text
        // that is not a valid regex is compared with equals alone.
        try {
            return gherkinText.matches(stepDefRegexText) || gherkinText.equals(stepDefRegexText);
        } catch (PatternSyntaxException ex) {
            return gherkinText.equals(stepDefRegexText);
        }
    }

    private String removeKeyword(String gherkinLine) {
        // A line without any space has no second element and throws
        // ArrayIndexOutOfBoundsException.
        return gherkinLine.split(" ", 2)[1];
    }

    private String toBufferFormat(StepDefinition stepDefinition) {
        String bufferFormat = "\\$\\{(.*?)}";
        String wildcardFormat = "\\(\\.\\*\\)";
        return stepDefinition.text.replaceAll(bufferFormat, wildcardFormat);
    }

    private Map<String, String> extractParameters(StepDefinition stepDefinition, String gherkinLine) {
        Map<String, String> parameterMap = new HashMap<>();
        String stepDefRegexText = toBufferFormat(stepDefinition);
        Pattern stepDefRegex;
        try {
            stepDefRegex = Pattern.compile(stepDefRegexText);
        } catch (PatternSyntaxException ex) {
            // A step definition matched by equals alone has no parameters to read.
            return parameterMap;
        }
        // Values come from the line text, keys from the original definition text, paired by
        // position.
        Matcher bufferValueMatcher = stepDefRegex.matcher(removeKeyword(gherkinLine));

        Pattern pattern = Pattern.compile("\\$\\{(.*?)}");
        // Scans the raw definition for ${name} keys in order, one find per value group.
        Matcher bufferKeyMatcher = pattern.matcher(stepDefinition.text);

        // Usually the first find covers the whole line, but a later find can still hit, for
        // example an empty match at the end when the pattern is just (.*).
        while(bufferValueMatcher.find()) {
            // When the keys run out, group(1) throws IllegalStateException, which the catch below
            // absorbs.
            try {
                int groupCount = bufferValueMatcher.groupCount();
                for (int index = 1; groupCount >= index; index++) {
                    bufferKeyMatcher.find();
                    String key = bufferKeyMatcher.group(1);
                    String value = bufferValueMatcher.group(index);
                    parameterMap.put(key, value);
                }
            } catch (Exception ex) {
                // remaining groups without a matching key are skipped
            }
        }
        return parameterMap;
    }

}
