/*
 * Merges conflicting Riak siblings of a level-3 social DNA account into one entity. Profile fields
 * come from the sibling whose user info changed last. Network histories, level-1 links, invited
 * users and DNA friends are unioned across all siblings. For Facebook and VKontakte alike,
 * Level3SocialDNAAccountEntity picks the active level-2 accounts; the first stays live and each
 * other one gets a DELETED history event. Friend history and achievements are then kept only for
 * the live account, and DNAEngine recomputes the combined DNA achievements from the newest
 * achievement per network.
 */
package dna.data.entities;

import com.basho.riak.client.RiakLink;
import com.google.common.collect.Lists;

import dna.data.dao.Riak;
import dna.data.engine.DNAEngine;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.dna.NetworkFriendHistorySet;
import dna.data.vo.dna.SocialNetworkHistoryEvent;
import dna.data.vo.dna.SocialNetworkHistoryVO;
import dna.play.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Level3DNAMerger
{
	/**
	 * siblings must be non-empty, since findLastChangedByUser reads element 0. Each sibling's
	 * friends-history and achievement maps must be non-null whenever that network has an active
	 * account.
	 */
	public static Level3SocialDNAAccountEntity merge(Collection<Level3SocialDNAAccountEntity> siblings)
	{
		// Name, gender, locale, picture, email and all three timestamps come from this one
		// sibling; values in the other siblings are dropped.
		Level3SocialDNAAccountEntity socialDNAAccountEntity = findLastChangedByUser(siblings);

		//static fields
		String accountId = socialDNAAccountEntity.getLevel3SocialDNAAccountId();
		String name = socialDNAAccountEntity.getName();
		String gender = socialDNAAccountEntity.getGender();
		String locale = socialDNAAccountEntity.getLocale();
		String pictureUrl = socialDNAAccountEntity.getPictureUrl();
		String email = socialDNAAccountEntity.getEmail();
		long registrationTimeMillis = socialDNAAccountEntity.getRegistrationTimeMillis();
		long lastUpdatedTimeMillis = socialDNAAccountEntity.getLastUpdatedTimeMillis();
		long lastChangedUserInfoTimeMillis = socialDNAAccountEntity.getLastChangedUserInfoTimeMillis();
		
		//history per level2 account id
		Map<String,TreeSet<SocialNetworkHistoryVO>> allFacebookHistory = new HashMap<String,TreeSet<SocialNetworkHistoryVO>>();
		Map<String,TreeSet<SocialNetworkHistoryVO>> allVkontakteHistory = new HashMap<String,TreeSet<SocialNetworkHistoryVO>>();
		
		// A HashSet keeps one copy of links that are equal across siblings.
		Set<RiakLink> level1RiakLinks = new HashSet<RiakLink>();
		
		//collecting level1 riak links and network histories
		for(Level3SocialDNAAccountEntity eachSibling: siblings)
		{
			if(eachSibling.getRiakLinks()!=null && !eachSibling.getRiakLinks().isEmpty())
			{
				for(RiakLink link: eachSibling.getRiakLinks())
				{
					// Only level-1 account links are collected here. Social-account links are
					// rebuilt below from the live ids, so the siblings' own social links are not
					// carried over.
					if(	link.getTag().equals(Constants.TAG_LINK_LEVEL1_ACCOUNT.asString()))
					{
						level1RiakLinks.add(link);
					}
				}
			}

			Map<String,TreeSet<SocialNetworkHistoryVO>> fbSiblingHistory = eachSibling.getFacebookNetwokHistory();
			if(fbSiblingHistory!=null)
			{
				// Trees under the same level-2 id are merged into one TreeSet, so order and
				// duplicate removal follow SocialNetworkHistoryVO's ordering. A null tree
				// contributes nothing but still registers its key.
				for(String eachKey: fbSiblingHistory.keySet())
				{
					TreeSet<SocialNetworkHistoryVO> treeHistory = fbSiblingHistory.get(eachKey);
					if(treeHistory==null) 
					{
						treeHistory = new TreeSet<SocialNetworkHistoryVO>();
					}
					
					TreeSet<SocialNetworkHistoryVO> allFbTree = allFacebookHistory.get(eachKey);
					if(allFbTree==null) 
					{
						allFbTree = new TreeSet<SocialNetworkHistoryVO>();
					}
					
					allFbTree.addAll(treeHistory);
					
					// The put is needed because a newly created tree is not yet in the map.
					allFacebookHistory.put(eachKey, allFbTree);
				}
			}

			
			Map<String,TreeSet<SocialNetworkHistoryVO>> vkSiblingHistory = eachSibling.getVkontakteNetwokHistory();
			
			if(vkSiblingHistory!=null)
			{
				for(String eachKey: vkSiblingHistory.keySet())
				{
					TreeSet<SocialNetworkHistoryVO> treeHistory = vkSiblingHistory.get(eachKey);
					
					if(treeHistory==null) 
					{
						treeHistory = new TreeSet<SocialNetworkHistoryVO>();
					}
					
					TreeSet<SocialNetworkHistoryVO> allVKTree = allVkontakteHistory.get(eachKey);
					if(allVKTree==null) 
					{
						allVKTree = new TreeSet<SocialNetworkHistoryVO>();
					}
					
					allVKTree.addAll(treeHistory);
					
					allVkontakteHistory.put(eachKey, allVKTree);
				}
			}

		}
		
		//deciding which social network to disable (by deleting)
		ArrayList<String> fbActive = Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(allFacebookHistory);
		ArrayList<String> vkActive = Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(allVkontakteHistory);
		
		if(fbActive.size()>1)
		{
			for(int i=1;i<fbActive.size();i++) /*starts from i=1 because i=0 is the latest active account*/ 
			{
				TreeSet<SocialNetworkHistoryVO> shouldBeDeletedHistory = allFacebookHistory.get(fbActive.get(i));
				if(shouldBeDeletedHistory==null) 
				{
					shouldBeDeletedHistory = new TreeSet<SocialNetworkHistoryVO>();
				}
				// TreeSet.add has no effect if an equal event is already present, so repeated
				// merges do not stack DELETED events.
				shouldBeDeletedHistory.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.DELETED.name()));
				allFacebookHistory.put(fbActive.get(i), shouldBeDeletedHistory);
			}
			
		}
		
		if(vkActive.size()>1)
		{
			for(int i=1;i<vkActive.size();i++) /*starts from i=1 because i=0 is the latest active account*/ 
			{
				TreeSet<SocialNetworkHistoryVO> shouldBeDeletedHistory = allVkontakteHistory.get(vkActive.get(i));
				if(shouldBeDeletedHistory==null) 
				{
					shouldBeDeletedHistory = new TreeSet<SocialNetworkHistoryVO>();
				}
				shouldBeDeletedHistory.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.DELETED.name()));
				allVkontakteHistory.put(vkActive.get(i), shouldBeDeletedHistory);
			}
		}
		
		// Social-account links are built fresh, one per network, each pointing at the live level-2
		// id in that entity class's bucket.
		Set<RiakLink> finalSetOfLinks = new HashSet<RiakLink>();
		if(!fbActive.isEmpty())
		{
			//adding room for links for facebook
			String level2AccountId = fbActive.get(0);
			finalSetOfLinks.add(new RiakLink(Riak.getFinalBucketName(Level2FacebookAccountEntity.class), level2AccountId,
						  Constants.TAG_LINK_SOCIAL_ACCOUNT.asString()));
			
		}
		if(!vkActive.isEmpty())
		{
			//adding room for links for vkontakte
			String level2AccountId = vkActive.get(0);
			finalSetOfLinks.add(new RiakLink(Riak.getFinalBucketName(Level2VkontakteAccountEntity.class), level2AccountId,
						  Constants.TAG_LINK_SOCIAL_ACCOUNT.asString()));
		}

		// Friend history sets from all siblings for the live id are pooled here; TreeSet ordering
		// removes sets that compare equal.
		TreeSet<NetworkFriendHistorySet> facebookResultFriendsHistory = new TreeSet<NetworkFriendHistorySet>();
		TreeSet<NetworkFriendHistorySet> vkontakteResultFriendsHistory = new TreeSet<NetworkFriendHistorySet>();

		//friends history
		for(Level3SocialDNAAccountEntity eachSibling: siblings)
		{
			if(!fbActive.isEmpty())
			{
				String level2LiveFBId = fbActive.get(0);
				// Friend histories stored under non-live level-2 ids are ignored.
				TreeSet<NetworkFriendHistorySet> eachSiblingFriendHistory = eachSibling.getFacebookFriendsHistory().get(level2LiveFBId);
				
				if(eachSiblingFriendHistory!=null && !eachSiblingFriendHistory.isEmpty())
				{
					facebookResultFriendsHistory.addAll(eachSiblingFriendHistory);
				}
			}
			
			if(!vkActive.isEmpty())
			{
				String level2LiveVKId = vkActive.get(0);
				TreeSet<NetworkFriendHistorySet> eachSiblingFriendHistory = eachSibling.getVkontakteFriendsHistory().get(level2LiveVKId);
				
				if(eachSiblingFriendHistory!=null && !eachSiblingFriendHistory.isEmpty())
				{
					vkontakteResultFriendsHistory.addAll(eachSiblingFriendHistory);
				}
			}
		}
		
		//combining in one friends map
		Map<String,TreeSet<NetworkFriendHistorySet>> allFacebookFriendsHistory = new HashMap<String,TreeSet<NetworkFriendHistorySet>>();
		Map<String,TreeSet<NetworkFriendHistorySet>> allVkontakteFriendsHistory = new HashMap<String,TreeSet<NetworkFriendHistorySet>>();
		
		// Only one friend history set survives per network; all other pooled sets are discarded.
		if(!fbActive.isEmpty() && !facebookResultFriendsHistory.isEmpty())
		{
			String level2LiveFBId = fbActive.get(0);
			TreeSet<NetworkFriendHistorySet> tmpSet = new TreeSet<NetworkFriendHistorySet>();
			tmpSet.add(facebookResultFriendsHistory.first()); //add latest result by timestamp as first
			allFacebookFriendsHistory.put(level2LiveFBId,tmpSet);
		}
		
		if(!vkActive.isEmpty() && !vkontakteResultFriendsHistory.isEmpty())
		{
			String level2LiveVKId = vkActive.get(0);
			TreeSet<NetworkFriendHistorySet> tmpSet = new TreeSet<NetworkFriendHistorySet>();
			tmpSet.add(vkontakteResultFriendsHistory.first()); //add latest result by timestamp as first
			allVkontakteFriendsHistory.put(level2LiveVKId,tmpSet);
		}

		// Invited users and DNA friends are unioned across siblings; null collections are skipped,
		// and duplicates collapse by their equals.
		Set<String> finalInvitedUsersLevel2Ids = new HashSet<String>();
		Set<SocialDNAFriendVO> finalDnaFriends = new HashSet<SocialDNAFriendVO>();
		
		//merging invited users and dna friends
		for(Level3SocialDNAAccountEntity eachSibling: siblings)
		{
			if(eachSibling.getInvitedUsersLevel2Ids()!=null)
			{
				finalInvitedUsersLevel2Ids.addAll(eachSibling.getInvitedUsersLevel2Ids());
			}
			
			if(eachSibling.getDnaFriends()!=null)
			{
				finalDnaFriends.addAll(eachSibling.getDnaFriends());
			}
		}

		// Each map collects the live id's achievements from every sibling, so each map ends up
		// with at most one key.
		Map<String,List<AchievementsVO>> facebookResultMapAchievements = new HashMap<String,List<AchievementsVO>>();
		Map<String,List<AchievementsVO>> vkResultMapAchievements = new HashMap<String,List<AchievementsVO>>();
		
		for(Level3SocialDNAAccountEntity eachSibling: siblings)
		{
			if(!fbActive.isEmpty())
			{
				
				String level2LiveFBId = fbActive.get(0);
				AchievementsVO achievementsVO = eachSibling.getFacebookSocialNetworkAchievementMap().get(level2LiveFBId);
				if(achievementsVO!=null)
				{
					List<AchievementsVO> achievementsVOList = facebookResultMapAchievements.get(level2LiveFBId);
					if(achievementsVOList==null) achievementsVOList = new ArrayList<AchievementsVO>();
					achievementsVOList.add(achievementsVO);
					facebookResultMapAchievements.put(level2LiveFBId,achievementsVOList);
				}
			}
			
			if(!vkActive.isEmpty())
			{
				String level2LiveVKId = vkActive.get(0);
				AchievementsVO achievementsVO = eachSibling.getVkontakteSocialNetworkAchievementMap().get(level2LiveVKId);
				if(achievementsVO!=null)
				{
					List<AchievementsVO> achievementsVOList = vkResultMapAchievements.get(level2LiveVKId);
					if(achievementsVOList==null) achievementsVOList = new ArrayList<AchievementsVO>();
					achievementsVOList.add(achievementsVO);
					vkResultMapAchievements.put(level2LiveVKId,achievementsVOList);
				}
			}
		}
		
		//temporary map to combine all
		Map<String,AchievementsVO> allFacebookAchievements = new HashMap<String,AchievementsVO>();
		Map<String,AchievementsVO> allVkontakteAchievements = new HashMap<String,AchievementsVO>();
		
		//found actual achievement by time stamp
		for(String eachKey: facebookResultMapAchievements.keySet())
		{
			List<AchievementsVO> list = facebookResultMapAchievements.get(eachKey);
			if(!list.isEmpty())
			{
				if(list.size()>1)
				{
					// The comparator puts o1 first whenever its lastUpdateTimeMillis is greater
					// than or equal to o2's. After sorting, get(0) is taken as the current
					// achievements.
					Collections.sort(list, new Comparator<AchievementsVO>()
					{
						@Override
						public int compare(AchievementsVO o1, AchievementsVO o2)
						{
							if(o1.getLastUpdateTimeMillis() >= o2.getLastUpdateTimeMillis()) return -1;
							else return 0;
						}
					});
				}
				
				allFacebookAchievements.put(eachKey, list.get(0));
			}
		}
		for(String eachKey: vkResultMapAchievements.keySet())
		{
			List<AchievementsVO> list = vkResultMapAchievements.get(eachKey);
			if(!list.isEmpty())
			{
				if(list.size()>1)
				{
					Collections.sort(list, new Comparator<AchievementsVO>()
					{
						@Override
						public int compare(AchievementsVO o1, AchievementsVO o2)
						{
							if(o1.getLastUpdateTimeMillis() >= o2.getLastUpdateTimeMillis()) return -1;
							else return 0;
						}
					});
				}
				
				allVkontakteAchievements.put(eachKey, list.get(0));
			}
		}
		
		// The list has at most two entries, one per network. With one entry, DNAEngine applies its
		// single-network penalty; with none, every context score is 0.
		List<AchievementsVO> list = new ArrayList<AchievementsVO>();
		list.addAll(allFacebookAchievements.values());
		list.addAll(allVkontakteAchievements.values());
		
		AchievementsVO finalDnaAchievements = DNAEngine.calculateSocialDNAAchievements(list);
				
		// The last four constructor arguments are new empty maps, so whatever the siblings hold in
		// those positions is not carried into the result.
		Level3SocialDNAAccountEntity result = new Level3SocialDNAAccountEntity
		(accountId, name, gender, locale, pictureUrl, email, registrationTimeMillis,
				lastUpdatedTimeMillis,lastChangedUserInfoTimeMillis,finalDnaAchievements, finalInvitedUsersLevel2Ids, finalDnaFriends,
				allFacebookAchievements,allFacebookHistory,allFacebookFriendsHistory,
				allVkontakteAchievements,allVkontakteHistory,allVkontakteFriendsHistory,
				new HashMap(), new HashMap(), new HashMap(), new HashMap()
		);
		
		// The level-1 links join the rebuilt social links, and the combined set replaces the
		// result's links.
		finalSetOfLinks.addAll(level1RiakLinks);
		result.setRiakLinks(finalSetOfLinks);
		
		return result;		
	}

	
	/**
	 * Copies the siblings into a list, sorts it by lastChangedUserInfoTimeMillis with o1 placed
	 * first when it is at least as recent, and returns element 0. An empty collection throws
	 * IndexOutOfBoundsException.
	 */
	private static Level3SocialDNAAccountEntity findLastChangedByUser(Collection<Level3SocialDNAAccountEntity> siblings)
	{
		List<Level3SocialDNAAccountEntity> siblingList = Lists.newArrayList(siblings);
		
		Collections.sort(siblingList,new Comparator<Level3SocialDNAAccountEntity>()
		{
			@Override
			public int compare(Level3SocialDNAAccountEntity o1,Level3SocialDNAAccountEntity o2)
			{
				if(o1.getLastChangedUserInfoTimeMillis() >= o2.getLastChangedUserInfoTimeMillis()) return -1;
				else return 0;
			}
		});
		
		return siblingList.get(0);
	}
}
