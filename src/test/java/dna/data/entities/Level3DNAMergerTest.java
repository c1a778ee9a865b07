/*
 * Checks how Level3SocialDNAAccountEntityConflictResolver merges siblings of one level3 account,
 * and how active networks are picked from a history. The sibling helper builds one sibling per
 * Facebook id, and RiakCommonTest reuses it. The merge keeps the Facebook account added last as
 * active, marks the other DELETED, drops its social link and data, unions invites and friends, and
 * recomputes the DNA score.
 */
package dna.data.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.basho.riak.client.RiakLink;

import dna.data.engine.ContextNames;
import dna.data.engine.DNAEngineTest;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.dna.NetworkFriendHistorySet;
import dna.data.vo.dna.SocialNetworkHistoryEvent;
import dna.data.vo.dna.SocialNetworkHistoryVO;
import dna.play.util.Constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class Level3DNAMergerTest
{
	/**
	 * One sibling of account accountId whose Facebook history holds fbId, added at addedMillis,
	 * with links to fbId and to level1 account "BA" + fbId.
	 */
	public static Level3SocialDNAAccountEntity sibling(String accountId, String fbId, long addedMillis, Map<String, AchievementsVO> fbAchievements,
			String invited, SocialDNAFriendVO... dnaFriends)
	{
		// The history holds a single ADDED event at addedMillis.
		Map<String, TreeSet<SocialNetworkHistoryVO>> fbHistory = new HashMap<>();
		fbHistory.put(fbId, new TreeSet<>(Collections.singleton(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.ADDED.name(), addedMillis))));
		// Two friend snapshots: one with one friend at addedMillis, then an empty one 100 ms
		// later.
		Map<String, TreeSet<NetworkFriendHistorySet>> fbFriends = new HashMap<>();
		fbFriends.put(fbId, new TreeSet<>(Arrays.asList(
				new NetworkFriendHistorySet(addedMillis, new HashSet<>(Arrays.asList(new NetworkFriendVO("1", "Bob")))),
				new NetworkFriendHistorySet(addedMillis + 100, new HashSet<NetworkFriendVO>()))));
		Level3SocialDNAAccountEntity entity = new Level3SocialDNAAccountEntity(accountId, "Alice", "female", "en_US", null, null,
				1, addedMillis, addedMillis, null, new HashSet<>(Collections.singleton(invited)), new HashSet<>(Arrays.asList(dnaFriends)),
				fbAchievements, fbHistory, fbFriends, new HashMap<>(), new HashMap<>(), new HashMap<>(),
				new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
		// One level1 link to "BA" + fbId and one social link to fbId, each with its own tag.
		entity.setRiakLinks(new HashSet<>(Arrays.asList(new RiakLink(Level1AccountEntity.BUCKET_NAME, "BA" + fbId, Constants.TAG_LINK_LEVEL1_ACCOUNT.asString()),
				new RiakLink(Level2FacebookAccountEntity.BUCKET_NAME, fbId, Constants.TAG_LINK_SOCIAL_ACCOUNT.asString()))));
		return entity;
	}

	@Test
	public void siblingsAreMergedIntoTheLatestActiveFacebookAccount()
	{
		// The older sibling scores FB1 40 at time 1500 and FB2 50 at time 1800; the newer one
		// scores FB2 80 at time 2500.
		Map<String, AchievementsVO> olderAchievements = new HashMap<>();
		olderAchievements.put("FB1", DNAEngineTest.achievements("FB", 40, 1500));
		olderAchievements.put("FB2", DNAEngineTest.achievements("FB", 50, 1800));
		Map<String, AchievementsVO> newerAchievements = new HashMap<>();
		newerAchievements.put("FB2", DNAEngineTest.achievements("FB", 80, 2500));
		SocialDNAFriendVO carol = new SocialDNAFriendVO("DNA3", "Carol");

		// The DNA3 friend appears in both siblings as equal but separate objects, so the merged
		// set must drop the duplicate.
		Level3SocialDNAAccountEntity merged = new Level3SocialDNAAccountEntityConflictResolver().resolve(Arrays.asList(
				sibling("DNA1", "FB1", 1000, olderAchievements, "FBx", carol),
				sibling("DNA1", "FB2", 2000, newerAchievements, "FBy", new SocialDNAFriendVO("DNA3", "Carol"), new SocialDNAFriendVO("DNA4", "Dan"))));

		// FB2 was added at 2000, after FB1 at 1000, so FB2 stays ADDED and FB1 gets a closing
		// DELETED.
		assertEquals(SocialNetworkHistoryEvent.DELETED.name(), merged.getFacebookNetwokHistory().get("FB1").last().getEvent());
		assertEquals(SocialNetworkHistoryEvent.ADDED.name(), merged.getFacebookNetwokHistory().get("FB2").last().getEvent());
		// FB1's social link is gone while both level1 links survive.
		assertEquals(new HashSet<>(Arrays.asList(
				new RiakLink(Level2FacebookAccountEntity.BUCKET_NAME, "FB2", Constants.TAG_LINK_SOCIAL_ACCOUNT.asString()),
				new RiakLink(Level1AccountEntity.BUCKET_NAME, "BAFB1", Constants.TAG_LINK_LEVEL1_ACCOUNT.asString()),
				new RiakLink(Level1AccountEntity.BUCKET_NAME, "BAFB2", Constants.TAG_LINK_LEVEL1_ACCOUNT.asString()))), new HashSet<>(merged.getRiakLinks()));
		// Only the active account keeps friend history.
		assertEquals(Collections.singleton("FB2"), merged.getFacebookFriendsHistory().keySet());
		// 2100 is the empty snapshot of FB2 (2000 + 100); a size of 1 shows that only that
		// snapshot is left.
		assertEquals(2100, merged.getFacebookFriendsHistory().get("FB2").first().getTimeMillis());
		assertEquals(1, merged.getFacebookFriendsHistory().get("FB2").size());
		// Invited ids from both siblings are unioned.
		assertEquals(new HashSet<>(Arrays.asList("FBx", "FBy")), merged.getInvitedUsersLevel2Ids());
		assertEquals(2, merged.getDnaFriends().size());
		// Only FB2's achievements remain, and its later entry (80 at 2500) wins over 50 at 1800.
		assertEquals(Collections.singleton("FB2"), merged.getFacebookSocialNetworkAchievementMap().keySet());
		assertEquals(80, merged.getFacebookSocialNetworkAchievementMap().get("FB2").getContextByName(ContextNames.MAIN.name()).getScore());
		// The DNA score is recomputed from the one network: 80 × 3 / 4 = 60.
		assertEquals(60, merged.getDnaAchievements().getContextByName(ContextNames.MAIN.name()).getScore());
		// Taken from the newer sibling.
		assertEquals(2000, merged.getLastChangedUserInfoTimeMillis());
	}

	@Test
	public void activeNetworksAreTheUndeletedOnesLatestFirst()
	{
		// "gone" was added at 40, later than any other, but ends DELETED, so it is left out, and
		// "empty" has no events. The rest are ordered by latest ADDED time: new (30) before old
		// (10).
		Map<String, TreeSet<SocialNetworkHistoryVO>> history = new HashMap<>();
		history.put("old", new TreeSet<>(Collections.singleton(new SocialNetworkHistoryVO("ADDED", 10))));
		history.put("new", new TreeSet<>(Collections.singleton(new SocialNetworkHistoryVO("ADDED", 30))));
		history.put("gone", new TreeSet<>(Arrays.asList(new SocialNetworkHistoryVO("ADDED", 40), new SocialNetworkHistoryVO("DELETED", 50))));
		history.put("empty", new TreeSet<SocialNetworkHistoryVO>());
		assertEquals(Arrays.asList("new", "old"), Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(history));
	}
}
