/*
 * Holder for a single feature file reference, kept in a public mutable field.
 */
package nl.sellavik.models.gherkin;

public class FeatureRequest {
    public String file;
}
