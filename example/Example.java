// The host's part, as the Play back end plays it: one user's Facebook data fetched, scored and
// recorded. Run by example/run.sh, which starts the Riak and Graph stand-ins first.
import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.engine.ContextNames;
import dna.data.engine.SocialNetworkEngine;
import dna.data.entities.Level1AccountEntity;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.entities.util.FacebookStateHistoryIdsHolderEntity;
import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.identity.Token;
import dna.social.network.facebook.FacebookProvider;

import java.util.List;

import org.joda.time.LocalDate;

public class Example
{
	public static void main(String[] args)
	{
		// The first argument, if given, is the Facebook access token; otherwise a fixed test token
		// is used.
		String accessToken = args.length > 0 ? args[0] : "TOKEN_ALICE";
		// The provider is initialized with 4 and Riak's global execution context before any fetch
		// below runs.
		FacebookProvider.initialize(4, Riak.getExecutionContext());

		// Every fetch and store below runs for this token's level-1 account, whose id is made from
		// a fixed device name.
		Token token = new Token(AccountIdMapper.createLevel1AccountId("example-device"));
		FacebookUserProfileVO profile = FacebookProvider.fetchUserProfileByAccessToken(accessToken, token);
		List<FacebookUserProfileVO> friends = FacebookProvider.fetchUserFriendsByAccessToken(accessToken, token);
		List<FacebookUserProfileVO> subscribers = FacebookProvider.fetchUserSubscribersByAccessToken(accessToken, token);
		List<FacebookPostVO> posts = FacebookProvider.fetchUserPostsFromOwnWallByAccessToken(accessToken, token);
		System.out.println("Profile: " + profile.getFacebookId() + " " + profile.getName() + ", " + friends.size() + " friends, "
				+ subscribers.size() + " subscribers, " + posts.size() + " posts in the last 90 days");

		// The fetched friends, subscribers and posts form the state that the engine scores; only
		// the MAIN context's score is printed.
		FacebookUserProfileStateEntity state = new FacebookUserProfileStateEntity(profile.getFacebookId(), friends, subscribers, posts);
		int influence = SocialNetworkEngine.calculateFBSync(state, token).getContextByName(ContextNames.MAIN.name()).getScore();
		System.out.println("Facebook influence score: " + influence);

		// The level-2 id comes from the Facebook id, and the level-3 social DNA account id stored
		// on the next line comes from it.
		String level2Id = AccountIdMapper.createLevel2FacebookAccountId(profile.getFacebookId());
		// Storing and then fetching by the same account id reads the stored link back for
		// printing.
		Level1AccountEntity.storeSync(new Level1AccountEntity(token.getAccountId(), AccountIdMapper.createLevel3SocialDNAAccountId(level2Id)), token);
		System.out.println("Level-1 account " + token.getAccountId() + " fetched back, of social DNA account "
				+ Level1AccountEntity.fetchByIdSync(token.getAccountId(), token).getLevel3SocialDNAAccountId());

		// The lookup below uses today's date, the same day as this announcement.
		FacebookStateHistoryIdsHolderEntity.informAboutNewAccountSync(level2Id, token);
		System.out.println("Accounts announced today: "
				+ new FacebookStateHistoryIdsHolderEntity(null, null).grabAccountIdsForDateSync(LocalDate.now(), token));
		// Ends the JVM with status 0, even if non-daemon threads are still running.
		System.exit(0);
	}
}
