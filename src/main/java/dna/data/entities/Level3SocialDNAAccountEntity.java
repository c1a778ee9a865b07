/*
 * Holds one social DNA account as a Jackson JSON value in Riak, plus Riak links that travel
 * outside the JSON. Facebook and Vkontakte data sit in matching groups of maps, each keyed by
 * level2 account id: achievements, event histories, friend snapshots, and the latest state and
 * view ids. Riak.getConflictResolver returns a resolver for this class only, because its bucket
 * keeps siblings. The one static method reads a history map of this shape and returns the ids of
 * accounts whose latest event is not DELETED.
 */
package dna.data.entities;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.convert.RiakKey;
import com.basho.riak.client.convert.RiakLinks;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.dao.RiakEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.dna.NetworkFriendHistorySet;
import dna.data.vo.dna.SocialNetworkHistoryEvent;
import dna.data.vo.dna.SocialNetworkHistoryVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The social DNA account that joins a person's level2 network accounts and level1 accounts, stored
 * in bucket level3.socialdna.account keyed by its id. Concurrent writes are kept as siblings, which
 * Level3SocialDNAAccountEntityConflictResolver merges. Network data is kept per level2 account id:
 * histories, friend snapshots, achievements, and the ids of the latest profile state and view.
 */
@RiakEntity(bucketName=Level3SocialDNAAccountEntity.BUCKET_NAME, allowSiblings=true)
public class Level3SocialDNAAccountEntity
{
	public final static String BUCKET_NAME = "level3.socialdna.account";

	@JsonProperty
	@RiakKey
	private final String level3SocialDNAAccountId;

	/**
	 * Links to the level2 and level1 accounts, kept by Riak beside the JSON.
	 */
	@JsonIgnore
	@RiakLinks
	private Collection<RiakLink> riakLinks;

	@JsonProperty
	private final String name;

	@JsonProperty
	private final String gender;

	@JsonProperty
	private final String locale;

	@JsonProperty
	private final String pictureUrl;

	@JsonProperty
	private final String email;

	/**
	 * Time values are kept as plain long milliseconds and are not checked or converted here.
	 */
	@JsonProperty
	private final long registrationTimeMillis;

	@JsonProperty
	private final long lastUpdatedTimeMillis;

	@JsonProperty
	private final long lastChangedUserInfoTimeMillis;

	/**
	 * The account's own achievements, separate from the per-network achievement maps below.
	 */
	@JsonProperty
	private final AchievementsVO dnaAchievements;

	/**
	 * Held as a Set, so a level2 id that is invited twice is stored only once.
	 */
	@JsonProperty
	private final Set<String> invitedUsersLevel2Ids;

	/**
	 * SocialDNAFriendVO compares by both id and name, so one account id under two names gives two
	 * elements.
	 */
	@JsonProperty
	private final Set<SocialDNAFriendVO> dnaFriends;

	/**
	 * Level2 account id to that account's achievements.
	 */
	@JsonProperty
	private final Map<String, AchievementsVO> facebookSocialNetworkAchievementMap;

	/**
	 * Each TreeSet is ordered by time and then event, so last() is the latest event;
	 * foundActiveAndConflictedSocialNetworks reads maps of this shape.
	 */
	@JsonProperty
	private final Map<String, TreeSet<SocialNetworkHistoryVO>> facebookNetwokHistory;

	/**
	 * Each TreeSet is ordered latest first, so first() is the newest snapshot; two snapshots with
	 * equal timeMillis compare as 0, and the set keeps only the one added first.
	 */
	@JsonProperty
	private final Map<String, TreeSet<NetworkFriendHistorySet>> facebookFriendsHistory;

	/**
	 * The Vkontakte maps have the same shapes and ordering rules as the Facebook maps above.
	 */
	@JsonProperty
	private final Map<String, AchievementsVO> vkontakteSocialNetworkAchievementMap;

	@JsonProperty
	private final Map<String, TreeSet<SocialNetworkHistoryVO>> vkontakteNetwokHistory;

