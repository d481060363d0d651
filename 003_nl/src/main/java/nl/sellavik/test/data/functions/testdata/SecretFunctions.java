package nl.sellavik.test.data.functions.testdata;

import josf.test.TestContext;

import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class SecretFunctions.
 */
public class SecretFunctions extends FunctionalTestData {

    public SecretFunctions(TestContext ctx) {
        super(ctx);
    }

    /**
     * Retrieves secret value based on secret name
     * @param alias the name of the secret
     * @return the stored secret value
     */
    @JosfFunction(description = "Returns a stored secret value, based on the given name.",
            name = "${secret(name)}")
    public String secret(String alias) {
        try {
            // A missing active environment or a wrong password surfaces as one of these two
            // exceptions and is rethrown with a usage message.
            return SecretStorageRoutes.getSecret(alias, getCtx().getPreferences().activeEnvironmentId, getCtx().getProjectId());
        } catch (IllegalArgumentException | NullPointerException noEnvironment) {
            throw new IllegalArgumentException("When using the ${secret()} function, you must use an active environment and enter a valid password");
        }
    }

}
