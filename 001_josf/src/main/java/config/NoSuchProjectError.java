/*
 * Error raised when project selection finds nothing; its message wraps the given text in quotes.
 */
package config;

class NoSuchProjectError extends Error {
    NoSuchProjectError(String errorMessage) {
        super(String.format("The project '%s' is not found in the workspace file", errorMessage));
    }
}
