/*
 * Enumerates the seven kinds of task a chat can be asked to perform.
 */
package josf.ai.gpt.models;

public enum ChatTask {
    CHAT,
    DESCRIBE_TESTCASE,
    DESCRIBE_API_REQUEST,
    DESCRIBE_TEST_ERROR,
    WEB_FORM_AUTOMATION,
    API_AUTOMATION,
    HELP_DOCUMENTATION
}
