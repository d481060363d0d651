/*
 * Fixed cookie and CSRF token strings for requests made before any user session exists.
 */
package nl.sellavik.apiModelling.clt.os11.defaultLogin;

public final class BasicAuthenticationValues {

    private BasicAuthenticationValues() {
    }

    /**
     * This is also the token isValidNr2 rejects, so an anonymous nr2 never counts as valid.
     */
    public static final String ANONYMOUS_XCRF_LOGIN_TOKEN = "T6C+9iB49TLra4jEsMeSckDMNhQ=";
    public static final String ANONYMOUS_NR1USERS = "nr1Users=lid%3dAnonymous%3btuu%3d0%3bexp%3d0%3brhs%3dXBC1ss1nOgYW1SmqUjSxLucVOAg%3d%3bhmc%3dJWP8Icf9KNOSQlb9s7FJMTl7h68%3d";
    public static final String ANONYMOUS_NR2USERS = "nr2Users=crf%3d" + "T6C%2b9iB49TLra4jEsMeSckDMNhQ%3d" + "%3buid%3d0%3bunm%3d";

}
