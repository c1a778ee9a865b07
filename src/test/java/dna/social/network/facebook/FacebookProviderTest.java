/*
 * Runs FacebookProvider over HTTP against the Graph script fed with stubs/graph_data.json. It
 * covers profiles, friends, subscribers, wall posts, likes, permissions and token exchange, then
 * how Graph error bodies map to exception types. TOKEN_ALICE resolves to user 100001 and TOKEN_BOB
 * to 100002, as the assertions show; TOKEN_EXPIRED and WRONG give errors.
 */
package dna.social.network.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import dna.StandIns;
import dna.data.dao.Riak;
import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.exceptions.SocialNetworkException;
import dna.play.util.exceptions.internal.SessionHasExpiredException;
import dna.play.util.identity.Token;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class FacebookProviderTest
{
	private static final Token AT = new Token("BA1");

	@BeforeClass
	public static void startGraph() throws Exception
	{
		StandIns.startGraph();
		// Graph settings must be in place before initialize, so StandIns runs first; the provider
		// then runs on Riak's execution context.
		FacebookProvider.initialize(4, Riak.getExecutionContext());
	}

	/**
	 * Expected answer of the permission check, one flag per name.
	 */
	private static Map<String, Boolean> permissions(boolean email, boolean userLikes, boolean publishActions)
	{
		Map<String, Boolean> permissions = new HashMap<>();
		permissions.put("email", email);
		permissions.put("user_likes", userLikes);
		permissions.put("publish_actions", publishActions);
		return permissions;
	}

	@Test
	public void profileByTokenAndById()
	{
		// The access token alone yields its owner's profile.
		FacebookUserProfileVO alice = FacebookProvider.fetchUserProfileByAccessToken("TOKEN_ALICE", AT);
		assertEquals("100001", alice.getFacebookId());
		assertEquals("Alice Example", alice.getName());
		assertEquals("female", alice.getGender());
		// createFromGraphJSON always sets the friend count to 0, so a count of 2 shows this
		// profile comes from a row that carries friend_count.
		assertEquals(2, alice.getFriendCount());
		assertEquals("Bob Example", FacebookProvider.fetchUserProfileByFacebookId("100002", "TOKEN_ALICE", AT).getName());
		// an id that Graph does not know gives no row
		assertThrows(SocialNetworkException.class, () -> FacebookProvider.fetchUserProfileByFacebookId("999", "TOKEN_ALICE", AT));
	}

	@Test
	public void friendsAndSubscribers()
	{
		List<FacebookUserProfileVO> friends = FacebookProvider.fetchUserFriendsByAccessToken("TOKEN_ALICE", AT);
		// Friends are compared as a set, since their order is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("100002", "100003")), new HashSet<>(Arrays.asList(friends.get(0).getFacebookId(), friends.get(1).getFacebookId())));
		List<FacebookUserProfileVO> subscribers = FacebookProvider.fetchUserSubscribersByAccessToken("TOKEN_ALICE", AT);
		assertEquals(2, subscribers.size());
		// This assertion depends on subscriber order: the first entry must carry that picture URL.
		assertEquals("https://example.com/pic/100003.jpg", subscribers.get(0).getPictureUrl());
		// Subscribers of another user are read by id with the caller's token; only 100001
		// subscribes to 100002.
		List<FacebookUserProfileVO> bobsSubscribers = FacebookProvider.fetchUserSubscribersByFacebookId("100002", "TOKEN_ALICE", AT);
		assertEquals("100001", bobsSubscribers.get(0).getFacebookId());
		assertEquals(1, bobsSubscribers.size());
	}

	@Test
	public void postsOfTheLast90DaysFromOwnAndFriendWall()
	{
		List<FacebookPostVO> posts = FacebookProvider.fetchUserPostsFromOwnWallByAccessToken("TOKEN_ALICE", AT);
		assertEquals(2, posts.size());
		// The post is picked by id, since the two posts may come in either order.
		FacebookPostVO latest = posts.get(0).getPostId().equals("100001_300001") ? posts.get(0) : posts.get(1);
		// Likes, the commenter's id and the comment's own likes are all parsed from the post.
		assertEquals(3, latest.getLikes());
		assertEquals("100002", latest.getComments().get(0).getFromid());
		assertEquals(1, latest.getComments().get(0).getLikes());
		// A friend's wall is read by the friend's id with the caller's token.
		List<FacebookPostVO> bobsPosts = FacebookProvider.fetchUserPostsFromFriendWallByFacebookId("100002", "TOKEN_ALICE", AT);
		assertEquals(1, bobsPosts.size());
		assertEquals("100002_300101", bobsPosts.get(0).getPostId());
	}

	@Test
	public void likesAndPermissions()
	{
		// Liked page ids come back as a set.
		assertEquals(new HashSet<>(Arrays.asList("200001", "200002", "200003")), FacebookProvider.fetchUserAllUserLikesByAccessToken("TOKEN_ALICE", AT));
		// TOKEN_BOB has only email granted; each requested name maps to true or false.
		assertEquals(permissions(true, false, false),
				FacebookProvider.checkPermissionsStatusByAccessToken("TOKEN_BOB", Arrays.asList("email", "user_likes", "publish_actions"), AT));
	}

	@Test
	public void extendedTokenWorksForTheSameUser()
	{
		// The exchanged token differs from the one passed in, yet still resolves to the same user,
		// 100002; "expires" comes back as a string.
		Map<String, String> extended = FacebookProvider.extendFacebookAccessToken("TOKEN_BOB", AT);
		assertNotEquals("TOKEN_BOB", extended.get("access_token"));
		assertEquals("5183999", extended.get("expires"));
		assertEquals("100002", FacebookProvider.fetchUserProfileByAccessToken(extended.get("access_token"), AT).getFacebookId());
		// a token exchange that Graph refuses is not mapped by error code
		assertThrows(SocialNetworkException.class, () -> FacebookProvider.extendFacebookAccessToken("TOKEN_EXPIRED", AT));
	}

	@Test
	public void graphErrorsAreMappedInEveryFamily()
	{
		// An expired token maps to SessionHasExpiredException in both the profile and subscriber
		// calls.
		assertThrows(SessionHasExpiredException.class, () -> FacebookProvider.fetchUserProfileByAccessToken("TOKEN_EXPIRED", AT));
		assertThrows(SessionHasExpiredException.class, () -> FacebookProvider.fetchUserSubscribersByAccessToken("TOKEN_EXPIRED", AT));
		// An unknown token maps to ForbiddenException in each of the friends, posts, likes and
		// permissions calls.
		assertThrows(ForbiddenException.class, () -> FacebookProvider.fetchUserFriendsByAccessToken("WRONG", AT));
		assertThrows(ForbiddenException.class, () -> FacebookProvider.fetchUserPostsFromOwnWallByAccessToken("WRONG", AT));
		assertThrows(ForbiddenException.class, () -> FacebookProvider.fetchUserAllUserLikesByAccessToken("WRONG", AT));
		assertThrows(ForbiddenException.class, () -> FacebookProvider.checkPermissionsStatusByAccessToken("WRONG", Arrays.asList("email"), AT));
		// a subscriber list of a user Graph does not know
		assertThrows(SocialNetworkException.class, () -> FacebookProvider.fetchUserSubscribersByFacebookId("999", "TOKEN_ALICE", AT));
	}

	@Test
	public void errorBodiesWithoutACodeOr190WithAnotherSubcode() throws Exception
	{
		// A body with no error object falls back to the base SocialNetworkException.
		assertThrows(SocialNetworkException.class, () -> FacebookProvider.throwExceptionDependsOnError(new JSONObject("{\"data\":[]}"), AT));
		// Code 190 with subcode 460 maps to ForbiddenException, not to the expired-session type.
		assertThrows(ForbiddenException.class, () -> FacebookProvider.throwExceptionDependsOnError(
				new JSONObject("{\"error\":{\"code\":190,\"error_subcode\":460}}"), AT));
	}
}
