/*
 * Serves normal distributions for six profile metrics from a Guava loading cache. On a miss, the
 * loader fetches the formula arguments synchronously with the background token and falls back to
 * defaults when none are stored. It then builds the distribution from that metric's mean and
 * standard deviation. Entries expire 30 minutes after being written, so changed arguments take
 * effect on the first load after expiry. Each public getter reads one fixed key and turns load
 * failures into a ServiceException carrying the caller's account id.
 */
package dna.data.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import dna.data.entities.engine.FormulaArgumentsEntity;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.distribution.NormalDistribution;

public class DataCache {

    /**
     * Keys are the metric names below, and each key loads on its own, so a cold cache can fetch
     * the arguments once per key, up to six times.
     */
    private static final LoadingCache<String, NormalDistribution> normalDistributionCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build(new CacheLoader<String, NormalDistribution>() {

        @Override
        public NormalDistribution load(String key) throws Exception {
            // Runs on the calling thread inside cache.get, and Guava makes other callers asking
            // for the same key wait until this load returns.
            final FormulaArgumentsEntity argumentsEntity = FormulaArgumentsEntity.fetchSync(Token.backGroundAccessToke());

            FormulaArgumentsEntity usedArgumentsEntity = null;
            // A null fetch means no stored arguments, and the defaults keep the distributions
            // available.
            if (argumentsEntity == null) {
                usedArgumentsEntity = FormulaArgumentsEntity.defaultValue(Token.backGroundAccessToke());
                System.out.println("We will use defaul FormulaArgumentsEntity : " + usedArgumentsEntity);
            } else {
                usedArgumentsEntity = argumentsEntity;
                System.out.println("FormulaArgumentsEntity was fetched : " + usedArgumentsEntity);
            }

            NormalDistribution normalDistribution = null;

            // Commons Math rejects a standard deviation that is not strictly positive, so bad
            // stored arguments fail the load here. A key outside these six leaves the result null.
            if (key.equals("friends")) {
                normalDistribution = new NormalDistribution(usedArgumentsEntity.getFriendsMean(), usedArgumentsEntity.getFriendsStandartDeviation());
                System.out.println("Construct NormalDistribution for friends");
            } else if (key.equals("subscribers")) {
                normalDistribution = new NormalDistribution(usedArgumentsEntity.getSubscribersMean(), usedArgumentsEntity.getSubscribersStandartDeviation());
                System.out.println("Construct NormalDistribution for subscribers");
            } else if (key.equals("posts")) {
                normalDistribution = new NormalDistribution(usedArgumentsEntity.getPostsMean(), usedArgumentsEntity.getPostsStandartDeviation());
                System.out.println("Construct NormalDistribution for posts");
            } else if (key.equals("otherCommentsOnUserPost")) {
                normalDistribution = new NormalDistribution(usedArgumentsEntity.getOtherCommentsOnUserPostMean(), usedArgumentsEntity.getOtherCommentsOnUserPostStandartDeviation());
                System.out.println("Construct NormalDistribution for otherCommentsOnUserPost");
            } else if (key.equals("otherLikesOnUserPost")) {
                normalDistribution = new NormalDistribution(usedArgumentsEntity.getOtherLikesOnUserPostMean(), usedArgumentsEntity.getOtherLikesOnUserPostStandartDeviation());
                System.out.println("Construct NormalDistribution for otherLikesOnUserPost");
            } else if (key.equals("otherLikesOnUserComments")) {
                normalDistribution = new NormalDistribution(usedArgumentsEntity.getOtherLikesOnUserCommentsMean(), usedArgumentsEntity.getOtherLikesOnUserCommentsStandartDeviation());
                System.out.println("Construct NormalDistribution for otherLikesOnUserComments");
            }

            return normalDistribution;
        }

    });

    /**
     * Checked exceptions from the loader arrive as ExecutionException and are rewrapped. Runtime
     * ones, such as a rejected standard deviation, come out of Guava as
     * UncheckedExecutionException and pass through this catch.
     */
    public static NormalDistribution getFriendsNormalDistribution(Token token) {
        try {
            return normalDistributionCache.get("friends");
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading friends NormalDistribution from cache", e, token.getAccountId());
        }
    }

    /**
     * Same pattern as the friends getter, keyed by subscribers; the token is used only for the
     * error's account id.
     */
    public static NormalDistribution getSubscribersNormalDistribution(Token token) {
        try {
            return normalDistributionCache.get("subscribers");
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading subscribers NormalDistribution from cache", e, token.getAccountId());
        }
    }

    public static NormalDistribution getPostsNormalDistribution(Token token) {
        try {
            return normalDistributionCache.get("posts");
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading posts NormalDistribution from cache", e, token.getAccountId());
        }
    }

    public static NormalDistribution getOtherCommentsOnUserPostNormalDistribution(Token token) {
        try {
            return normalDistributionCache.get("otherCommentsOnUserPost");
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading otherCommentsOnUserPost NormalDistribution from cache", e, token.getAccountId());
        }
    }

    public static NormalDistribution getOtherLikesOnUserPostNormalDistribution(Token token) {
        try {
            return normalDistributionCache.get("otherLikesOnUserPost");
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading otherLikesOnUserPost NormalDistribution from cache", e, token.getAccountId());
        }
    }

    /**
     * The token is read only in the catch, so a null token causes a NullPointerException only when
     * loading fails.
     */
    public static NormalDistribution getOtherLikesOnUserCommentsNormalDistribution(Token token) {
        try {
            return normalDistributionCache.get("otherLikesOnUserComments");
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading otherLikesOnUserComments NormalDistribution from cache", e, token.getAccountId());
        }
    }

}
