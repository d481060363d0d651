package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import josf.model.base.AUTType;

/**
 * Placed on implementing classes and kept at run time, so it can be read by reflection when
 * actions are registered and looked up.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfAction {

    /**
     * The test object (action) name as used in OFTL scripts.
     */
    String[] name();

    /**
     * The action ID in the JOSF registery. This will be used as the implementing object for the
     * test action.
     */
    String actionId();

    /**
     * the path to the icon asset to use when displaying this action in an editor window, including the file
     * extension if required.
     */
    String icon() default "";


    /**
     * Category of the test action object. The category is mostly used to organize the actions in the UI palette.
     */
    String category();


    // Has no default, unlike icon, so every annotated class must supply a description, along with
    // name, actionId, category and actionPack.
    String description();

    /**
     * Specifies the OpenForge action pack (with versioning info) the test action object
     * implementation is part of, for later import in JOSF repositories.
     */
    String actionPack();

    /**
     * Specifies the subactions supported by the test action object, that can be executed.
     * Optional.
     */
    JosfSubAction[] subActions() default {};

    /**
     * An array of key-value pairs specifying user-specified tags in the
     * following format: "key=value". Optional.
     */
    String[] tags() default {};

    /**
     * Is the action pack that the test processing object is part of
     * licensed.
     */
    boolean requiresLicence() default false;

    /**
     * Version number of the test action object implementation informing the generator about breaking changes.
     */
    int version() default 1;

    /**
     * The AUT type the test action object applies to.
     */
    AUTType type() default AUTType.WEB_BROWSER;


}
