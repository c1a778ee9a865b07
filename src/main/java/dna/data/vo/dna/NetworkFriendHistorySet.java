package dna.data.vo.dna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.vo.common.NetworkFriendVO;

import java.util.Set;

/**
 * The friends of a level2 account as seen at one time. Ordered latest first, so a TreeSet's first
 * element is the latest snapshot.
 */
public class NetworkFriendHistorySet implements Comparable<NetworkFriendHistorySet>
{
	@JsonProperty
	private final long timeMillis;

	@JsonProperty
	private final Set<NetworkFriendVO> friends;

	@JsonCreator
	public NetworkFriendHistorySet(@JsonProperty("timeMillis") long timeMillis, @JsonProperty("friends") Set<NetworkFriendVO> friends)
	{
		this.timeMillis = timeMillis;
		this.friends = friends;
	}

	public long getTimeMillis() { return timeMillis; }

	@Override
	public int compareTo(NetworkFriendHistorySet other)
	{
		return Long.compare(other.timeMillis, timeMillis);
	}
}
