/*
 * Checks that FacebookProvider's static profile fetch throws ServiceException when this test
 * performs no setup first.
 */
package dna.social.network.facebook;

import static org.junit.Assert.assertThrows;

import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;

import org.junit.Test;

public class FacebookProviderUninitializedTest
{
	@Test
	public void callsBeforeInitializeFail()
	{
		// The test passes only if the fetch throws ServiceException.
		assertThrows(ServiceException.class, () -> FacebookProvider.fetchUserProfileByAccessToken("TOKEN_ALICE", new Token("BA1")));
	}
}
