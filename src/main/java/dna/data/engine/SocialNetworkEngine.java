/*
 * Scores one Facebook profile snapshot into an achievement set tagged "FB" with a single MAIN
 * context. Each raw count is turned into a 0..1 percentile through the cumulative probability of a
 * normal distribution that DataCache supplies for the caller's token. The counts are friends,
 * subscribers, posts, and the comments and likes on the user's posts. These percentiles are
 * weighted into breadth, activity and authority sub-scores. The sub-scores are blended into a
 * 0..100 influence value that is truncated to int.
 */
package dna.data.engine;

import dna.data.cache.DataCache;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;
import dna.data.vo.fb.FacebookPostCommentVO;
import dna.data.vo.fb.FacebookPostVO;
import dna.play.util.identity.Token;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;

public class SocialNetworkEngine
{

	public static AchievementsVO calculateFBSync(FacebookUserProfileStateEntity userView,Token token)
	{
		double numberOfFriends =  userView.getFriends().size();			
		System.out.println("numberOfFriends : " + numberOfFriends);
		NormalDistribution friendNormalDistribution = DataCache.getFriendsNormalDistribution(token);
		
		double numberOfSubscribers = userView.getSubscribers().size();
		System.out.println("numberOfSubscribers : " + numberOfSubscribers);
		NormalDistribution subscribersNormalDistribution = DataCache.getSubscribersNormalDistribution(token);
		
		///here breadth of sub score is sum of friend as 70% and subscribers as 30%
		double breadthSubScore = (0.7)*friendNormalDistribution.cumulativeProbability(numberOfFriends) 
									+ (0.3)*subscribersNormalDistribution.cumulativeProbability(numberOfSubscribers);
		System.out.println("breadthScore : " + breadthSubScore);
		
		double numberOfPost = userView.getPosts().size();
		System.out.println("numberOfPost : " + numberOfPost); 
		
		NormalDistribution numberOfPostNormalDistribution = DataCache.getPostsNormalDistribution(token);
		double activitySubScore = numberOfPostNormalDistribution.cumulativeProbability(numberOfPost);
		System.out.println("activityScore : " + activitySubScore);
		
		double othersCommentOnUserPost = 0;
		double othersLikesOnUserPost = 0;
		double othersLikesOnUserComment = 0;
		
		// Likes on a post are added no matter who gave them. A comment by the profile owner adds
		// its likes to othersLikesOnUserComment, and every other comment counts once toward
		// othersCommentOnUserPost.
		for(FacebookPostVO eachPost: userView.getPosts())
		{
			othersLikesOnUserPost += eachPost.getLikes();
			for(FacebookPostCommentVO eachComment: eachPost.getComments())
			{
				// equals is called on the comment's sender id, so every comment must carry a
				// non-null getFromid().
				if(eachComment.getFromid().equals(userView.getFacebookUserId()))
				{
					othersLikesOnUserComment += eachComment.getLikes();
				}
				else
				{
					othersCommentOnUserPost++;
				}
			}
		}
		
		NormalDistribution othersCommentOnUserPostNormalDistribution = DataCache.getOtherCommentsOnUserPostNormalDistribution(token);
		NormalDistribution othersLikesOnUserPostNormalDistribution = DataCache.getOtherLikesOnUserPostNormalDistribution(token);
		NormalDistribution othersLikesOnUserCommentNormalDistribution = DataCache.getOtherLikesOnUserCommentsNormalDistribution(token);
		
		System.out.println("othersCommentOnUserPost : " + othersCommentOnUserPost);
		System.out.println("othersLikesOnUserPost : " + othersLikesOnUserPost);
		System.out.println("othersLikesOnUserComment : " + othersLikesOnUserComment);
		
		// Comments from others weigh three times as much as either like count; the weights 0.6,
		// 0.2 and 0.2 sum to 1, keeping authority in 0..1.
		double authoritySubScore = (0.6)*othersCommentOnUserPostNormalDistribution.cumulativeProbability(othersCommentOnUserPost)
				+(0.2)*othersLikesOnUserPostNormalDistribution.cumulativeProbability(othersLikesOnUserPost)
				+(0.2)*othersLikesOnUserCommentNormalDistribution.cumulativeProbability(othersLikesOnUserComment);
		System.out.println("authorityScore : " + authoritySubScore);
		
		// Each sub-score lies in 0..1, so the result lies in 0..100. Example: breadth 0.5,
		// activity 0.8 and authority 0.25 give 15 + 24 + 10 = 49.
		double dnaInfluence = (0.3)*(breadthSubScore*100) + (0.3)*(activitySubScore*100) +(0.4)*(authoritySubScore*100); 
		System.out.println("dnaInfluence : "+ dnaInfluence);
		
		// The cast truncates, so 49.9 becomes 49.
		int finalDnaInfluence = (int)dnaInfluence;
		
		
		
		// The rank is always the literal "defaultRank"; only the score varies.
		ContextVO mainContext = new ContextVO(ContextNames.MAIN.name(), "defaultRank", finalDnaInfluence);
		Map<String, ContextVO> resultMap = new HashMap<String, ContextVO>();
		// The map is keyed by the context's own name, MAIN, the same name DNAEngine queries with
		// getContextByName.
		resultMap.put(mainContext.getContextName(), mainContext);

		return new AchievementsVO("FB", resultMap);
	}
}
