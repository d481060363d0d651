package josf.security.certificate;

import lombok.Getter;
import lombok.Setter;

/**
 * Description of one certificate file of a project and, when its alias is in the keystore, the
 * details of the stored certificate.
 */
@Getter
@Setter
public class CertificateModel {

    /**
     * Keystore alias of the certificate; active and the stored certificate details depend on
     * whether this alias is found.
     */
    private String alias;
    /**
     * Location relative to the project's certificate folder.
     */
    private String path;
    private String contentType;
    private String type;
    private String publicKey;
    private String encoded;
    /**
     * True when the alias is present in the keystore.
     */
    private boolean active;
    /**
     * Message of the error met while reading the certificate, if any.
     */
    private String status;
}
