/*
 * Identifies a friend by network id and name, for use in sets of friend snapshots.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A friend on a social network, by the network's own id. Equal by value.
 */
public class NetworkFriendVO
{
	@JsonProperty
	private final String networkId;

	@JsonProperty
	private final String name;

	@JsonCreator
	public NetworkFriendVO(@JsonProperty("networkId") String networkId, @JsonProperty("name") String name)
	{
		this.networkId = networkId;
		this.name = name;
	}

	@Override
	public boolean equals(Object other)
	{
		// Both the id and the name must match, so a friend whose name changed counts as a
		// different element in a Set; Objects.equals allows either field to be null.
		return other instanceof NetworkFriendVO && Objects.equals(networkId, ((NetworkFriendVO) other).networkId)
				&& Objects.equals(name, ((NetworkFriendVO) other).name);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, keeping hash-based sets consistent.
		return Objects.hash(networkId, name);
	}
}
