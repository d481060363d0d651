/*
 * Maps a language tag to a Locale, with English as the fallback for a null or blank tag.
 */
package nl.sellavik.utility;

import java.util.Locale;

public class LocaleUtility {

    public static Locale getLocaleByLanguageTag(String languageTag){
        if (languageTag != null && !languageTag.isBlank()){
            // A tag that parses to undetermined is rejected unless it is "und" itself in any
            // letter case; e.g. "nl-NL" passes while "!!" throws.
            if (!languageTag.toLowerCase().equals("und") && Locale.forLanguageTag(languageTag).toLanguageTag().equals("und")) throw new IllegalArgumentException("Invalid languageTag");
            return Locale.forLanguageTag(languageTag);
        }else{
            return Locale.ENGLISH;
        }
    }

}
