package dna.play.util.exceptions;

/**
 * Unchecked failure of a service call, tagged with the account it happened for.
 */
public class ServiceException extends RuntimeException
{
	private final String accountId;

	public ServiceException(String message, Throwable cause, String accountId)
	{
		super(message, cause);
		this.accountId = accountId;
	}

	public ServiceException(String message, String accountId)
	{
		this(message, null, accountId);
	}

	public String getAccountId() { return accountId; }
}
