/*
 * Contract for a login routine that works on the cookie manager it is given.
 */
package nl.sellavik.apiModelling.login;

import java.net.CookieManager;

public interface CustomLoginRunner {

    void login(CookieManager cm);

}
