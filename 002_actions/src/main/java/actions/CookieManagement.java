/*
 * Creates, deletes or clears cookies in the WebDriver obtained from getAUT(), choosing the
 * operation by sub-action id. The object strategy text carries the cookie name, or name=value when
 * creating. The data field carries a comma-separated list of key=value options, which is parsed
 * into a map and read through the getSafe helpers with their defaults. Each operation returns a
 * Status, and execute combines it with a message collected in a shared StringBuilder. Deletion
 * filters the session's cookies by name, domain and path, and can repeat itself over the parts of
 * the given domain and path.
 */
package actions;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.openqa.selenium.Cookie;

/**
 * The subActionId values declared here are the strings execute switches on.
 */
@JosfAction(
        name = "Cookie",
        icon = "cookie",
        description = "Handles browser cookies.",
        actionPack = "Web browser actions",
        category = JosfCategory.Common,
        actionId = "web-cookie",
        subActions = {
                @JosfSubAction(
                        name = "Create",
                        subActionId = "web-cookie-create",
                        description = "Creates a single cookie.",
                        dataFieldOptions = @JosfDataFieldOptions(label = "Cookie options"),
                        objectFieldOptions =  @JosfObjectFieldOptions(label = "Cookie name and value")
                ),
                @JosfSubAction(
                        name = "Delete",
                        subActionId = "web-cookie-delete",
                        description = "Deletes a single cookie.",
                        dataFieldOptions = @JosfDataFieldOptions(label = "Filter on cookie options"),
                        objectFieldOptions =  @JosfObjectFieldOptions(label = "Cookie name")
                ),
                @JosfSubAction(
                        name = "Delete all",
                        subActionId = "web-cookie-delete-all",
                        description = "Delete all cookies.",
                        dataFieldOptions = @JosfDataFieldOptions(hidden = true),
                        objectFieldOptions =  @JosfObjectFieldOptions(hidden = true)
                )
        },
        tags = "cookie",
        version = 2

)

/**
 * Options are given as key=value pairs separated by commas; keys and values are trimmed.
 * - Create keys: domain, path, max_age, isSecure, isHttpOnly
 * - max_age: the number of seconds until the cookie expires. No entry results in a session cookie
 * - isSecure, isHttpOnly: true or false. Default value if not supplied is false.
 * - Delete keys: domain, path, recurse
 * 
 */

public class CookieManagement extends WebAction { 
    


    @Override
    public CookieManagement execute() {
        // Starts as ERROR, so an id that matches no case produces an ERROR result with an empty
        // message.
        Status resultStatus = Status.ERROR;

        // Lowercased so that ids compare case-insensitively against the lowercase case labels.
        String subActionId = getSubActionId().toLowerCase();

        StringBuilder resultMessage = new StringBuilder();
        switch (subActionId) {

            case "web-cookie-create":
                resultStatus = createCookie(getObject().getObjectStrategy().toString(), getData().toString());
                if (resultStatus == Status.INFO) {
                    resultMessage.append("Cookie created");
                }
                break;

            case "web-cookie-delete":
                // deleteCookie may append its own failure text to resultMessage; text from
                // recursive passes ends up before "Cookie deleted".
                resultStatus = deleteCookie(getObject().getObjectStrategy().toString(), getData().toString(), resultMessage);
                if (resultStatus == Status.INFO) {
                    resultMessage.append("Cookie deleted");
                }
                break;

            case "web-cookie-delete-all":
                resultStatus = deleteAllCookies();
                if (resultStatus == Status.INFO) {
                    resultMessage.append("All cookies deleted");
                }
                break;

        }

        this.setResult(resultStatus, resultMessage.toString());
        return this;

    }

    private Status createCookie(String nameValuePair, String optionsString) {
        Status resultStatus = Status.INFO;
        // Object text must be name=value; text without "=" throws ArrayIndexOutOfBoundsException,
        // and everything after the first "=" is the value.
        String name = nameValuePair.split("=", 2)[0];
        String value = nameValuePair.split("=", 2)[1];

        // Set defaults
        String domain = null; // null means: same as current domain
        String path = null; // null means: same as current path
        Date expiry = null; // null means: session expiry
        boolean isSecure = false;
        boolean isHttpOnly = false;

        if (optionsString != null && optionsString.length() > 0) {
            String[] options = optionsString.split(",");

            Map<String, String> optionsMap = new HashMap<String, String>();
            for (String option : options) {
                // An option without "=" fails the action with an AssertionError before any cookie
                // is added.
                MatcherAssert.assertThat(option, CoreMatchers.containsString("="));

                // Splitting without a limit keeps only the text between the first and second "=",
                // so path=/a=b stores /a. An empty value such as domain= throws
                // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
                optionsMap.put(option.split("=")[0].trim(), option.split("=")[1].trim());
            }

            domain = getSafeString("domain", optionsMap);
            path = getSafeString("path", optionsMap);
            // max_age becomes an absolute time, now plus that many seconds; a missing or
            // non-integer value gives null, which makes a session cookie.
            expiry = getSafeDate("max_age", optionsMap);
            isSecure = getSafeBoolean("isSecure", optionsMap);
            isHttpOnly = getSafeBoolean("isHttpOnly", optionsMap);

        }

        Cookie cookie = new Cookie(name, value, domain, path, expiry, isSecure, isHttpOnly);
        this.getAUT().getWebDriver().manage().addCookie(cookie);
        return resultStatus;
    }

