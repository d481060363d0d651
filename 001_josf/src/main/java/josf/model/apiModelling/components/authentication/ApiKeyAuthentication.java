/*
 * API-key authorization. toAuthString returns the key as is, or "null" when the key is unset.
 */
package josf.model.apiModelling.components.authentication;

public class ApiKeyAuthentication implements Authorization{
    public String apiKey;

    /**
     * @return Lists the given APIKey
     */
    @Override
    public String toAuthString() {
        return String.format( "%s", apiKey);
    }
}
