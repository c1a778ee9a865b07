/*
 * A ServiceException type that also keeps the underlying cause, passed with message and account id
 * to the parent.
 */
package dna.play.util.exceptions.internal;

import dna.play.util.exceptions.ServiceException;

public class ExternalResourceNotAvailableException extends ServiceException
{
	public ExternalResourceNotAvailableException(String message, Throwable cause, String accountId)
	{
		super(message, cause, accountId);
	}
}