	@JsonProperty
	private final Map<String, TreeSet<NetworkFriendHistorySet>> vkontakteFriendsHistory;

	/**
	 * Level2 account id to the id of that account's latest profile state record.
	 */
	@JsonProperty
	private final Map<String, String> lastFacebookUserProfileStateIds;

	/**
	 * Level2 account id to the id of that account's latest profile view record.
	 */
	@JsonProperty
	private final Map<String, String> lastFacebookUserProfileViewIds;

	@JsonProperty
	private final Map<String, String> lastVkontakteUserProfileStateIds;

	@JsonProperty
	private final Map<String, String> lastVkontakteUserProfileViewIds;

	/**
	 * Jackson fills each argument from the JSON property of the same name; an absent property
	 * gives null for objects and 0 for longs. The references are stored as given, with no copy and
	 * no null check.
	 */
	@JsonCreator
	public Level3SocialDNAAccountEntity(
			@JsonProperty("level3SocialDNAAccountId") String level3SocialDNAAccountId,
			@JsonProperty("name") String name,
			@JsonProperty("gender") String gender,
			@JsonProperty("locale") String locale,
			@JsonProperty("pictureUrl") String pictureUrl,
			@JsonProperty("email") String email,
			@JsonProperty("registrationTimeMillis") long registrationTimeMillis,
			@JsonProperty("lastUpdatedTimeMillis") long lastUpdatedTimeMillis,
			@JsonProperty("lastChangedUserInfoTimeMillis") long lastChangedUserInfoTimeMillis,
			@JsonProperty("dnaAchievements") AchievementsVO dnaAchievements,
			@JsonProperty("invitedUsersLevel2Ids") Set<String> invitedUsersLevel2Ids,
			@JsonProperty("dnaFriends") Set<SocialDNAFriendVO> dnaFriends,
			@JsonProperty("facebookSocialNetworkAchievementMap") Map<String, AchievementsVO> facebookSocialNetworkAchievementMap,
			@JsonProperty("facebookNetwokHistory") Map<String, TreeSet<SocialNetworkHistoryVO>> facebookNetwokHistory,
			@JsonProperty("facebookFriendsHistory") Map<String, TreeSet<NetworkFriendHistorySet>> facebookFriendsHistory,
			@JsonProperty("vkontakteSocialNetworkAchievementMap") Map<String, AchievementsVO> vkontakteSocialNetworkAchievementMap,
			@JsonProperty("vkontakteNetwokHistory") Map<String, TreeSet<SocialNetworkHistoryVO>> vkontakteNetwokHistory,
			@JsonProperty("vkontakteFriendsHistory") Map<String, TreeSet<NetworkFriendHistorySet>> vkontakteFriendsHistory,
			@JsonProperty("lastFacebookUserProfileStateIds") Map<String, String> lastFacebookUserProfileStateIds,
			@JsonProperty("lastFacebookUserProfileViewIds") Map<String, String> lastFacebookUserProfileViewIds,
			@JsonProperty("lastVkontakteUserProfileStateIds") Map<String, String> lastVkontakteUserProfileStateIds,
			@JsonProperty("lastVkontakteUserProfileViewIds") Map<String, String> lastVkontakteUserProfileViewIds
		)
	{
		this.level3SocialDNAAccountId = level3SocialDNAAccountId;
		this.name = name;
		this.gender = gender;
		this.locale = locale;
		this.pictureUrl = pictureUrl;
		this.email = email;
		this.registrationTimeMillis = registrationTimeMillis;
		this.lastUpdatedTimeMillis = lastUpdatedTimeMillis;
		this.lastChangedUserInfoTimeMillis = lastChangedUserInfoTimeMillis;
		this.dnaAchievements = dnaAchievements;
		this.invitedUsersLevel2Ids = invitedUsersLevel2Ids;
		this.dnaFriends = dnaFriends;
		this.facebookSocialNetworkAchievementMap = facebookSocialNetworkAchievementMap;
		this.facebookNetwokHistory = facebookNetwokHistory;
		this.facebookFriendsHistory = facebookFriendsHistory;
		this.vkontakteSocialNetworkAchievementMap = vkontakteSocialNetworkAchievementMap;
		this.vkontakteNetwokHistory = vkontakteNetwokHistory;
		this.vkontakteFriendsHistory = vkontakteFriendsHistory;
		this.lastFacebookUserProfileStateIds = lastFacebookUserProfileStateIds;
		this.lastFacebookUserProfileViewIds = lastFacebookUserProfileViewIds;
		this.lastVkontakteUserProfileStateIds = lastVkontakteUserProfileStateIds;
		this.lastVkontakteUserProfileViewIds = lastVkontakteUserProfileViewIds;
	}

