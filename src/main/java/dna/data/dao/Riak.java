package dna.data.dao;

import akka.dispatch.ExecutionContexts;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.cap.ConflictResolver;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import dna.data.entities.Level1AccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntityConflictResolver;
import dna.data.entities.engine.FormulaArgumentsEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.util.FacebookStateHistoryIdsHolderEntity;
import dna.data.entities.util.FacebookViewHistoryEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.play.util.exceptions.ServiceException;

import scala.concurrent.ExecutionContext;

/**
 * The Riak clients, made once on first use from the dna.riak settings, and what each entity class
 * says of its bucket.
 */
public class Riak {

    /**
     * Every @RiakEntity class: their buckets get their properties when the clients are made.
     */
    private static final Class<?>[] ENTITY_CLASSES = {Level1AccountEntity.class, Level2FacebookAccountEntity.class,
            Level2VkontakteAccountEntity.class, Level3SocialDNAAccountEntity.class, FormulaArgumentsEntity.class,
            FacebookStateHistoryIdsHolderEntity.class, FacebookViewHistoryEntity.class};

    private static IRiakClient pbcClient = null;
    private static IRiakClient httpClient = null;

    /**
     * The protocol buffers client, used for fetch and store.
     */
    public static synchronized IRiakClient pbcClient() {
        connect();
        return pbcClient;
    }

    /**
     * The HTTP client, used for links and link walks.
     */
    public static synchronized IRiakClient httpClient() {
        connect();
        return httpClient;
    }

    private static void connect() {
        if (pbcClient != null) {
            return;
        }
        final Config settings = ConfigFactory.load().getConfig("dna.riak");
        final String host = settings.getString("host");
        try {
            final IRiakClient client = RiakFactory.pbcClient(host, settings.getInt("pb-port"));
            for (final Class<?> entityClass : ENTITY_CLASSES) {
                final RiakEntity riakEntity = entityClass.getAnnotation(RiakEntity.class);
                client.createBucket(riakEntity.bucketName()).allowSiblings(riakEntity.allowSiblings())
                        .lastWriteWins(riakEntity.lastWriteWins()).execute();
            }
            httpClient = RiakFactory.httpClient("http://" + host + ":" + settings.getInt("http-port") + "/riak");
            pbcClient = client;
        } catch (final RiakException riakException) {
            throw new ServiceException("Cannot connect to Riak at " + host, riakException, null);
        }
    }

    public static ExecutionContext getExecutionContext() {
        return ExecutionContexts.global();
    }

    public static String getFinalBucketName(final Class clazz) {
        return ((RiakEntity) clazz.getAnnotation(RiakEntity.class)).bucketName();
    }

    /**
     * The resolver of the entity's siblings, or null where the entity has none.
     */
    public static ConflictResolver getConflictResolver(final Class clazz) {
        return clazz == Level3SocialDNAAccountEntity.class ? new Level3SocialDNAAccountEntityConflictResolver() : null;
    }
}
