package dna.data.engine;

import static org.junit.Assert.assertEquals;

import dna.StandIns;
import dna.data.dao.RiakCommon;
import dna.data.entities.engine.FormulaArgumentsEntity;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Scoring with the formula arguments stored in Riak. SocialNetworkEngineDefaultsTest scores the
 * same kind of profile with none stored.
 */
public class SocialNetworkEngineTest
{
	static final Token TOKEN = new Token("BA1");

	/**
	 * A profile of userId with the given numbers of friends, subscribers and posts, whose first post
	 * has postLikes likes, othersComments comments by others and one own comment with
	 * ownCommentLikes likes.
	 */
	static FacebookUserProfileStateEntity profile(int friends, int subscribers, int posts, int postLikes, int othersComments, int ownCommentLikes) throws Exception
	{
		List<Object> comments = new ArrayList<>();
		for (int i = 0; i < othersComments; i++)
		{
			comments.add(new JSONObject().put("fromid", "100002").put("likes", 5));
		}
		comments.add(new JSONObject().put("fromid", "100001").put("likes", ownCommentLikes));
		List<FacebookPostVO> postVOs = new ArrayList<>();
		postVOs.add(FacebookPostVO.createFromJSON(new JSONObject().put("post_id", "p0").put("likes", new JSONObject().put("count", postLikes))
				.put("comments", new JSONObject().put("comment_list", comments)).toString(), TOKEN));
		for (int i = 1; i < posts; i++)
		{
			postVOs.add(FacebookPostVO.createFromJSON(new JSONObject().put("post_id", "p" + i).toString(), TOKEN));
		}
		return new FacebookUserProfileStateEntity("100001", Collections.<FacebookUserProfileVO>nCopies(friends, null),
				Collections.<FacebookUserProfileVO>nCopies(subscribers, null), postVOs);
	}

	static int mainScore(FacebookUserProfileStateEntity profile)
	{
		return SocialNetworkEngine.calculateFBSync(profile, TOKEN).getContextByName(ContextNames.MAIN.name()).getScore();
	}

	@Test
	public void storedArgumentsScoreAProfileAtTheirMeansAsFifty() throws Exception
	{
		StandIns.startRiak();
		RiakCommon.storeEntitySync(new FormulaArgumentsEntity(10, 5, 4, 2, 3, 1, 2, 1, 6, 3, 7, 2), TOKEN);
		assertEquals(50, mainScore(profile(10, 4, 3, 6, 2, 7)));
	}
}
