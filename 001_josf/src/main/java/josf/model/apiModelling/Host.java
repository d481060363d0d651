package josf.model.apiModelling;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.StorableObjectModel;
import josf.model.apiModelling.components.authentication.Authorization;

/**
 * An API host: where the resources of an API are sent to (scheme, base url and base path) and the
 * authentication its requests inherit. Id, title and description come from the stored object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Host extends StorableObjectModel {

    /**
     * Schemes the API offers; activeScheme is the one used when sending.
     */
    public List<String> schemes;
    public String activeScheme;
    public String baseUrl;
    public String basePath;

    /**
     * Authentication used by requests that inherit it from the host.
     */
    public Authorization authentication;

    /**
     * Tags of the host. This stays null when the stored file has none.
     */
    public List<String> tags;
    /**
     * Kind of API the host was imported as, such as "REST" or "SOAP", and where its definition
     * came from.
     */
    public String apiType;
    public String definitionUrl;

    /**
     * Written to JSON as "isCLT", the public field name, because Host declares no getter for it.
     */
    public boolean isCLT;
}
