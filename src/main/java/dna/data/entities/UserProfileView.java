/*
 * Read-only view of a user's profile on one social network: identity and profile fields, that
 * network's achievements, its friends and the user's social DNA friends.
 */
package dna.data.entities;

import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;

import java.util.List;

public interface UserProfileView
{
	 String getSocialNetworkLevel2AccountId();
	 String getSocialNetworkName();
	 String getName();
	 String getGender();
	 String getLocale();
	 String getPictureUrl();
	 String getEmail();
	 AchievementsVO getNetworkAchievements();
	 List<NetworkFriendVO> getNetworkFriends();
	 List<SocialDNAFriendVO> getSocialDNAFriends();
}
