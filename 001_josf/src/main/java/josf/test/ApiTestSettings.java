/*
 * Wraps one Authorization for API tests, with Lombok-generated accessors and equality.
 */
package josf.test;

import josf.model.apiModelling.components.authentication.Authorization;

import lombok.Data;

@Data
public class ApiTestSettings {
    Authorization authentication;
}
