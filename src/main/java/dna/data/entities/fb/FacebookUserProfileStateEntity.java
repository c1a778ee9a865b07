/*
 * Bundles one Facebook user id with the friends, subscribers and posts lists it is given, keeping
 * those references without copying them. It has no Riak or JSON annotations; Example builds one
 * from fetched data and hands it to the engine for scoring.
 */
package dna.data.entities.fb;

import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;

import java.util.List;

/**
 * A snapshot of a Facebook user: friends, subscribers and posts, as the scoring reads them.
 */
public class FacebookUserProfileStateEntity
{
	private final String facebookUserId;
	private final List<FacebookUserProfileVO> friends;
	private final List<FacebookUserProfileVO> subscribers;
	private final List<FacebookPostVO> posts;

	public FacebookUserProfileStateEntity(String facebookUserId, List<FacebookUserProfileVO> friends,
			List<FacebookUserProfileVO> subscribers, List<FacebookPostVO> posts)
	{
		this.facebookUserId = facebookUserId;
		this.friends = friends;
		this.subscribers = subscribers;
		this.posts = posts;
	}

	public String getFacebookUserId() { return facebookUserId; }
	public List<FacebookUserProfileVO> getFriends() { return friends; }
	public List<FacebookUserProfileVO> getSubscribers() { return subscribers; }
	public List<FacebookPostVO> getPosts() { return posts; }
}