	/**
	 * The getters return the stored collections themselves, so a caller can change the maps and
	 * sets in place even though the fields are final.
	 */
	public String getLevel3SocialDNAAccountId() { return level3SocialDNAAccountId; }
	public String getName() { return name; }
	public String getGender() { return gender; }
	public String getLocale() { return locale; }
	public String getPictureUrl() { return pictureUrl; }
	public String getEmail() { return email; }
	public long getRegistrationTimeMillis() { return registrationTimeMillis; }
	public long getLastUpdatedTimeMillis() { return lastUpdatedTimeMillis; }
	public long getLastChangedUserInfoTimeMillis() { return lastChangedUserInfoTimeMillis; }
	public AchievementsVO getDnaAchievements() { return dnaAchievements; }
	public Set<String> getInvitedUsersLevel2Ids() { return invitedUsersLevel2Ids; }
	public Set<SocialDNAFriendVO> getDnaFriends() { return dnaFriends; }
	public Map<String, AchievementsVO> getFacebookSocialNetworkAchievementMap() { return facebookSocialNetworkAchievementMap; }
	public Map<String, TreeSet<SocialNetworkHistoryVO>> getFacebookNetwokHistory() { return facebookNetwokHistory; }
	public Map<String, TreeSet<NetworkFriendHistorySet>> getFacebookFriendsHistory() { return facebookFriendsHistory; }
	public Map<String, AchievementsVO> getVkontakteSocialNetworkAchievementMap() { return vkontakteSocialNetworkAchievementMap; }
	public Map<String, TreeSet<SocialNetworkHistoryVO>> getVkontakteNetwokHistory() { return vkontakteNetwokHistory; }
	public Map<String, TreeSet<NetworkFriendHistorySet>> getVkontakteFriendsHistory() { return vkontakteFriendsHistory; }
	public Collection<RiakLink> getRiakLinks() { return riakLinks; }
	public void setRiakLinks(Collection<RiakLink> riakLinks) { this.riakLinks = riakLinks; }

	/**
	 * The level2 account ids whose latest history event is not DELETED, the most recently active
	 * first.
	 */
	public static ArrayList<String> foundActiveAndConflictedSocialNetworks(final Map<String, TreeSet<SocialNetworkHistoryVO>> historyByLevel2Id)
	{
		// Result order does not depend on map iteration order, because the list is sorted before
		// it is returned.
		ArrayList<String> activeIds = new ArrayList<String>();
		for (Map.Entry<String, TreeSet<SocialNetworkHistoryVO>> eachHistory : historyByLevel2Id.entrySet())
		{
			// Empty histories are skipped before last(), which throws on an empty TreeSet. The
			// event string is compared with the enum constant's name.
			if (!eachHistory.getValue().isEmpty()
					&& !eachHistory.getValue().last().getEvent().equals(SocialNetworkHistoryEvent.DELETED.name()))
			{
				activeIds.add(eachHistory.getKey());
			}
		}
		// Sorted by the time of each id's latest event, newest first; for example, a at 100 and b
		// at 300 give [b, a]. Ties keep their insertion order, because List.sort is stable.
		activeIds.sort(Comparator.comparingLong((String id) -> historyByLevel2Id.get(id).last().getTimeMillis()).reversed());
		return activeIds;
	}
}
