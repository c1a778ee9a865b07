/*
 * Identifies a friend by level3 social DNA account id and name, for use in the dnaFriends set of
 * Level3SocialDNAAccountEntity.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A friend who has a social DNA account. Equal by value.
 */
public class SocialDNAFriendVO
{
	@JsonProperty
	private final String level3SocialDNAAccountId;

	@JsonProperty
	private final String name;

	@JsonCreator
	public SocialDNAFriendVO(@JsonProperty("level3SocialDNAAccountId") String level3SocialDNAAccountId, @JsonProperty("name") String name)
	{
		this.level3SocialDNAAccountId = level3SocialDNAAccountId;
		this.name = name;
	}

	@Override
	public boolean equals(Object other)
	{
		// Both the id and the name must match, so one account id with two different names gives
		// two elements in a Set; null fields are allowed.
		return other instanceof SocialDNAFriendVO && Objects.equals(level3SocialDNAAccountId, ((SocialDNAFriendVO) other).level3SocialDNAAccountId)
				&& Objects.equals(name, ((SocialDNAFriendVO) other).name);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares.
		return Objects.hash(level3SocialDNAAccountId, name);
	}
}
