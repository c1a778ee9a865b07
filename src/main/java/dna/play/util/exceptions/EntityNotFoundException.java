/*
 * Marks a ServiceException by type only; message and account id pass straight through.
 */
package dna.play.util.exceptions;

public class EntityNotFoundException extends ServiceException
{
	public EntityNotFoundException(String message, String accountId)
	{
		super(message, accountId);
	}
}
