/*
 * Checked exception whose constructors are package-private, so only code in this package can
 * create it, each constructor passing its arguments to Exception.
 */
package josf.vcs.git;

/**
 * Exception for the GitController class.
 *
 */
public class GitControllerException extends Exception
{
	GitControllerException() {}

	GitControllerException(String message)
	{
		super(message);
	}

	GitControllerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	GitControllerException(Throwable cause)
	{
		super(cause);
	}
}
