/*
 * Plain holder for a username and password read from a JSON request body.
 */
package nl.sellavik.receivePorts.vcs;

class GitCredentials {
    public String username;
    public String password;
}
