/*
 * Lists the API description formats an import can be, plus UNKNOWN.
 */
package nl.sellavik.apiModelling.importApi;

public enum APIImportType {
  SWAGGER,
  OPENAPI,
  WSDL,
  UNKNOWN
}
