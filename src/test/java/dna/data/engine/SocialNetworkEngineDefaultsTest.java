/*
 * With no formula arguments stored, a profile built from the default means scores exactly 50. Riak
 * is started inside the test, so a fresh process holds nothing, and
 * FormulaArgumentsEntity.defaultValue gives the defaults. Each mean is cast to int, which drops
 * any fraction.
 */
package dna.data.engine;

import static org.junit.Assert.assertEquals;

import dna.StandIns;
import dna.data.entities.engine.FormulaArgumentsEntity;
import dna.play.util.identity.Token;

import org.junit.Test;

public class SocialNetworkEngineDefaultsTest
{
	@Test
	public void withNoStoredArgumentsTheDefaultsScore() throws Exception
	{
		StandIns.startRiak();
		FormulaArgumentsEntity defaults = FormulaArgumentsEntity.defaultValue(Token.backGroundAccessToke());
		assertEquals(50, SocialNetworkEngineTest.mainScore(SocialNetworkEngineTest.profile((int) defaults.getFriendsMean(),
				(int) defaults.getSubscribersMean(), (int) defaults.getPostsMean(), (int) defaults.getOtherLikesOnUserPostMean(),
				(int) defaults.getOtherCommentsOnUserPostMean(), (int) defaults.getOtherLikesOnUserCommentsMean())));
	}
}
