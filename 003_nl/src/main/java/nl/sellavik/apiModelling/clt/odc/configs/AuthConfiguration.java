package nl.sellavik.apiModelling.clt.odc.configs;

import lombok.Data;

/**
 * One entry of the app's auth configurations; its configs name the user pool to sign in against.
 */
@Data
public class AuthConfiguration {

    /**
     * May be null; CognitoHelper skips entries whose configs are null or incomplete.
     */
    private Configs configs;

}
