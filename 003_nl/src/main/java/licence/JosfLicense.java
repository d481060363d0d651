/*
 * Holds an encoded licence key and checks it against a company name and the current time. Every
 * query calls getDecodedValues, which decrypts the key twice with Decoder, matches four bracketed
 * groups, then decrypts groups two to four into company name, start date and end date. isValid
 * parses both dates as ddMMyy and turns any error into false, while validFrom and validUntill
 * return the current time when parsing fails.
 */
package licence;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JosfLicense {
    private static final String licenceFormat = "[%s][%s][%s][%s]";
    private static final String licensePattern = "\\[(.+)\\]\\[(.+)\\]\\[(.+)\\]\\[(.+)\\]";
    private static final DateFormat format = new SimpleDateFormat("ddMMyy");

    private String key;
    protected JosfLicense(){
    }

    public static JosfLicense init(String key){
        JosfLicense license = new JosfLicense();
        license.key = key;
        return license;
    }

    public boolean isValid(String companyName){
        Date now = Date.from(Instant.now());

        try {
            // If decoding failed, the values are empty strings, so parse throws here and the catch
            // returns false.
            Date start = format.parse(getDecodedValues().get("startDate"));
            Date end = format.parse(getDecodedValues().get("endDate"));

            if (! (getDecodedValues().get("companyName").equals(companyName)))
                return false;

            if (now.after(end))
                return false;
            if(now.before(start))
                return false;
        }catch (Exception ignored){
            System.out.println(ignored);
            return false;
        }

        return true;
    }

    /**
     * Returns the time of this call when the start date cannot be parsed.
     */
    public Date validFrom(){
        Date date = new Date();
        try {
             date = format.parse(getDecodedValues().get("startDate"));
        }catch (ParseException parseError){
        }
        return date;
    }

    public Date validUntill(){
        Date date = new Date();
        try {
            date = format.parse(getDecodedValues().get("endDate"));
        }catch (ParseException parseError){
        }
        return date;
    }

    private Map<String, String> getDecodedValues(){
        Map<String, String> decodedValues = new HashMap<>();

        Pattern p = Pattern.compile(licensePattern);

        String decCompanyName = "";
        String decStart = "";
        String decEnd = "";

        try {
            // The inner plaintext must contain four bracketed groups.
            String decryptedKey = Decoder.decrypt(Decoder.decrypt(key));
            Matcher m = p.matcher(decryptedKey);

            if (!m.find()) {
                throw new GeneralSecurityException("Unable to decode values from file.");
            }

            // Group one is never read, and each remaining group is decrypted on its own.
            decCompanyName = Decoder.decrypt(m.group(2));
            decStart = Decoder.decrypt(m.group(3));
            decEnd = Decoder.decrypt(m.group(4));

        }catch (IOException | GeneralSecurityException decryptEx){
            System.out.println("Unexpected error occured: " + decryptEx);
        }

        // After an error the unset fields stay empty strings, so all three keys are always
        // present.
        decodedValues.put("companyName", decCompanyName);
        decodedValues.put("startDate", decStart);
        decodedValues.put("endDate", decEnd);

        return decodedValues;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
