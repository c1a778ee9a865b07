/*
 * Maps a Facebook level2 account id to the id of its level3 social DNA account, stored as JSON in
 * Riak. lastWriteWins makes each store replace the value instead of keeping siblings.
 */
package dna.data.entities.fb;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.dao.RiakEntity;

/**
 * A Facebook account, stored in bucket level2.facebook.account keyed by its level2 account id.
 */
@RiakEntity(bucketName=Level2FacebookAccountEntity.BUCKET_NAME, lastWriteWins=true)
public class Level2FacebookAccountEntity
{
	public final static String BUCKET_NAME = "level2.facebook.account";

	@JsonProperty
	@RiakKey
	private final String accountId;

	/**
	 * Written to and read from JSON, but this class offers no getter or setter for it.
	 */
	@JsonProperty
	private String level3SocialDNAAccountId;

	@JsonCreator
	public Level2FacebookAccountEntity(
		   @JsonProperty("accountId") String accountId,
		   @JsonProperty("level3SocialDNAAccountId") String level3SocialDNAAccountId
		)
	{
		this.accountId = accountId;
		this.level3SocialDNAAccountId = level3SocialDNAAccountId;
	}

	public String getAccountId() { return accountId; }
}
