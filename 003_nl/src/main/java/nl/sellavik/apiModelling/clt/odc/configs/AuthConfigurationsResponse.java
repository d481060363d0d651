/*
 * Lombok data holder wrapping a list of AuthConfiguration entries.
 */
package nl.sellavik.apiModelling.clt.odc.configs;

import java.util.ArrayList;

import lombok.Data;

@Data
public class AuthConfigurationsResponse {

    private ArrayList<AuthConfiguration> authConfigurations;

}
