/*
 * Turns Swagger 2, OpenAPI 3 or WSDL definitions into one Host plus a list of Resource entries,
 * each paired with example Request objects inside a ResourceExamples. read takes a URL and guesses
 * the format from how the URL ends, falling back between the Swagger and OpenAPI parsers; parse
 * takes raw text and guesses the format from its leading characters. Both end in fromSwagger,
 * fromOpenAPI or fromWSDL, which replace the host, resources and resourcesMap fields wholesale, so
 * the getters reflect only the last completed run. With the variables flag set, parameter, header,
 * cookie and Swagger body values become ${...} placeholders instead of empty or sample values.
 * Request bodies are built as JSON templates from schema definitions, or as SOAP envelopes
 * generated from the WSDL.
 */
package nl.sellavik.apiModelling.importApi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.predic8.wsdl.AbstractSOAPBinding;
import com.predic8.wsdl.Binding;
import com.predic8.wsdl.BindingOperation;
import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.Port;
import com.predic8.wsdl.PortType;
import com.predic8.wsdl.WSDLParser;
import com.predic8.wsdl.http.HTTPBinding;
import com.predic8.wsdl.http.HTTPOperation;
import com.predic8.wstool.creator.RequestTemplateCreator;
import com.predic8.wstool.creator.SOARequestCreator;

import groovy.xml.MarkupBuilder;

import io.restassured.http.ContentType;
import io.restassured.http.Method;
import io.swagger.models.Model;
import io.swagger.models.Swagger;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.parser.SwaggerParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.HostAuthentication;
import josf.model.apiModelling.components.authentication.NoAuthentication;
import josf.util.Logger;
import josf.util.ObjectMapper;

public class APIDefinitionParser {
    List<String> setProperties = new ArrayList<>();
    private Host host;
    private List<Resource> resources;
    /**
     * One ResourceExamples per entry in resources, added in the same order, each holding that
     * resource and its example requests.
     */
    private List<ResourceExamples> resourcesMap;
    /**
     * Placeholders created for boolean and numeric Swagger properties; after the body is
     * JSON-encoded their surrounding quotes are removed so the template holds a bare ${...} token.
     * Only fromSwagger resets this list.
     */
    private List<String> nonStringJosfParams;
    /**
     * OpenAPI schemas currently being expanded by generateJsonFromSchema, compared by reference; a
     * schema met again while still in the set yields an empty object, which stops self-referencing
     * schemas from recursing without end.
     */
    private final Set<io.swagger.v3.oas.models.media.Schema<?>> schemasInProgress = Collections.newSetFromMap(new IdentityHashMap<>());

    // Log
    private Logger LOG = Logger.getLogger(getClass());

    //---------------------------------------------------------------------
    // Help functions for URL handling
    //---------------------------------------------------------------------
    private static APIImportType determineTypeByUrl(String definitionUrl) {
        // Check for SWAGGER or WSDL at the end of the URL
        if (definitionUrl.toLowerCase().endsWith("swagger.json"))
            return APIImportType.SWAGGER;
        // Lower-casing first makes the suffix test case-insensitive, so a name ending in
        // Swagger.YAML is also treated as Swagger.
        if (definitionUrl.toLowerCase().endsWith("swagger.yaml"))
            return APIImportType.SWAGGER;
        if (definitionUrl.toLowerCase().endsWith("openapi.json"))
            return APIImportType.OPENAPI;
        if (definitionUrl.toLowerCase().endsWith("openapi.yaml"))
            return APIImportType.OPENAPI;
        // Only the last four characters are compared, so both a .wsdl file and a service?wsdl
        // query URL match.
        if (definitionUrl.toLowerCase().endsWith("wsdl"))
            return APIImportType.WSDL;
        // UNKNOWN makes read try the Swagger parser first and then the OpenAPI parser.
        return APIImportType.UNKNOWN;
    }

    //---------------------------------------------------------------------
    // Help functions for parsing without URL (e.g. Swagger in Body)
    //---------------------------------------------------------------------
    private APIImportType determineTypeByRaw(String rawDefinition) {
        // Simplify input data for parsing
        rawDefinition = rawDefinition.trim().replaceAll("\n", "").replaceAll("\\s", "");
        // Test against exact matches
        if (rawDefinition.startsWith("{\"swagger\":\"2"))
            return APIImportType.SWAGGER;
        // Because all whitespace was removed above, the YAML line swagger: '2.0' arrives here as
        // swagger:'2.0' and matches this prefix.
        if (rawDefinition.startsWith("swagger:'2") || rawDefinition.startsWith("swagger:\"2"))
            return APIImportType.SWAGGER;
        if (rawDefinition.startsWith("{\"openapi\":\"3"))
            return APIImportType.OPENAPI;
        // An unquoted YAML version such as openapi: 3.0.1 becomes openapi:3.0.1 after whitespace
        // removal, which the first prefix catches.
        if (rawDefinition.startsWith("openapi:3") || rawDefinition.startsWith("openapi:\"3"))
            return APIImportType.OPENAPI;

        // These contains checks accept JSON documents whose version key is not the first key in
        // the object.
        if (rawDefinition.startsWith("{") && rawDefinition.contains("\"swagger\":\"2"))
            return APIImportType.SWAGGER;
        if (rawDefinition.startsWith("{") && rawDefinition.contains("\"openapi\":\"3"))
            return APIImportType.OPENAPI;

        // Check for definitions, that may indicate a WSDL file
        if (rawDefinition.contains("definitions"))
            return APIImportType.WSDL;
        // If we have not detected any of these, we cannot process it... throw exception
        throw new IllegalArgumentException("Unsupported import type");
    }

