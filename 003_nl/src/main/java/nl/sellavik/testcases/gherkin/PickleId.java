/*
 * Holds a pickle's id and name; only getInstance creates instances.
 */
package nl.sellavik.testcases.gherkin;

class PickleId {
    public String id;
    public String name;

    private PickleId(){

    }

    public static PickleId getInstance(){
        return new PickleId();
    }
}
