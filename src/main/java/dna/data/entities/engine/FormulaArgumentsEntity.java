/*
 * Holds twelve doubles as six mean and standard deviation pairs: friends, subscribers, posts,
 * other users' comments on the user's posts, other users' likes on those posts, and other users'
 * likes on the user's comments. fetchSync reads the one record stored under KEY. defaultValue
 * builds a fixed set of numbers without touching Riak. The bucket uses lastWriteWins, so each
 * store replaces the record instead of making siblings.
 */
package dna.data.entities.engine;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.play.util.identity.Token;

/**
 * The means and standard deviations of the normal distributions that score a profile, stored as
 * one record under a fixed key.
 */
@RiakEntity(bucketName=FormulaArgumentsEntity.BUCKET_NAME, lastWriteWins=true)
public class FormulaArgumentsEntity
{
	public final static String BUCKET_NAME = "engine.formula.arguments";
	/**
	 * Every instance's key field starts with this value, so all stores and fetches address the
	 * same single record.
	 */
	public final static String KEY = "formula.arguments";

	@RiakKey
	private String key = KEY;

	/**
	 * Each quantity has its mean field followed by its standard deviation field; the getters below
	 * return them exactly as stored.
	 */
	@JsonProperty
	private final double friendsMean;

	@JsonProperty
	private final double friendsStandartDeviation;

	@JsonProperty
	private final double subscribersMean;

	@JsonProperty
	private final double subscribersStandartDeviation;

	@JsonProperty
	private final double postsMean;

	@JsonProperty
	private final double postsStandartDeviation;

	@JsonProperty
	private final double otherCommentsOnUserPostMean;

	@JsonProperty
	private final double otherCommentsOnUserPostStandartDeviation;

	@JsonProperty
	private final double otherLikesOnUserPostMean;

	@JsonProperty
	private final double otherLikesOnUserPostStandartDeviation;

	@JsonProperty
	private final double otherLikesOnUserCommentsMean;

	@JsonProperty
	private final double otherLikesOnUserCommentsStandartDeviation;


	/**
	 * Arguments are positional and come in mean then deviation order, per quantity; defaultValue
	 * depends on this order.
	 */
	@JsonCreator
	public FormulaArgumentsEntity(
			@JsonProperty("friendsMean") double friendsMean,
			@JsonProperty("friendsStandartDeviation") double friendsStandartDeviation,
			@JsonProperty("subscribersMean") double subscribersMean,
			@JsonProperty("subscribersStandartDeviation") double subscribersStandartDeviation,
			@JsonProperty("postsMean") double postsMean,
			@JsonProperty("postsStandartDeviation") double postsStandartDeviation,
			@JsonProperty("otherCommentsOnUserPostMean") double otherCommentsOnUserPostMean,
			@JsonProperty("otherCommentsOnUserPostStandartDeviation") double otherCommentsOnUserPostStandartDeviation,
			@JsonProperty("otherLikesOnUserPostMean") double otherLikesOnUserPostMean,
			@JsonProperty("otherLikesOnUserPostStandartDeviation") double otherLikesOnUserPostStandartDeviation,
			@JsonProperty("otherLikesOnUserCommentsMean") double otherLikesOnUserCommentsMean,
			@JsonProperty("otherLikesOnUserCommentsStandartDeviation") double otherLikesOnUserCommentsStandartDeviation
		)
	{
		this.friendsMean = friendsMean;
		this.friendsStandartDeviation = friendsStandartDeviation;
		this.subscribersMean = subscribersMean;
		this.subscribersStandartDeviation = subscribersStandartDeviation;
		this.postsMean = postsMean;
		this.postsStandartDeviation = postsStandartDeviation;
		this.otherCommentsOnUserPostMean = otherCommentsOnUserPostMean;
		this.otherCommentsOnUserPostStandartDeviation = otherCommentsOnUserPostStandartDeviation;
		this.otherLikesOnUserPostMean = otherLikesOnUserPostMean;
		this.otherLikesOnUserPostStandartDeviation = otherLikesOnUserPostStandartDeviation;
		this.otherLikesOnUserCommentsMean = otherLikesOnUserCommentsMean;
		this.otherLikesOnUserCommentsStandartDeviation = otherLikesOnUserCommentsStandartDeviation;
	}

	/**
	 * The stored record, or null when none is stored.
	 */
	public static FormulaArgumentsEntity fetchSync(Token token)
	{
		// Delegates to RiakCommon with the fixed KEY and this class, passing the caller's token
		// along.
		return RiakCommon.fetchEntityByIdSync(KEY, FormulaArgumentsEntity.class, token);
	}

	/**
	 * What scoring uses while no record is stored.
	 */
	public static FormulaArgumentsEntity defaultValue(Token token)
	{
		// A new instance on every call; read as (mean, deviation): friends 150/100, subscribers
		// 50/50, posts 30/20, comments on posts 20/15, likes on posts 50/40, likes on comments
		// 10/10.
		return new FormulaArgumentsEntity(150.0, 100.0, 50.0, 50.0, 30.0, 20.0, 20.0, 15.0, 50.0, 40.0, 10.0, 10.0);
	}

	public double getFriendsMean() { return friendsMean; }
	public double getFriendsStandartDeviation() { return friendsStandartDeviation; }
	public double getSubscribersMean() { return subscribersMean; }
	public double getSubscribersStandartDeviation() { return subscribersStandartDeviation; }
	public double getPostsMean() { return postsMean; }
	public double getPostsStandartDeviation() { return postsStandartDeviation; }
	public double getOtherCommentsOnUserPostMean() { return otherCommentsOnUserPostMean; }
	public double getOtherCommentsOnUserPostStandartDeviation() { return otherCommentsOnUserPostStandartDeviation; }
	public double getOtherLikesOnUserPostMean() { return otherLikesOnUserPostMean; }
	public double getOtherLikesOnUserPostStandartDeviation() { return otherLikesOnUserPostStandartDeviation; }
	public double getOtherLikesOnUserCommentsMean() { return otherLikesOnUserCommentsMean; }
	public double getOtherLikesOnUserCommentsStandartDeviation() { return otherLikesOnUserCommentsStandartDeviation; }

	@Override
	public String toString()
	{
		// Lists all twelve values in field order; the key is not included.
		return "FormulaArgumentsEntity{"
				+ "friendsMean=" + friendsMean
				+ ", friendsStandartDeviation=" + friendsStandartDeviation
				+ ", subscribersMean=" + subscribersMean
				+ ", subscribersStandartDeviation=" + subscribersStandartDeviation
				+ ", postsMean=" + postsMean
				+ ", postsStandartDeviation=" + postsStandartDeviation
				+ ", otherCommentsOnUserPostMean=" + otherCommentsOnUserPostMean
				+ ", otherCommentsOnUserPostStandartDeviation=" + otherCommentsOnUserPostStandartDeviation
				+ ", otherLikesOnUserPostMean=" + otherLikesOnUserPostMean
				+ ", otherLikesOnUserPostStandartDeviation=" + otherLikesOnUserPostStandartDeviation
				+ ", otherLikesOnUserCommentsMean=" + otherLikesOnUserCommentsMean
				+ ", otherLikesOnUserCommentsStandartDeviation=" + otherLikesOnUserCommentsStandartDeviation
				+ "}";
	}
}
