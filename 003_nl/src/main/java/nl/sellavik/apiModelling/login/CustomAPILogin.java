package nl.sellavik.apiModelling.login;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so login implementations can be found and described by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomAPILogin {



    /**
     * Identifier of the login; the other members only describe it for display.
     */
    String id();

    /**
     * A human readable name of the login.
     *
     * @return The name.
     */
    String name();

    /**
     * The description of the type.
     *
     * @return The description.
     */
    String description();


    /**
     * The icon to use for displaying the login.
     *
     * @return The icon.
     */
    String icon();

}
