/*
 * Combines per-network achievement sets into one achievement set tagged "DNA". For each
 * ContextNames value, it sums the scores that the input networks hold under that context name. It
 * then scales the sum by one minus a penalty and truncates the result to int. The penalty is 0.25
 * when at most one network is given and 0 otherwise, so a single network keeps only three quarters
 * of its score.
 */
package dna.data.engine;

import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DNAEngine
{	
	public static AchievementsVO calculateSocialDNAAchievements(Collection<AchievementsVO> networksAchievements)
	{
		double penalty = 0.0;
		// An empty collection also gets the penalty; it yields 0 for every context.
		boolean enablePenalty = (networksAchievements.size() <=1);
		if(enablePenalty)
		{
			penalty = 0.25;
		}
		
		System.out.println("penalty will be : " + penalty);
		
		Map<String, ContextVO> finalMap = new HashMap<String, ContextVO>();
		AchievementsVO resultAchievements = new AchievementsVO("DNA", finalMap);
		
		for(ContextNames contextName: ContextNames.values())
		{
			resultAchievements.addContext(calculateResultContext(contextName.name(),networksAchievements, penalty));
		}
		
		return resultAchievements;		
	}
	

	private static ContextVO calculateResultContext(String contextName, Collection<AchievementsVO> networksAchievements,double penalty)
	{
		List<ContextVO> contextVOs = new ArrayList<ContextVO>();
		for(AchievementsVO eachAchievements: networksAchievements)
		{
			// A network lacking this context adds nothing to the sum.
			if(eachAchievements.getContextByName(contextName)!=null)
			{
				contextVOs.add(eachAchievements.getContextByName(contextName));
			}
		}
		
		double tmpScores = 0.0;
		for(ContextVO eachContext: contextVOs)
		{
			System.out.println("Add score from context :  eachContext : " + eachContext.getScore());
			tmpScores += eachContext.getScore();
		}
		
		String resultRank = "defaultRank";
		System.out.println("Final tmpScores : " + tmpScores);
		System.out.println("Final penalty : " + penalty);
		// Example: one network scoring 81 gives (1-0.25)*81 = 60.75, cast down to 60; two networks
		// scoring 80 and 50 give 130 with no penalty.
		int resultScores = (int)((1.0-penalty)*tmpScores);
		System.out.println("Final resultScores : " + resultScores);
		return new ContextVO(contextName, resultRank, resultScores);
	}
}
