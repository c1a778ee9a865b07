/*
 * A distinct ServiceException type; FacebookProviderTest expects it for expired-token Graph
 * errors.
 */
package dna.play.util.exceptions.internal;

import dna.play.util.exceptions.ServiceException;

public class SessionHasExpiredException extends ServiceException
{
	public SessionHasExpiredException(String message, String accountId)
	{
		super(message, accountId);
	}
}
