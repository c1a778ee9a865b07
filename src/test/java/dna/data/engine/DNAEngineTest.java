/*
 * Checks how DNAEngine combines the MAIN scores of a user's networks into one score.
 */
package dna.data.engine;

import static org.junit.Assert.assertEquals;

import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DNAEngineTest
{
	/**
	 * Builds one network's achievements with a single MAIN context of the given score.
	 * Level3DNAMergerTest uses it too.
	 */
	public static AchievementsVO achievements(String network, int mainScore, long timeMillis)
	{
		AchievementsVO achievements = new AchievementsVO(network, new HashMap<String, ContextVO>(), timeMillis);
		achievements.addContext(new ContextVO(ContextNames.MAIN.name(), "defaultRank", mainScore));
		return achievements;
	}

	private static int mainScore(List<AchievementsVO> networks)
	{
		return DNAEngine.calculateSocialDNAAchievements(networks).getContextByName(ContextNames.MAIN.name()).getScore();
	}

	@Test
	public void oneNetworkKeepsThreeQuartersAndTwoKeepTheWholeSum()
	{
		// One network keeps three quarters, rounded down: 81 × 3 / 4 = 60.75, giving 60. Two
		// networks add up: 80 + 60 = 140. No networks give 0.
		assertEquals(60, mainScore(Arrays.asList(achievements("FB", 81, 0))));
		assertEquals(140, mainScore(Arrays.asList(achievements("FB", 80, 0), achievements("VK", 60, 0))));
		assertEquals(0, mainScore(Arrays.<AchievementsVO>asList()));
	}

	@Test
	public void aNetworkWithoutTheContextAddsNothing()
	{
		AchievementsVO empty = new AchievementsVO("VK", new HashMap<String, ContextVO>());
		// A second network without MAIN still counts as a network, so FB's 80 is kept whole rather
		// than cut to 60.
		assertEquals(80, mainScore(Arrays.asList(achievements("FB", 80, 0), empty)));
	}
}
