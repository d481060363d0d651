package nl.sellavik.test.data.functions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import josf.test.TestContext;
import josf.util.Logger;

import lombok.Getter;

import nl.sellavik.receivePorts.JosfFunctionsRoutes;

/**
 * Class that can be used to retrieve data that is hard to get externally or that changes in between each test.
 */
public class FunctionalTestData {
    /**
     * currently used logger.
     */
    private Logger LOG = Logger.getLogger(this.getClass());

    /**
     * Context this class has access to. This will be used to get things like local variables and functional/local data.
     */
    @Getter
    private TestContext ctx;

    /**
     * Creates the functional test data class
     * @param ctx Context that this class will use for retrieving functions
     */
    public FunctionalTestData(TestContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Retrieves the actual function that is being called
     * @param key Key that is used as a function, possibly with parameters
     * @return Actual data associated with the key
     * @throws IllegalArgumentException When an invalid function should have Been called.
     */
    public String get(String key) {
        // separate function and parameters
        Pattern pattern = Pattern.compile("(.+)\\((.*)\\)");
        Matcher match = pattern.matcher(key);
        // The pattern is greedy: for "a(b)(c)" the name is "a(b)" and the parameters are "c".
        if (match.find()) {
            String inputName = match.group(1);
            String params = match.group(2);
            String[] parameters = getParameters(params);

            String result = performAnnotationParse(key, inputName, params, parameters);
            // An unchanged result means no single matching function was run, so the input is
            // returned as is.
            if (!result.equals(key)) {
                return result;
            }
        }

        // if not a function, just return the input
        return key;
    }

    private String performAnnotationParse(String key, String inputName, String params, String[] parameters) {
        // get all functions from all current annotations
        List<Method> allMethods = JosfFunctionsRoutes.getJosfFunctions();

        // filter all functions that match input and lenght of parameters provided
        List<Method> possibleFunctions = allMethods.stream()
                .filter(m -> {
                    String name = m.getAnnotation(JosfFunction.class).name();
                    name = stripFunctionVar(name);
                    // A method taking a single String array accepts any parameter count; otherwise
                    // the counts must match exactly.
                    return name.equalsIgnoreCase(inputName) && (m.getParameterCount() == parameters.length || isMethodWithValidStringArrayParam(m));
                })
                .collect(Collectors.toList());

        try {
            // if only one function is found, call that one
            if (possibleFunctions.size() == 1) {

                Method method = possibleFunctions.get(0);

                // Each call creates a fresh instance, so the declaring class must have a
                // constructor taking a TestContext.
                Object instance = method.getDeclaringClass().getDeclaredConstructor(TestContext.class)
                        .newInstance(ctx);

                String evaluated;
                if (parameters.length > 0 || isMethodWithValidStringArrayParam(method)) {
                    if (isMethodWithValidStringArrayParam(method)) {
                        // The whole array is wrapped as one argument so it is not spread over the
                        // method's parameters.
                        evaluated = (String) method.invoke(instance, new Object[]{parameters});
                    } else {
                        evaluated = (String) method.invoke(instance, (Object[]) parameters);
                    }
                } else {
                    evaluated = (String) method.invoke(instance);
                }
                if (evaluated == null) {
                    LOG.warn("Function " + inputName + " returned null");
                    // A null result becomes an empty string so the replacement below still works.
                    evaluated = "";
                }
                // Only the matched call text is replaced, so text around it in the key is kept.
                key = key.replace(inputName + "(" + params + ")", evaluated);
            } else {
                // else (or in case of too many options), throw exception
                throw new IllegalArgumentException("Unexpected amount of functions found.");
            }
        } catch (IllegalAccessException | InstantiationException
                | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
            LOG.error(e.getMessage());
        }  catch (InvocationTargetException e) {
            // An exception thrown inside the function is rethrown with that cause's message;
            // lookup and access failures are only logged.
            throw new IllegalArgumentException(e.getCause().getMessage());
        }
        return key;
    }

    /**
     * Strips functionvar() from JosfFunction name
     * @param input
     * @return the function name without functionvar()
     */
    public static String stripFunctionVar(String input) {
        // For "${now(format)}" this gives "now"; names without the ${...} wrapper are returned
        // unchanged.
        Matcher matcher = Pattern.compile("\\$\\{([^{}]+)\\}").matcher(input);
        if (matcher.find()) {
            String function = matcher.group(1);

            int parenIndex = function.indexOf('(');
            if (parenIndex != -1) {
                function = function.substring(0, parenIndex);
            }

            return function;
        }
        return input;
    }

    private String[] getParameters(String params) {
        List<String> parameters = new ArrayList<>();

        // An empty parameter string yields zero parameters, not one empty one.
        if (!params.equals("")) {
            // With quotes present, quoted strings and unquoted values are picked out so commas inside
            // quotes do not split a value.
            if (params.contains("\"")) {
                // Pattern.compile used to overcome issue of comma's in strings.
                Pattern pattern = Pattern.compile("((\"[^\"]++\")|[^,\"]+)");
                Matcher match = pattern.matcher(params);

                while (match.find()) {
                    if (match.group().trim().length() > 0) {
                        parameters.add(match.group());
                    }
                }
            } else {
                parameters = Arrays.asList(params.split(","));
            }
        }

        // Each parameter is trimmed, so "a, b" gives "a" and "b".
        parameters.replaceAll(String::trim);
        return parameters.toArray(new String[0]);
    }

    private boolean isMethodWithValidStringArrayParam(Method m) {
        List<Class<?>> paramTypesTotal = Arrays.asList(m.getParameterTypes());
        List<Class<?>> paramTypesStringArray = paramTypesTotal.stream()
                .filter(x -> "[Ljava.lang.String;".equals(x.getName())).collect(Collectors.toList());

        // A String array parameter is allowed only as the method's sole parameter; any other mix
        // is rejected.
        if (paramTypesStringArray.size() > 1 ||
                paramTypesStringArray.size() == 1 && paramTypesTotal.size() > 1) {
            throw new IllegalArgumentException("Only single array param allowed for JosfFunction.");
        }

        return paramTypesStringArray.size() == 1;
    }
}
