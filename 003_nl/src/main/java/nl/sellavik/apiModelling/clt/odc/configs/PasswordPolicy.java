/*
 * Lombok data holder for a minimum password length and four character-class requirement flags.
 */
package nl.sellavik.apiModelling.clt.odc.configs;

import lombok.Data;

@Data
public class PasswordPolicy {

    private int minimumLength;
    private boolean requireLowercase;
    private boolean requireUppercase;
    private boolean requireNumbers;
    private boolean requireSymbols;

}
