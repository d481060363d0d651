package josf.action.web;

/**
 * Proxy class for all options sent from an action. This is ultimately mapping an object, we are unable to know what kind of data they contain
 */
public class JosfActionOption {

    /**
     * Options are matched by exact, case-sensitive name.
     */
    public String name;
    /**
     * Any type; callers cast it when they read it.
     */
    public Object value;

    public JosfActionOption(){
        // for deserialization
    }

    public JosfActionOption(String name, Object value){
        this.name = name;
        this.value = value;
    }

}