    private Status deleteAllCookies() {
        this.getAUT().getWebDriver().manage().deleteAllCookies();
        return Status.INFO;
    }

    private Status deleteCookie(String cookieName, String optionsString, StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;

        String domain = null;
        String path = null;
        boolean recurse = false;
        // An empty name switches the filter to match on domain and path alone.
        boolean searchByName = cookieName.length() > 0;

        if (optionsString != null && optionsString.length() > 0) {
            String[] options = optionsString.split(",");
            Map<String, String> optionsMap = new HashMap<>();

            for (String option : options) {
                MatcherAssert.assertThat(option, CoreMatchers.containsString("="));
                // Here the split is limited to two parts, so an option value may itself contain
                // "=" or be empty.
                optionsMap.put(option.split("=", 2)[0].trim(), option.split("=", 2)[1].trim());
            }

            domain = getSafeString("domain", optionsMap);
            path = getSafeString("path", optionsMap);
            recurse = getSafeBoolean("recurse", optionsMap);

        }

        // Cookies are read once and filtered in memory; deletion then uses the matched Cookie
        // objects.
        Set<Cookie> cookieSet = this.getAUT().getWebDriver().manage().getCookies();

        // domain and path are reassigned above, so the lambda needs effectively final copies.
        String finalPath = path;
        String finalDomain = domain;
        String finalCookieName = cookieName;
        // Without a name, both domain and path must be given and must be equal, because
        // equals(null) is false; with neither given, nothing matches and the call reports ERROR.
        List<Cookie> optionalCookies = cookieSet.stream().filter(cookie -> {

            //- @SearchByName
            if (searchByName) {
                //-- determine by name only
                if (finalPath == null && finalDomain == null) {
                    // Example: name sid with no options matches every cookie named sid, while sid
                    // with path=/ matches only sid cookies whose path is exactly /.
                    if (finalCookieName.equals(cookie.getName())) {
                        return true;
                    }
                }

                // Any remaining match needs the given domain and path to equal the options exactly;
                // an option that is not given matches any cookie.
                return (
                    cookie.getName().equals(cookieName)
                    && (finalDomain == null || cookie.getDomain().equals(finalDomain))
                    && (finalPath == null || cookie.getPath().equals(finalPath))
                );
            }

            //- Not searchByName
            //-- determine by path and domain only.
            return (
                cookie.getDomain().equals(finalDomain)
                && cookie.getPath().equals(finalPath)
            );

        }).collect(Collectors.toList());

        if (!optionalCookies.isEmpty()) {
            optionalCookies.forEach(cookie -> {

                // Delete the cookie
                this.getAUT().getWebDriver().manage().deleteCookie(cookie);
            });
            
            // Recursion runs only after at least one direct match has been deleted.
            if (recurse) {
                //- delete recursively
                String[] paths = path != null ? path.split("\\/") : new String[0];
                String[] domains = domain != null ? domain.split("\\.") : new String[0];

                for (String domainPart : domains) {
                    for (String pathPart : paths) {

                        // recurse=false stops further nesting. Each call's status is ignored, but
                        // its "No cookie found" text is still appended to resultMessage.
                        deleteCookie(
                            "",
                            String.format(
                                "path=%s,domain=%s,recurse=false",
                                pathPart, domainPart
                            ),
                            resultMessage
                        );

                    }
                }
            }
        } else {
            // The message shows the raw option text, which is empty when only a name was given.
            resultStatus = Status.ERROR;
            resultMessage.append(String.format("No cookie found with these options: %s", optionsString));
        }

        return resultStatus;
    }

    // Returns null for a missing key, which callers treat as "no domain or path filter".
    private String getSafeString(String value, Map<String, String> map) {
        try {
            return map.get(value);
        } catch (Exception e) {}
        return null;
    }

    // Only the text true, in any letter case, gives true; a missing key or any other text gives
    // false.
    private boolean getSafeBoolean(String value, Map<String, String> map) {
        try {
            return Boolean.parseBoolean(map.get(value));
        } catch (Exception e) {}
        return false;
    }

    // A missing key makes parseInt(null) throw, which is caught, so an absent max_age gives null;
    // for example, max_age=3600 gives a date one hour from now.
    private Date getSafeDate(String value, Map<String, String> map) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, Integer.parseInt(map.get(value)));
            return cal.getTime();
        } catch (Exception e) {}
        return null;
    }

}
