package nl.sellavik.apiModelling.clt.os11.defaultLogin;

import lombok.Data;

/**
 * Input parameters of the OutSystems login action; field names become the JSON keys.
 */
@Data
public class InputParametersLogin {

    String username;
    String password;
    /**
     * Primitive, so it is false when not set.
     */
    boolean remember;
}
