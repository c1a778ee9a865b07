/*
 * A ServiceException type for failures from a social network call.
 */
package dna.play.util.exceptions;

public class SocialNetworkException extends ServiceException
{
	public SocialNetworkException(String message, String accountId)
	{
		super(message, accountId);
	}
}
