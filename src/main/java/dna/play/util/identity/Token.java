package dna.play.util.identity;

/**
 * The caller's identity: the account that a call reads or writes for.
 */
public class Token
{
	private static final Token BACKGROUND_TOKEN = new Token("BACKGROUND");

	private final String accountId;

	public Token(String accountId)
	{
		this.accountId = accountId;
	}

	public String getAccountId() { return accountId; }

	/**
	 * The token of work that runs for no account, such as cache loads.
	 */
	public static Token backGroundAccessToke()
	{
		return BACKGROUND_TOKEN;
	}
}
