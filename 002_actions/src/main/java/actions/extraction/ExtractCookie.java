/*
 * Finds a cookie by name in either the last sent request or the received response, and stores one
 * of its attributes in a context buffer. execute reads the cookie name from the object strategy
 * and the buffer name from the data field. getCookies picks the cookie list according to the "On
 * sent request" option. getCookieByName matches names case-insensitively and takes the first hit.
 * getCookieItemBySubAction then selects the attribute by sub-action id. Any Throwable along the
 * way becomes a FAIL result carrying its message.
 */
package actions.extraction;

import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Cookie;
import josf.test.ApplicationUnderTestException;

/**
 * Each of the seven sub-actions declares its own copy of the "On sent request" Boolean option,
 * defaulting to false, so by default the response cookies are searched.
 */
@JosfAction(
	    name = "Api cookie",
	    description = "Set a buffer value based on the given cookie name",
	    category = "1. Common",
	    actionPack = "API call actions",
	    actionId = "api-cookie",
	    version=2,
	    subActions = {
	    		@JosfSubAction(
	    				name = "Extract value",
	    				subActionId = "api-cookie-extract-value",
	    				description = "Get the value of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						}
	    				),
	    		@JosfSubAction(
	    				name = "Extract domain",
	    				subActionId = "api-cookie-extract-domain",
	    				description = "Get the domain of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						}
	    				),
	    		@JosfSubAction(
	    				name = "Extract path",
	    				subActionId = "api-cookie-extract-path",
	    				description = "Get the path of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						}
	    				),
	    		@JosfSubAction(
	    				name = "Extract expiry date",
	    				subActionId = "api-cookie-extract-expiry-date",
	    				description = "Get the expiry date of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						}
	    				),
	    		@JosfSubAction(
	    				name = "Extract max age",
	    				subActionId = "api-cookie-extract-max-age",
	    				description = "Get the max age of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						}),
	    		@JosfSubAction(
	    				name = "Extract http only",
	    				subActionId = "api-cookie-extract-http-only",
	    				description = "Get the http only of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						}),
	    		@JosfSubAction(
	    				name = "Extract secure",
	    				subActionId = "api-cookie-extract-secure",
	    				description = "Get the secure of a cookie",
	    				options = {
	    						@JosfActionOption(
	    								description = "Toggle this on to extract the request cookie, instead of the response cookie", 
	    								initialValue = "false", 
	    								name = "On sent request", 
	    								type = Boolean.class
	    								)
	    						})
	    	    }
	)
	public class ExtractCookie extends ApiAction {

	        @Override
	        public BaseAction execute() {
	        	// Default INFO result with an empty message, replaced on success or failure below.
	        	setResult(Status.INFO, "");
	            try {
	            	// The object strategy carries the cookie name, and the data field carries the
	            	// buffer name.
	            	String targetCookieName = getObject().getObjectStrategy().toString();
	                String bufferName = getData().toString();
	                Cookie cookie = getCookieByName(targetCookieName);
	                // The attribute is passed on as an Object without conversion, for example the
	                // http-only flag as a Boolean.
	                Object cookieItem = getCookieItemBySubAction(cookie);
	                getContext().addBuffer(bufferName, cookieItem);
	                // String concatenation prints a null attribute as "null", so a missing
	                // attribute still yields an INFO result.
	                setResult(Status.INFO, "Set " + bufferName + " to value " + cookieItem);
	            } catch (Throwable e) {
	                // Catching Throwable means not-found cookies, unsupported sub-actions and
	                // runtime errors all end as FAIL. Some exceptions carry a null message.
	                setResult(Status.FAIL, e.getMessage());
	            }
	            return this;
	        }
	        
	        // Package-private. Picks the cookie list of the sent request when "On sent request" is
	        // on, otherwise the received response. The assignment unboxes, so a null option value
	        // would throw here.
	        List<Cookie> getCookies() throws IllegalArgumentException, ApplicationUnderTestException {
	    		boolean onRequest = getOption("On sent request", Boolean.class);
	    		
	    		if(onRequest) {
	    			// Returns the cookie list held directly on the request model; the response
	    			// list is returned the same way below.
	    			return getAUT().sentRequest.cookies;
	    		} else {
	    			return getAUT().response.cookies;
	    		}
	    	}

	        private Cookie getCookieByName(String cookieName) throws IllegalArgumentException, ApplicationUnderTestException {
	            // If several cookies share a name that differs only in case, such as "SID" and
	            // "sid", the first in list order is returned. No match throws
	            // IllegalArgumentException, which execute reports as FAIL.
	            return getCookies()
	                    .stream()
	                    .filter(x -> x.name.equalsIgnoreCase(cookieName))
	                    .findFirst()
	                    .orElseThrow(() -> new IllegalArgumentException("Cookie " + cookieName + " not found in cookiejar"));
	        }
	        
	        private Object getCookieItemBySubAction(Cookie cookie) {
	            String subAction = getSubActionId();
	            // The id is lowercased before matching, so an id in any letter case reaches the
	            // lowercase labels. Any other id reaches the default branch, which throws and is
	            // reported by execute as FAIL.
	            switch (subAction.toLowerCase()) {
		            case "api-cookie-extract-value":
		            	return cookie.value;
		            case "api-cookie-extract-domain":
		            	return cookie.domain;
		            case "api-cookie-extract-path":
		            	return cookie.path;
		            case "api-cookie-extract-expiry-date":
		            	return cookie.expiryDate;
		            case "api-cookie-extract-max-age":
		            	return cookie.maxAge;
		            case "api-cookie-extract-http-only":
		            	return cookie.isHttpOnly;
		            case "api-cookie-extract-secure":
		            	return cookie.isSecured;
		            default:
		            	throw new IllegalArgumentException("Cookie SubAction " + subAction + " not supported");
	            }
	        }
	}
