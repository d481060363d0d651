package nl.sellavik.utility;

import com.github.javafaker.Faker;

/**
 * Builds Faker instances whose locale comes from a language tag.
 */
public class FakerUtility {

    public static Faker createFaker(String languageTag){
        // A null or blank tag gives the English faker; an unparseable tag throws
        // IllegalArgumentException from LocaleUtility.
        return new Faker(LocaleUtility.getLocaleByLanguageTag(languageTag));
    }

}