    //---------------------------------------------------------------------
    // PUBLIC RETURN METHODS
    //---------------------------------------------------------------------
    public Host getHost() {
        // Null until parse or read has completed at least once.
        return this.host;
    }

    public List<Resource> getResources() {
        return this.resources;
    }

    /**
     * Entries line up with getResources by position, since both lists are filled in the same loop
     * step.
     */
    public List<ResourceExamples> getResourcesWithExamples() {
        return resourcesMap;
    }

    //---------------------------------------------------------------------
    // PUBLIC PARSE METHODS
    //---------------------------------------------------------------------
    public void parse(String rawDefinition, boolean skipOptionalParameters, boolean transformToVariables) {
        // determineTypeByRaw returns only SWAGGER, OPENAPI or WSDL and throws for anything else,
        // so the default branch is not reached through it.
        switch (determineTypeByRaw(rawDefinition)) {
            case SWAGGER:
                // A null definition URL means the host name comes only from the document itself
                // and schemes come from the document's own list.
                fromSwagger(new SwaggerParser().parse(rawDefinition), null, skipOptionalParameters, transformToVariables);
                break;
            case OPENAPI:
                fromOpenAPI(new OpenAPIV3Parser().readContents(rawDefinition).getOpenAPI(), null, skipOptionalParameters, transformToVariables);
                break;
            case WSDL:
                try {
                    // getBytes uses the platform default charset to turn the text back into bytes
                    // for the WSDL parser.
                    InputStream contents = new ByteArrayInputStream(rawDefinition.getBytes());
                    fromWSDL(new WSDLParser().parse(contents), null, skipOptionalParameters, transformToVariables);
                } catch (Exception importMissing) {
                    LOG.warn("Missing import", importMissing);
                    // Any failure, whether in the WSDL parser or while building resources, is
                    // logged and rethrown wrapped in an IllegalArgumentException.
                    throw new IllegalArgumentException("Unable to parse the WSDL definition", importMissing);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported import type");
        }
    }

    //---------------------------------------------------------------------
    // WSDL Processing
    //---------------------------------------------------------------------
    private void fromWSDL(Definitions wsdl, String definitionUrl, boolean skipOptionalParameters, boolean asBuffers) {
        /*
         *  Basic host properties, can be done without looping trough the resources
         */
        host = new Host();
        resources = new ArrayList<>();
        host.tags = new ArrayList<>();
        host.schemes = new ArrayList<>();
        host.definitionUrl = definitionUrl;
        // Both values come from the definitions' base directory parsed as a URI; for a base
        // directory with host h, port 8080 and path /svc/, baseUrl becomes h:8080 and basePath
        // becomes /svc/.
        host.baseUrl = extractWSDLBaseUrl(wsdl.getBaseDir().toString());
        host.basePath = extractWSDLBasePath(wsdl.getBaseDir().toString());
        // Documentation is optional in WSDL, so its absence gives an empty description rather than
        // null.
        host.description = (wsdl.getDocumentation() != null) ? wsdl.getDocumentation().getContent() : "";
        host.setTitle((wsdl.getName() != null) ? wsdl.getName() : "New SOAP Host");
        host.apiType = "SOAP";
        host.authentication = new NoAuthentication();
        resourcesMap = new ArrayList<>();

        // Try to find schemes
        wsdl.getSchemas().forEach(schema -> {
            // Names of the embedded schemas are collected into host.schemes; unnamed schemas are
            // skipped.
            if (schema.getName() != null) {
                host.schemes.add(schema.getName());
            }
        });
        // When no named schema was found, the scheme is taken from the base directory URI:
        // extractWSDLScheme returns null for a URI without a scheme, which is replaced by https
        // here, and returns http for text that is not a URI.
        if (host.schemes.isEmpty()) {
            String extractedSchema = extractWSDLScheme(wsdl.getBaseDir().toString());
            if (extractedSchema == null) {
                extractedSchema = "https";
            }
            host.schemes.add(extractedSchema);
        }
        // schemes always holds at least one entry at this point, so the first one can be taken as
        // the active scheme.
        host.activeScheme = host.schemes.get(0);

        /*
         * Resources and Resources Examples
         */
        wsdl.getBindings().forEach(binding -> {
            // An AtomicReference is used because the lambda below cannot assign a local variable;
            // it ends up holding the part of the endpoint address after basePath for a port bound
            // to this binding, and if several services have such a port the value set last is
            // kept.
            AtomicReference<String> path = new AtomicReference<>();
            wsdl.getServices().parallelStream().forEach(s -> {
                Port port = s.getPorts()
                        .parallelStream()
                        .filter(p -> p.getBinding().getName().equals(binding.getName()))
                        .findFirst()
                        .orElse(null);
                if (port != null) {
                    // The path is cut just after the last occurrence of basePath in the port
                    // address, so with basePath /svc/ an address ending in /svc/Calc leaves Calc.
                    int index = port.getAddress().getLocation().lastIndexOf(host.basePath) + host.basePath.length();
                    path.set(port.getAddress().getLocation().substring(index));
                }
            });
            // Each operation of each binding becomes its own Resource, so an operation exposed by
            // both a SOAP 1.1 and a SOAP 1.2 binding appears twice.
            binding.getOperations().forEach(operation -> {
                Resource resource = new Resource();
                resource.parameters = new ArrayList<>();
                resource.headers = new ArrayList<>();
                resource.cookies = new ArrayList<>();
                resource.body = new Body();
                resource.tags = new ArrayList<>();
                // Resource
                resource.protocol = getProtocol(binding);
                resource.title = operation.getName();
                // Falls back to an empty string when the matching abstract operation or its
                // documentation cannot be found.
                resource.description = getWsdlDescription(operation, wsdl);
                resource.authorization = new HostAuthentication();
                // SOAP bindings use the path found from the service port above; HTTP bindings use
                // the operation's own location.
                resource.path = getWsdlPath(operation, binding, path.get());
                // getMethod yields POST for SOAP bindings and the binding's verb for HTTP
                // bindings; Method.valueOf throws if that verb is not a Method constant name.
                resource.method = Method.valueOf(getMethod(binding));
                resource.action = getSoapAction(binding, operation);
                resource.body.contentType = getBodyContentType(operation, binding);
                // The asBuffers flag turns the generated placeholder text inside XML elements into
                // ${...} variables.
                resource.body.content = getBodyContent(wsdl, operation, binding, asBuffers);
                // Resource Example
                ResourceExamples resourceExamples = new ResourceExamples();
                resourceExamples.resource = resource;
                Request example = new Request();
                example.title = resource.title;
                example.description = resource.description;
                // The example shares the same body, header, cookie and parameter objects as the
                // resource, so later edits to one are visible through the other.
                example.body = resource.body;
                example.authorization = resource.authorization;
                example.headers = resource.headers;
                example.cookies = resource.cookies;
                example.parameters = resource.parameters;
                example.protocol = resource.protocol;
                // WSDL resources get exactly one example each, whereas the Swagger and OpenAPI
                // paths add one example per declared response status.
                resourceExamples.requests.add(example);
                resourcesMap.add(resourceExamples);
                resources.add(resource);
            });
        });
    }

    /**
     * Looks up the abstract operation by name in the binding's port type; any missing link in that
     * chain throws and is turned into an empty description.
     */
    private String getWsdlDescription(BindingOperation operation, Definitions wsdl) {
        try {
            final String title = operation.getName();
            PortType portType = operation.getBinding().getPortType();
            return wsdl.getOperation(title, portType.getName()).getDocumentation().getContent();
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * For SOAP bindings the SOARequestCreator writes a request template as markup into the writer;
     * for other bindings nothing is written and the result is an empty string. On failure the
     * error is logged and whatever was written so far is still returned.
     */
    private String getBodyContent(final Definitions wsdl, final BindingOperation operation, final Binding binding, final boolean asBuffers) {
        final StringWriter writer = new StringWriter();
        try {
            if (binding.getBinding() instanceof AbstractSOAPBinding) {
                final SOARequestCreator creator = new SOARequestCreator(wsdl, new RequestTemplateCreator(), new MarkupBuilder(writer));
                creator.createRequest(
                        binding.getPortType().getName(),
                        operation.getName(),
                        binding.getName()
                );
            }
            if (binding.getBinding() instanceof HTTPBinding) {
                // TODO Implement
            }
        } catch (Exception ignore) {
            LOG.warn("An error occurred during creation of a request template for: " + "\r\n" +
                    operation.toString());
        }
        String bodyContent = writer.toString();
        if (asBuffers) {
            // The dot does not cross line breaks, so each match stays on one line; for a line
            // holding <a>?1?</a>, group 1 is a and group 2 is 1, and the text becomes <a>${a}</a>.
            Pattern pattern = Pattern.compile("\\<(.*)\\>\\?(.*)\\?"); //pattern for a deterministic inner text -> start and end tag
            Matcher bufferKeyMatcher = pattern.matcher(bodyContent);
            // The matcher keeps scanning the original template while each replace works on the
            // updated copy; replace also rewrites every identical occurrence at once, so repeated
            // elements with the same name and value all get the same variable.
            while (bufferKeyMatcher.find()) {
                final String key = bufferKeyMatcher.group(1);
                final String value = bufferKeyMatcher.group(2);
                bodyContent = bodyContent.replace(String.format("<%s>?%s?", key, value), String.format("<%s>${%s}", key, key));
            }
        }
        return bodyContent;
    }

    /**
     * Every operation is given the SOAP XML content type, whatever its binding.
     */
    private String getBodyContentType(final BindingOperation operation, final Binding binding) {
        return "application/soap+xml";  //TODO: Implement get the binding's & operations content type (application/xml or application/soap+xml)
    }

    /**
     * Chooses the request path by binding kind: SOAP and unrecognised bindings use the
     * port-derived path, HTTP bindings use the http:operation location.
     */
    private String getWsdlPath(final BindingOperation operation, final Binding binding, final String path) {
        if (binding.getBinding() instanceof AbstractSOAPBinding) {
            return path;
        }
        if (binding.getBinding() instanceof HTTPBinding) {
            // Reads the location attribute from the binding operation's HTTP extension element.
            return ((HTTPOperation) binding.getOperation(operation.getName()).getOperation()).getLocation().toString();
        }
        return path;
    }

    /**
     * Returns the soapAction declared on the binding operation, or null when the lookup or cast
     * along the way throws.
     */
    private String getSoapAction(final Binding binding, final BindingOperation operation) {
        try {
            return binding.getOperation(operation.getName()).getOperation().getSoapAction();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Gives the HTTP verb name used for Method.valueOf: POST for SOAP and unrecognised bindings,
     * the binding's declared verb for HTTP bindings.
     */
    private String getMethod(final Binding binding) {
        if (binding.getBinding() instanceof AbstractSOAPBinding) {
            return "POST"; //all soap request are defaultly POST requests
        }
        if (binding.getBinding() instanceof HTTPBinding) {
            return ((HTTPBinding) binding.getBinding()).getVerb().toString();
        }
        return "POST";
    }

    /**
     * Maps the SOAP binding's protocol string to SOAP1_1 or SOAP1_2; any other SOAP protocol value
     * and every non-SOAP binding end up as HTTP.
     */
    private Protocol getProtocol(final Binding binding) {
        if (binding.getBinding() instanceof AbstractSOAPBinding) {
            String protocol = ((AbstractSOAPBinding) binding.getBinding()).getProtocol();
            switch (protocol) {
                case "SOAP11":
                    return Protocol.SOAP1_1;
                case "SOAP12":
                    return Protocol.SOAP1_2;
            }
        } else if (binding.getBinding() instanceof HTTPBinding) {
            return Protocol.HTTP;
        }
        return Protocol.HTTP;
    }

    /**
     * Returns the URI scheme, null when the text parses but is relative, and http when it cannot
     * be parsed as a URI at all.
     */
    private String extractWSDLScheme(final String url) {
        try {
            final URI uri = new URI(url);
            return uri.getScheme();
        } catch (Exception e) {
            // Not a valid baseURL
            return "http";
        }
    }

    /**
     * Returns the URI path component, or an empty string when the text is not a valid URI.
     */
    private String extractWSDLBasePath(final String url) {
        try {
            final URI uri = new URI(url);
            return uri.getPath();
        } catch (Exception e) {
            // Not a valid baseURL
            return "";
        }
    }

    /**
     * A URI port of -1 means none was given, so only the host is returned; with port 8080 the
     * result is host:8080.
     */
    private String extractWSDLBaseUrl(final String url) {
        try {
            final URI uri = new URI(url);
            return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        } catch (Exception e) {
            // Not a valid baseURL
            return "";
        }
    }

    //---------------------------------------------------------------------
    // PUBLIC READ METHODS
    //---------------------------------------------------------------------
    public void read(String definitionUrl, boolean skipOptionalParameters, boolean transformToVariables) {
        // We want to support fetching a wrong URL for a correct definition (i.e. JSON file for SWAGGER or OPENAPI)
        // Therefore, we try to send the correct file, but if we encounter errors, we try to send the other type
        switch (determineTypeByUrl(definitionUrl)) {
            // A Swagger attempt that fails with IllegalArgumentException, including fromSwagger's
            // own when the parser returns null, is retried with the OpenAPI parser; other
            // exception types propagate to the caller.
            case SWAGGER:
                try {
                    // Swagger URL
                    LOG.info("Parsing swagger definition");
                    fromSwagger(new SwaggerParser().read(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                    // Each branch ends with a break inside both try and catch, so no case falls
                    // through into the next.
                    break;
                } catch (IllegalArgumentException noSwaggerFile) {
                    // OpenAPI URL
                    LOG.info("Parsing OpenAPI definition");
                    fromOpenAPI(new OpenAPIV3Parser().read(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                    break;
                }
            // Mirror of the Swagger case: OpenAPI first, then Swagger when an
            // IllegalArgumentException is thrown.
            case OPENAPI:
                try {
                    // OpenAPI URL
                    LOG.info("Parsing OpenAPI definition");
                    fromOpenAPI(new OpenAPIV3Parser().read(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                    break;
                } catch (IllegalArgumentException noSwaggerFile) {
                    // Swagger URL
                    LOG.info("Parsing swagger definition");
                    fromSwagger(new SwaggerParser().read(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                    break;
                }

            case WSDL:
                // WSDL URL
                LOG.info("Parsing WSDL definition");
                // WSDL has no fallback; any exception from the parser or from fromWSDL reaches the
                // caller unchanged.
                fromWSDL(new WSDLParser().parse(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                break;
            default:
                // For URLs whose ending names no known format, Swagger is tried first, then
                // OpenAPI.
                try {
                    // Not providing correct URL type, so we try one by one...
                    // Try to handle as SWAGGER
                    LOG.info("Parsing swagger definition (from unknown type)");
                    fromSwagger(new SwaggerParser().read(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                    break;
                } catch (IllegalArgumentException noSwaggerFile) {
                    try {
                        // Try to handle as OPENAPI
                        LOG.info("Not a swagger file. Parsing OpenAPI definition (from unknown type)", noSwaggerFile);
                        fromOpenAPI(new OpenAPIV3Parser().read(definitionUrl), definitionUrl, skipOptionalParameters, transformToVariables);
                        break;
                    } catch (IllegalArgumentException noOpenAPIURL) {
                        LOG.error("Unable to parth this URL", noOpenAPIURL);
                        // The cause is logged above but not attached to this exception.
                        throw new IllegalArgumentException("Unsupported import type");
                    }
                }
        }
    }

    //---------------------------------------------------------------------
    // SWAGGER PARSING
    //---------------------------------------------------------------------
    private void fromSwagger(Swagger swagger, String definitionUrl, boolean skipOptionalParameters, boolean asBuffers) {
        // Turning a null parse result into IllegalArgumentException is what lets read catch it and
        // retry with the OpenAPI parser.
        if (swagger == null)
            throw new IllegalArgumentException("Unreachable swagger file");

        /*
         *  Basic host properties, can be done without looping trough the resources
         */
        host = new Host();
        resources = new ArrayList<>();
        resourcesMap = new ArrayList<>();
        // Placeholders from a previous document must not be unquoted in this one, so the list
        // starts empty for each run.
        nonStringJosfParams = new ArrayList<>();
        host.tags = new ArrayList<>();
        host.schemes = new ArrayList<>();
        host.definitionUrl = definitionUrl;
        host.setTitle(swagger.getInfo().getTitle());
        host.apiType = "REST";
        try {
            // Uses the document's host, else the host part of the definition URL; when there is no
            // URL (as with parse) new URI(null) throws and the catch sets an empty base URL.
            host.baseUrl = (swagger.getHost() != null) ? swagger.getHost() : new URI(definitionUrl).toURL().getHost();
        } catch (Exception e) {
            host.baseUrl = "";
        }
        host.basePath = swagger.getBasePath();
        host.description = swagger.getInfo().getDescription();
        // A definition URL, when given, fixes the only scheme and overrides the schemes listed in
        // the document.
        if (definitionUrl != null && definitionUrl.length() > 0) {
            // From the URL we know the scheme
            String scheme = URI.create(definitionUrl).getScheme();
            host.schemes.add(scheme);
        } else {
            if (swagger.getSchemes() != null) {
                swagger.getSchemes().forEach(scheme -> {
                    host.schemes.add(scheme.toValue());
                });
            } else {
                host.schemes.add("https");
            }
        }
        host.activeScheme = host.schemes.get(0);
        if (swagger.getTags() != null) {
            swagger.getTags().forEach(tag -> {
                host.tags.add(tag.getName());
            });
        }
        host.authentication = new NoAuthentication();

        /*
         * Resources and Resources Examples
         */
        swagger.getPaths().forEach((name, path) -> {
            // One Resource per combination of path and HTTP method.
            path.getOperationMap().forEach((method, operation) -> {
                // Resource
                Resource resource = new Resource();
                resource.parameters = new ArrayList<>();
                resource.headers = new ArrayList<>();
                resource.cookies = new ArrayList<>();
                resource.body = new Body();
                resource.tags = new ArrayList<>();
                // The summary is preferred as title; an empty or missing summary falls back to the
                // operationId.
                resource.title = ((operation.getSummary() != null) && (operation.getSummary().length() > 0)) ? operation.getSummary() : operation.getOperationId();
                resource.description = operation.getDescription();
                // Swagger method names such as GET and POST match the RestAssured Method
                // constants.
                resource.method = Method.valueOf(method.name());
                // Path templates become variables, so /pets/{id} turns into /pets/${id}.
                resource.path = asBuffers ? name.replaceAll("\\{", "\\${") : name;
                // Query parameters
                operation.getParameters().stream().filter(parameter -> parameter.getIn().equals("query")).forEach(queryParameter -> {
                    josf.model.apiModelling.components.Parameter parameter = new josf.model.apiModelling.components.Parameter();
                    parameter.key = queryParameter.getName();
                    // Optional parameters are left empty when skipping is on; otherwise, with
                    // variables, a parameter named limit gets ${parameter.limit}, and without them
                    // an empty value; enabled follows the required flag.
                    parameter.value = skipOptionalParameters && !queryParameter.getRequired() ? "" : asBuffers ? String.format("${parameter.%s}", queryParameter.getName()) : "";
                    parameter.enabled = queryParameter.getRequired();
                    parameter.description = queryParameter.getDescription();
                    resource.parameters.add(parameter);
                });
                // Header parameters
                operation.getParameters().stream().filter(parameter -> parameter.getIn().equals("header")).forEach(headerParameter -> {
                    Header header = new Header();
                    header.key = headerParameter.getName();
                    header.value = skipOptionalParameters && !headerParameter.getRequired() ? "" : asBuffers ? String.format("${header.%s}", headerParameter.getName()) : "";
                    header.enabled = headerParameter.getRequired();
                    header.description = headerParameter.getDescription();
                    resource.headers.add(header);
                });
                // Cookie parameters
                operation.getParameters().stream().filter(parameter -> parameter.getIn().equals("cookie")).forEach(cookieParameter -> {
                    Cookie cookie = new Cookie();
                    cookie.name = cookieParameter.getName();
                    cookie.value = skipOptionalParameters && !cookieParameter.getRequired() ? "" : asBuffers ? String.format("${cookie.%s}", cookieParameter.getName()) : "";
                    cookie.enabled = cookieParameter.getRequired();
                    cookie.comment = cookieParameter.getDescription();
                    resource.cookies.add(cookie);
                });
                // Requestbody
                if (operation.getConsumes() != null && !operation.getConsumes().isEmpty()) {
                    // Only the first consumes entry is used as the body content type.
                    resource.body.contentType = operation.getConsumes().get(0); // in practice we only support 1 consumes content type
                    ContentType contentType = ContentType.fromContentType(resource.body.contentType);
                    if (contentType != null) {
                        // Only JSON bodies get a generated template; other content types keep
                        // their content type but no content.
                        if (contentType.equals(ContentType.JSON)) {
                            // Body
                            Optional<io.swagger.models.parameters.Parameter> parameter = operation.getParameters().stream().filter(p -> p.getIn().equals("body")).findFirst();
                            if (parameter.isPresent()) {
                                io.swagger.models.parameters.Parameter par = parameter.get();
                                // The parameter is serialised to JSON to read its schema
                                // generically; the last slash-separated part of originalRef is the
                                // definition name, so #/definitions/Pet gives Pet.
                                JsonObject schema = new JsonObject(Json.encode(par)).getJsonObject("schema");
                                // For an array body the ref is read from items and the final JSON
                                // wraps one model instance in an array.
                                boolean isArrayBody = "array".equals(schema.getString("type"));
                                String originalRef;
                                if (isArrayBody) {
                                    originalRef = schema.getJsonObject("items").getString("originalRef");
                                } else {
                                    originalRef = schema.getString("originalRef");
                                }
                                // A body schema without a ref, such as an inline schema, produces
                                // no body content.
                                if (originalRef != null) {
                                    String[] refParts = originalRef.split("/");
                                    String ref = refParts[refParts.length - 1];
                                    try {
                                        JsonObject jsonModel = getJsonModel(swagger, ref, skipOptionalParameters, asBuffers);
                                        String jsonStringPretty;
                                        if (isArrayBody) {
                                            jsonStringPretty = Json.encodePrettily(new JsonArray().add(jsonModel));
                                        } else {
                                            jsonStringPretty = Json.encodePrettily(jsonModel);
                                        }
                                        if (asBuffers) {
                                            // Unquote the placeholders of non-string values
                                            for (String param : nonStringJosfParams) {
                                                // Unquotes non-string placeholders, so the text
                                                // "${Pet.age}" with quotes becomes the bare token
                                                // ${Pet.age} in the template.
                                                jsonStringPretty = jsonStringPretty.replace(String.format("\"%s\"", param), param);
                                            }
                                        }
                                        resource.body.content = jsonStringPretty;
                                        setProperties.clear();
                                    } catch (Throwable error) {
                                        LOG.error("An error occurred during the unfolding of the JSON model");
                                        LOG.error(error.getMessage());
                                        LOG.error(error.getStackTrace());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Operations without any consumes entry are marked as having no body.
                    resource.body.contentType = "none";
                }
                // Replaces the empty tag list set above with the operation's own tags, which may
                // be null.
                resource.tags = operation.getTags();
                resource.authorization = new HostAuthentication();


                // Resource Example per status code
                ResourceExamples resourceExamples = new ResourceExamples();
                resourceExamples.resource = resource;
                // One example per declared response; for status 404 and title Find pet the example
                // is titled 404 - Find pet.
                operation.getResponses().forEach((statusCode, response) -> {
                    Request example = new Request();
                    example.title = String.format("%s - %s", statusCode, resource.title);
                    example.description = operation.getDescription();
                    example.body = resource.body;
                    example.authorization = resource.authorization;
                    example.headers = resource.headers;
                    example.cookies = resource.cookies;
                    example.parameters = resource.parameters;
                    example.protocol = resource.protocol;
                    example.description = operation.getDescription();
                    resourceExamples.requests.add(example);
                });
                resourcesMap.add(resourceExamples);
                resources.add(resource);
            });
        });
    }

    /**
     * Builds a JSON object for a definition, one key per property, recursing through
     * extractProperty for nested refs. Placeholder names are prefixed with the definition that
     * declares the property, so a Pet.owner ref to User yields ${User.name} for the owner's name,
     * not a Pet-based name.
     */
    private JsonObject getJsonModel(Swagger swagger, String ref, boolean skipOptionalParameters, boolean asBuffers) {
        JsonObject requestModel = new JsonObject();
        // A ref not present in the definitions leaves m null and the next line throws, which
        // fromSwagger's catch logs.
        Model m = swagger.getDefinitions().get(ref);
        if (m.getProperties() != null) {
            m.getProperties().forEach((propName, property) -> {
                // Optional properties are omitted from the JSON entirely when skipping is on, not
                // set to empty.
                if(skipOptionalParameters && !property.getRequired()) {
                    // Skipping optional model attribute
                } else {
                    requestModel.put(propName, extractProperty(swagger, property, asBuffers, ref + "." + propName, skipOptionalParameters));
                }
            });
        }
        return requestModel;
    }

    /**
     * Chooses a JSON value by the property's type string; unknown types throw, which fromSwagger's
     * catch logs.
     */
    private Object extractProperty(Swagger swagger, Property property, boolean asBuffers, String propName, boolean skipOptionalParameters){
        if(property.getType().equals("ref")) {
            final String innerRef = ((RefProperty) property).getSimpleRef();
            return getJsonModel(swagger, innerRef, skipOptionalParameters, asBuffers);
        } else if (property.getType().equals("string")) {
            // String properties give a ${...} placeholder with variables, otherwise the declared
            // example or an empty string.
            return asBuffers ? String.format("${%s}", propName) : property.getExample() != null ? property.getExample() : "";
        } else if (property.getType().equals("boolean")) {
            if(asBuffers){
                final String param = String.format("${%s}", propName);
                // Recorded so fromSwagger can strip the quotes Json encoding puts around this
                // placeholder.
                nonStringJosfParams.add(param);
                return param;
            }
            return property.getExample() != null ? property.getExample() : false;
        } else if (property.getType().equals("integer") || property.getType().equals("number")) {
            if(asBuffers){
                final String param = String.format("${%s}", propName);
                nonStringJosfParams.add(param);
                return param;
            }
            // Without variables a numeric property gives its example or 0.
            return property.getExample() != null ? property.getExample() : 0;
        } else if (property.getType().equals("object") || property.getType().equals("number")) {
            // Object-typed properties without a ref become an empty JSON object.
            return new JsonObject();
        } else if (property.getType().equals("array")) {
            JsonArray objectList = new JsonArray();
            // Arrays hold a single sample element built from the item property, which reuses the
            // array property's name for its placeholder.
            Object e = extractProperty(swagger, ((ArrayProperty) property).getItems(), asBuffers, propName, skipOptionalParameters);
            if(e != null) {
                objectList.add(e);
            }
            return objectList;
        }
        throw new IllegalArgumentException(property.getType());
    }

    //---------------------------------------------------------------------
    // OPENAPI PARSING
    //---------------------------------------------------------------------

    private void fromOpenAPI(OpenAPI openAPI, String definitionUrl, boolean skipOptionalParameters, boolean asBuffers) {
        /*
         *  Basic host properties, can be done without looping trough the resources
         */
        host = new Host();
        host.tags = new ArrayList<>();
        host.schemes = new ArrayList<>();
        resources = new ArrayList<>();
        resourcesMap = new ArrayList<>();
        host.definitionUrl = definitionUrl;
        host.setTitle(openAPI.getInfo().getTitle());
        host.apiType = "REST";

        // Servers
        if (openAPI.getServers() != null) {
            // Each server adds its scheme in order, but basePath and baseUrl are overwritten, so
            // the last server supplies them while the first server's scheme becomes active below.
            openAPI.getServers().forEach(server -> {
                String url = server.getUrl();

                String[] urlParts = url.split(":\\/\\/");

                String scheme = urlParts[0];

                StringBuilder path = new StringBuilder();
                String baseUrl = "";

                if (urlParts.length > 1) {
                    baseUrl = urlParts[1].split("\\/")[0];
                    String[] pathParts = urlParts[1].split("\\/");
                    // Starts at index 1 to skip the host segment; a trailing slash adds nothing
                    // because String.split drops trailing empty parts.
                    for (int i = 1; pathParts.length > i; i++) {
                        path.append("/").append(pathParts[i]);
                    }
                }

                host.schemes.add(scheme);
                host.basePath = path.toString();
                host.baseUrl = baseUrl;

            });
        } else {
            // Without servers only the scheme is set; baseUrl and basePath stay unset.
            if (definitionUrl != null && definitionUrl.length() > 0) {
                // From the URL we know the scheme
                String scheme = URI.create(definitionUrl).getScheme();
                host.schemes.add(scheme);
            } else {
                host.schemes.add("https");
            }
        }
        
        host.activeScheme = host.schemes.get(0);

        host.authentication = new NoAuthentication();
        // Tags
        if (openAPI.getTags() != null) {
            openAPI.getTags().forEach(tag -> host.tags.add(tag.getName()));
 
        }

        host.description = openAPI.getInfo().getDescription(); 

        /*
         * Resources and Resources Examples
         */
        openAPI.getPaths().forEach((name, path) -> {
            // OpenAPI method keys such as GET and POST line up with the RestAssured Method
            // constant names.
            path.readOperationsMap().forEach((method, operation) -> {
                // Resource
                Resource resource = new Resource();
                resource.parameters = new ArrayList<>();
                resource.headers = new ArrayList<>();
                resource.cookies = new ArrayList<>();
                resource.body = new Body();
                resource.tags = new ArrayList<>();
                resource.title = ((operation.getSummary() != null) && (operation.getSummary().length() > 0)) ? operation.getSummary() : operation.getOperationId();
                resource.description = operation.getDescription();
                resource.method = Method.valueOf(method.name());
                resource.path = asBuffers ? name.replaceAll("\\{", "\\${") : name;
                
                // Operations without declared parameters return null here, so the three filters
                // are skipped.
                if (operation.getParameters() != null) {
                    // Query parameters
                    operation.getParameters().stream().filter(parameter -> parameter.getIn().equals("query")).forEach(queryParameter -> {
                        josf.model.apiModelling.components.Parameter parameter = new josf.model.apiModelling.components.Parameter();
                        parameter.key = queryParameter.getName();
                        // Same value rules as the Swagger path: empty when optional and skipped,
                        // ${parameter.name} with variables, otherwise empty.
                        parameter.value = skipOptionalParameters && !queryParameter.getRequired() ? "" : asBuffers ? String.format("${parameter.%s}", queryParameter.getName()) : "";
                        parameter.enabled = queryParameter.getRequired();
                        parameter.description = queryParameter.getDescription();
                        resource.parameters.add(parameter);
                    });
                    // Header parameters
                    operation.getParameters().stream().filter(parameter -> parameter.getIn().equals("header")).forEach(headerParameter -> {
                        Header header = new Header();
                        header.key = headerParameter.getName();
                        header.value = skipOptionalParameters && !headerParameter.getRequired() ? "" : asBuffers ? String.format("${header.%s}", headerParameter.getName()) : "";
                        header.enabled = headerParameter.getRequired();
                        header.description = headerParameter.getDescription();
                        resource.headers.add(header);
                    });

                    // Cookie parameters
                    operation.getParameters().stream().filter(parameter -> parameter.getIn().equals("cookie")).forEach(cookieParameter -> {
                        Cookie cookie = new Cookie();
                        cookie.name = cookieParameter.getName();
                        cookie.value = skipOptionalParameters && !cookieParameter.getRequired() ? "" : asBuffers ? String.format("${cookie.%s}", cookieParameter.getName()) : "";
                        cookie.enabled = cookieParameter.getRequired();
                        cookie.comment = cookieParameter.getDescription();
                        resource.cookies.add(cookie);
                    });
                }

                resource.authorization = new HostAuthentication();
                // Request body
                RequestBody requestBody = operation.getRequestBody();
                if (requestBody != null && requestBody.getContent() != null) {
                    // Only an application/json body gets a template; bodies with other media types
                    // leave the Body as newly created.
                    MediaType mediaType = requestBody.getContent().get("application/json");
                    if (mediaType != null) {
                        io.swagger.v3.oas.models.media.Schema<?> schema = mediaType.getSchema();
                        // Follows one level of $ref so the top-level schema's properties can be
                        // walked.
                        io.swagger.v3.oas.models.media.Schema<?> resolved = resolveSchema(schema, openAPI);


                        // Unlike the Swagger path, this body uses sample values and no
                        // placeholders, whatever the asBuffers flag says.
                        ObjectNode jsonNode = generateJsonFromSchema(resolved, openAPI);
                        resource.body.content = jsonNode.toPrettyString();
                        resource.body.contentType = "application/json";
                    }
                } else {
                    resource.body.contentType = "none";
                }

                // Tags
                resource.tags = operation.getTags();

                // Resource Example per status code
                ResourceExamples resourceExamples = new ResourceExamples();
                resourceExamples.resource = resource;
                // Same per-status examples as in the Swagger path.
                operation.getResponses().forEach((statusCode, response) -> {
                    Request example = new Request();
                    example.title = String.format("%s - %s", statusCode, resource.title);
                    example.description = operation.getDescription();
                    example.body = resource.body;
                    example.authorization = resource.authorization;
                    example.headers = resource.headers;
                    example.cookies = resource.cookies;
                    example.parameters = resource.parameters;
                    example.protocol = resource.protocol;
                    example.description = operation.getDescription();
                    resourceExamples.requests.add(example);
                });
                resourcesMap.add(resourceExamples);
                resources.add(resource);
            });
        });

    }

    /**
     * Resolves a $ref by its last path segment, so #/components/schemas/Pet looks up Pet; only one
     * level is followed and an unknown name returns null.
     */
    private io.swagger.v3.oas.models.media.Schema<?> resolveSchema(io.swagger.v3.oas.models.media.Schema<?> schema, OpenAPI openAPI) {
        if (schema.get$ref() != null) {
            String refName = schema.get$ref().substring(schema.get$ref().lastIndexOf("/") + 1);
            return openAPI.getComponents().getSchemas().get(refName);
        }
        return schema;
    }

    /**
     * Walks the schema's properties: object types recurse, arrays get one sample item, all others
     * get a sample value. Array items are passed on without resolving, so items given only as a
     * $ref carry no type and become null.
     */
    private ObjectNode generateJsonFromSchema(io.swagger.v3.oas.models.media.Schema<?> schema, OpenAPI openAPI) {
        ObjectNode node = ObjectMapper.getMapper().createObjectNode();
        // add returns false for a schema already being expanded, giving an empty object; a Node
        // typed object whose child property refs back to Node yields {"child":{}}.
        if (schema.getProperties() != null && schemasInProgress.add(schema)) {
            for (Object propName : schema.getProperties().keySet()) {
                io.swagger.v3.oas.models.media.Schema<?> propSchema = schema.getProperties().get(propName.toString());
                io.swagger.v3.oas.models.media.Schema<?> resolved = resolveSchema(propSchema, openAPI);
                if ("object".equals(resolved.getType())) {
                    node.set(propName.toString(), generateJsonFromSchema(resolved, openAPI));
                } else if ("array".equals(resolved.getType())) {
                    node.putArray(propName.toString()).add(getExampleValue(((ArraySchema) resolved).getItems()));
                } else {
                    node.set(propName.toString(), getExampleValue(resolved));
                }
            }
            // Removal after the loop means sibling properties that reuse the same schema are still
            // expanded in full; only true cycles are cut short.
            schemasInProgress.remove(schema);
        }
        return node;
    }

    /**
     * A declared example wins; otherwise fixed samples are used per type, and any other type,
     * including a schema with no type, gives a JSON null.
     */
    private JsonNode getExampleValue(io.swagger.v3.oas.models.media.Schema<?> schema) {
        if (schema.getExample() != null) {
            return ObjectMapper.getMapper().valueToTree(schema.getExample());
        }
        String type = schema.getType();
        if ("string".equals(type)) {
            return ObjectMapper.getMapper().valueToTree("example");
        } else if ("integer".equals(type)) {
            return ObjectMapper.getMapper().valueToTree(123);
        } else if ("boolean".equals(type)) {
            return ObjectMapper.getMapper().valueToTree(true);
        } else if ("number".equals(type)) {
            return ObjectMapper.getMapper().valueToTree(12.34);
        } else {
            return ObjectMapper.getMapper().nullNode();
        }
    }
}
