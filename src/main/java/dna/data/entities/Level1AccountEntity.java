/*
 * Persisted account record in the Riak bucket "level1.account", keyed by accountId and pointing to
 * a level-3 social DNA account id. Jackson maps the annotated fields through the creator
 * constructor. The static fetch and store methods delegate to RiakCommon in Future-returning and
 * blocking forms, each passing the caller's token.
 */
package dna.data.entities;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.play.util.identity.Token;

import org.joda.time.DateTime;

import scala.concurrent.Future;

@RiakEntity(bucketName=Level1AccountEntity.BUCKET_NAME, lastWriteWins=true)
public class Level1AccountEntity
{
	public final static String BUCKET_NAME =  "level1.account";
	public final static String ACCOUNT_ID_PREFIX = "BA";
	/**
	 * accountId is final and serves as the Riak key; of the three fields, only the level-3 account
	 * id has a setter.
	 */
	@JsonProperty
	@RiakKey
	private final String accountId;
	
	@JsonProperty
	private String level3SocialDNAAccountId;
	
	/**
	 * This field is not a creator parameter and has no setter; the constructor fills it.
	 */
	@JsonProperty
	private long creationTimeMillis;
	
	/**
	 * The constructor stamps creationTimeMillis with the current time whenever an instance is
	 * built, including when Jackson builds one.
	 */
	@Deprecated
	@JsonCreator
	public Level1AccountEntity(
		   @JsonProperty("accountId")  String accountId,
		   @JsonProperty("level3SocialDNAAccountId")  String level3SocialDNAAccountId
		)
	{
		this.accountId = accountId;
		this.level3SocialDNAAccountId = level3SocialDNAAccountId;
		this.creationTimeMillis = DateTime.now().getMillis();
	}
	
	public String getAccountId() { return accountId; }
	public long getCreationTimeMillis() { return creationTimeMillis; }
	public String getLevel3SocialDNAAccountId(){ return level3SocialDNAAccountId; }
	public void setLevel3SocialDNAAccountId(String level3SocialDNAAccountId) { this.level3SocialDNAAccountId = level3SocialDNAAccountId; }



	/**
	 * Both fetch forms look up the entity by its Riak key, the accountId.
	 */
	public static Future<Level1AccountEntity> fetchById(String accountId,Token token)
	{
	   return RiakCommon.fetchEntityById(accountId, Level1AccountEntity.class,token);
	}
	
	public static Level1AccountEntity fetchByIdSync(String accountId,Token token)
	{
	   return RiakCommon.fetchEntityByIdSync(accountId, Level1AccountEntity.class,token);
	}
	
	/**
	 * The async store returns a Future to wait on; storeSync blocks until RiakCommon's blocking
	 * store returns.
	 */
	public static Future<Void> store(Level1AccountEntity level1AccountEntity,Token token)
	{
		return RiakCommon.storeEntity(level1AccountEntity,token);
	}
	
	public static void storeSync(Level1AccountEntity level1AccountEntity,Token token)
	{
		RiakCommon.storeEntitySync(level1AccountEntity,token);
	}
	
	
	
}
