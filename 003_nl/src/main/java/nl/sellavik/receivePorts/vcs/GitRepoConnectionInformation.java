/*
 * Holds a remote URL, login and proxy settings read from a request body to test a connection.
 */
package nl.sellavik.receivePorts.vcs;

import josf.test.ProxySettings;

class GitRepoConnectionInformation {
    public String username;
    public String password;
    public String repoUrl;
    public ProxySettings proxySettings;
}
