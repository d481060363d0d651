/*
 * Mutable record of one parsed command: argument picks the action, option is the second word, and
 * value and settings come from the remaining text.
 */
package handler;

import java.util.HashMap;
import java.util.Map;

public class CLIOption {
    public String option;
    public String argument;
    public String value;
    public Map<String, String> settings = new HashMap<>();
}
