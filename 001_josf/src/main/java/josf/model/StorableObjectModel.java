package josf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the models that are stored as JSON files in their own directory (page object models,
 * data driven storages, blueprints, API hosts, database connections). On its own it is used as a
 * short summary of a stored object: id, title, description and the kind of object.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorableObjectModel {
    /**
     * The id is also the name of the directory the object is stored in.
     */
    public String id;
    /**
     * Fields are public and also have Lombok getters and setters. Unknown JSON properties are
     * ignored when an object is read.
     */
    public String title;
    public String description;
    /**
     * Names the kind of stored object, for example "PageObjectModel" or "DataDrivenStorage".
     */
    public String objectType;
}
