/*
 * Declares no fields, so it carries no properties of its own.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import lombok.Data;

@Data
public class ClientMetadata {
}
