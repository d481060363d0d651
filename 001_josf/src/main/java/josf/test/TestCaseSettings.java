/*
 * Web test options: browser, stop-on-missing-element flag, and a driver-download flag that stays
 * null unless set.
 */
package josf.test;

public class TestCaseSettings {
    public String browser;
    public boolean stopWhenElementNotFound;
    public Boolean downloadDrivers;
}
