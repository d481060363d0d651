/*
 * Holder pairing a feature file reference with new contents, both public fields.
 */
package nl.sellavik.models.gherkin;

public class FeatureUpdate {
    public String file;
    public String contents;
}
