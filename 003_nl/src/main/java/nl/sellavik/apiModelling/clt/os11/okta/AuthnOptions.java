/*
 * Options serialized inside the identity provider's authn request body, with accessors generated
 * by Lombok.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import lombok.Data;

@Data
public class AuthnOptions {

	Boolean warnBeforePasswordExpired;
	Boolean multiOptionalFactorEnroll;
}
