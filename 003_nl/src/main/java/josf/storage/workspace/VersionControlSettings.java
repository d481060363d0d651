/*
 * Getter and setter bean for a project's version control type, alias, account details, remote URL
 * and auto-scan flag.
 */
package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VersionControlSettings {

    private String type;
    private String alias;
    private String emailAddress;
    private String username;
    private String password;
    private boolean autoScan;
    private String remoteUrl;
}
