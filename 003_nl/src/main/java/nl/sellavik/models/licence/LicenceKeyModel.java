package nl.sellavik.models.licence;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import josf.test.TestPreferences;

import licence.JosfLicense;

import lombok.Getter;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

/**
 * Lombok generates getters only; the fields are set only by init and parse.
 */
@Getter
public class LicenceKeyModel {

    private boolean valid;

    private Date validUntill;

    private String companyName;

    /**
     * Never throws. Any failure, including a missing setting, yields an invalid model with company
     * "N/A" and the current date as expiry.
     */
    @JsonIgnore
    public static LicenceKeyModel init(String projectLocation) {
        LicenceKeyModel licenceKeyModel = new LicenceKeyModel();

        try {
            // Get the settings for this project
            TestPreferences settings = JosfSettingsRoutes.getSettings(projectLocation);
            String fullLicence = settings.licence;

            // Split this by line terminator
            String[] licenceParts = fullLicence.split("\r\n");

            // First line holds the company name
            // Put the remaining lines together
            String licenceKey = flattenLines(licenceParts, 1, licenceParts.length);

            JosfLicense josfLicense;

            josfLicense = JosfLicense.init(licenceKey);
            licenceKeyModel.companyName = licenceParts[0];
            // Validate the key against the company name
            licenceKeyModel.valid = josfLicense.isValid(licenceParts[0]);
            licenceKeyModel.validUntill = josfLicense.validUntill();
        } catch (Throwable ignore) {
            // If anything fails, return an invalid model instead of failing
            licenceKeyModel.valid = false;
            licenceKeyModel.companyName = "N/A";
            licenceKeyModel.validUntill = new Date();
        }

        return licenceKeyModel;
    }

    /**
     * Same parsing as init, but exceptions reach the caller instead of producing an invalid model.
     */
    public static LicenceKeyModel parse(String licenceString) {
        LicenceKeyModel licenceKeyModel = new LicenceKeyModel();

        // Split this by line terminator
        String[] licenceParts = licenceString.split("\r\n");

        // First line holds the company name
        // Put the remaining lines together
        String licenceKey = flattenLines(licenceParts, 1, licenceParts.length);

        JosfLicense josfLicense;

        josfLicense = JosfLicense.init(licenceKey);
        licenceKeyModel.companyName = licenceParts[0];
        // Validate the key against the company name
        licenceKeyModel.valid = josfLicense.isValid(licenceParts[0]);
        licenceKeyModel.validUntill = josfLicense.validUntill();

        return licenceKeyModel;
    }

    /**
     * Concatenates content[start] up to content[end - 1] with no separator, e.g.
     * ["Acme","ab","cd"], 1, 3 gives "abcd". start must not exceed end.
     */
    private static String flattenLines(String[] content, int start, int end) {
        StringBuilder returnedLines = new StringBuilder();

        while (start != end) {
            returnedLines.append(content[start]);
            start++;
        }

        return returnedLines.toString();
    }
}
