/*
 * A distinct ServiceException type; FacebookProviderTest expects it when Graph rejects a token.
 */
package dna.play.util.exceptions;

public class ForbiddenException extends ServiceException
{
	public ForbiddenException(String message, String accountId)
	{
		super(message, accountId);
	}
}
