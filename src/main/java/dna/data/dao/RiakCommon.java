/*
 * Generic Riak data access: fetching and storing entities by class, walking links from one entity
 * to its linked accounts, and adding a link between entities. Bucket names and conflict resolvers
 * come from Riak per class. Fetch and store use the client from Riak.pbcClient, while link
 * operations use Riak.httpClient. Each async method runs its sync counterpart, or its own body, in
 * an Akka future on Riak's execution context. Every operation is timed by a JMonitor, and failures
 * other than skipped invalid input are rethrown as ServiceException with the token's account id.
 */
package dna.data.dao;

import akka.dispatch.Futures;
import akka.dispatch.OnComplete;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.convert.JSONConverter;
import com.basho.riak.client.query.WalkResult;

import dna.data.entities.Level1AccountEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.play.util.exceptions.EntityNotFoundException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class RiakCommon {

    /**
     * The fetch runs on Riak's execution context, so the blocking Riak calls stay off the caller's
     * thread; the future fails with whatever ServiceException the sync call throws.
     */
    public static <T> Future<T> fetchEntityById(final String id, final Class<T> clazz, final Token token) {
        return Futures.future(new Callable<T>() {

            public T call() throws Exception {
                return fetchEntityByIdSync(id, clazz, token);
            }

        }, Riak.getExecutionContext());
    }

    public static <T> T fetchEntityByIdSync(final String id, final Class<T> clazz, final Token token) {
        // Started before the try so the finally always stops it, including on the early null
        // return.
        final JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.fetchEntityByIdSync : " + (clazz != null ? clazz.getName() : "null"));
        try {
            // A missing id, class or token is not an error: callers get null rather than an
            // exception.
            if (id == null || id.isEmpty() || clazz == null || token == null) {
                return null;
            }

            final String finalBucketName = Riak.getFinalBucketName(clazz);

            final IRiakClient pbRiakClient = Riak.pbcClient();

            // lazyLoadBucketProperties skips reading the bucket's properties up front, saving a
            // round trip before the fetch.
            final Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();
            final ConflictResolver conflictResolver = Riak.getConflictResolver(clazz);
            // Without a resolver for the class, the client's default sibling handling applies;
            // with one, that resolver decides between sibling values before the result is
            // returned.
            if (conflictResolver == null) {
                return bucket.fetch(id, clazz).execute();
            } else {
                return (T) bucket.fetch(id, clazz).withResolver(conflictResolver).execute();
            }
        } catch (final Throwable throwable) {
            // Catching Throwable also wraps unchecked errors from the client, so callers only ever
            // see ServiceException from here.
            throw new ServiceException("Error during fetching " + clazz.getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * The future completes with null once the store finishes, or fails with the ServiceException
     * the sync call throws.
     */
    public static <T> Future<Void> storeEntity(final T entity, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                storeEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    /**
     * The key comes from the entity itself, since store is given only the object; a null entity or
     * token is silently ignored.
     */
    public static <T> void storeEntitySync(final T entity, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.storeEntitySync : " + (entity != null ? entity.getClass().getName() : "null"));
        try {
            if (entity == null || token == null) {
                return;
            }

            final String finalBucketName = Riak.getFinalBucketName(entity.getClass());

            final IRiakClient pbRiakClient = Riak.pbcClient();

            final Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();
            final ConflictResolver conflictResolver = Riak.getConflictResolver(entity.getClass());
            // With a resolver, the body is asked back (returnBody true) and passed through it;
            // without one, the write returns nothing to resolve.
            if (conflictResolver == null) {
                bucket.store(entity).returnBody(false).execute();
            } else {
                bucket.store(entity).returnBody(true).withResolver(conflictResolver).execute();
            }
        } catch (final Throwable throwable) {
            throw new ServiceException("Error during storing " + entity.getClass().getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * Same pattern as fetchEntityById: the walk runs on Riak's execution context, and the future
     * carries either the map or the ServiceException.
     */
    public static Future<Map<String, Object>> linkWalk(final String fromEntityId, final Class fromClazz, final Class targetClazz, final String tag, final Token token) {
        return Futures.future(new Callable<Map<String, Object>>() {

            public Map<String, Object> call() throws Exception {
                return linkWalkSync(fromEntityId, fromClazz, targetClazz, tag, token);
            }

        }, Riak.getExecutionContext());
    }

    /**
     * Walks one link step from the entity and groups the targets by key prefix. For example, a
     * walk returning keys FBa, FBb and BAc yields FB mapped to two Facebook entities and BA mapped
     * to one level 1 entity. Keys with any other prefix, such as DNA, are dropped.
     */
    public static Map<String, Object> linkWalkSync(final String fromEntityId, final Class fromClazz, final Class targetClazz, final String tag, final Token token) {
        final String targetClassName = targetClazz != null ? targetClazz.getName() : "null";
        final JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.linkWalkSync fromClazz : " + (fromClazz != null ? fromClazz.getName() : "null") + ": targetClazz : " + targetClassName + " tag : " + tag);

        // Declared outside the try so the catch can name the buckets; they stay null if the
        // failure happens before they are assigned.
        String finalFromBucketName = null;
        String finalTargetBucketName = null;
        String finalTag = null;
        try {
            if (fromEntityId == null || fromEntityId.isEmpty() || fromClazz == null || token == null) {
                // Invalid input yields an empty, mutable map rather than null, so callers can
                // iterate over it without a check.
                return new HashMap<>();
            }

            finalFromBucketName = Riak.getFinalBucketName(fromClazz);

            // In Riak link walking, "_" matches any bucket or tag, so a null target class or tag
            // walks every link.
            finalTargetBucketName = targetClazz != null ? Riak.getFinalBucketName(targetClazz) : "_";
            finalTag = tag != null ? tag : "_";

            final IRiakClient httpClient = Riak.httpClient();

            final Bucket bucket = httpClient.fetchBucket(finalFromBucketName).lazyLoadBucketProperties().execute();
            final ConflictResolver conflictResolver = Riak.getConflictResolver(fromClazz);

            IRiakObject fromObject = null;

            final Object obj = bucket.fetch(fromEntityId, fromClazz).withResolver(conflictResolver).execute();
            // Store the resolved value back, then fetch it as a raw object for walking
            bucket.store(fromEntityId, obj).withResolver(conflictResolver).execute();
            fromObject = bucket.fetch(fromEntityId).execute();

            // A single addStep means the result holds one collection per step, here just one; the
            // outer loop still handles any number.
            final WalkResult walkResult = httpClient.walk(fromObject).addStep(finalTargetBucketName, finalTag).execute();

            final Map<String, Object> linkWalkResultContainer = new HashMap<>();

            for (final Collection<IRiakObject> eachCollection : walkResult) {
                for (final IRiakObject eachObject : eachCollection) {
                    final String key = eachObject.getKey();
                    // These prefixes match the ones AccountIdMapper puts on FB, VK and BA ids, so
                    // the key alone picks the entity class to decode into.
                    if (key.startsWith("FB")) {
                        // A new converter is built for each object, using the target entity
                        // class's bucket name rather than the walked-from bucket.
                        final JSONConverter<Level2FacebookAccountEntity> jsonConverter = new JSONConverter<>(Level2FacebookAccountEntity.class, Riak.getFinalBucketName(Level2FacebookAccountEntity.class));

                        final Level2FacebookAccountEntity level2FacebookAccountEntity = jsonConverter.toDomain(eachObject);

                        List<Level2FacebookAccountEntity> level2FacebookAccountEntityList = null;
                        // Map values are typed Object, so the list is cast back; the first FB hit
                        // creates the list and later hits append to it.
                        if (linkWalkResultContainer.get("FB") != null) {
                            level2FacebookAccountEntityList = (List) linkWalkResultContainer.get("FB");
                        } else {
                            level2FacebookAccountEntityList = new ArrayList<>();
                        }
                        level2FacebookAccountEntityList.add(level2FacebookAccountEntity);
                        linkWalkResultContainer.put("FB", level2FacebookAccountEntityList);
                    } else if (key.startsWith("VK")) {
                        final JSONConverter<Level2VkontakteAccountEntity> jsonConverter = new JSONConverter<>(Level2VkontakteAccountEntity.class, Riak.getFinalBucketName(Level2VkontakteAccountEntity.class));

                        final Level2VkontakteAccountEntity level2VkontakteAccountEntity = jsonConverter.toDomain(eachObject);

                        List<Level2VkontakteAccountEntity> level2VkontakteAccountEntityList = null;
                        if (linkWalkResultContainer.get("VK") != null) {
                            level2VkontakteAccountEntityList = (List) linkWalkResultContainer.get("VK");
                        } else {
                            level2VkontakteAccountEntityList = new ArrayList<>();
                        }
                        level2VkontakteAccountEntityList.add(level2VkontakteAccountEntity);
                        linkWalkResultContainer.put("VK", level2VkontakteAccountEntityList);
                    } else if (key.startsWith("BA")) {
                        final JSONConverter<Level1AccountEntity> jsonConverter = new JSONConverter<>(Level1AccountEntity.class, Riak.getFinalBucketName(Level1AccountEntity.class));

                        final Level1AccountEntity level1account = jsonConverter.toDomain(eachObject);

                        List<Level1AccountEntity> level1AccountEntityList = null;
                        if (linkWalkResultContainer.get("BA") != null) {
                            level1AccountEntityList = (List) linkWalkResultContainer.get("BA");
                        } else {
                            level1AccountEntityList = new ArrayList<>();
                        }
                        level1AccountEntityList.add(level1account);
                        linkWalkResultContainer.put("BA", level1AccountEntityList);
                    }
                }
            }
            // Values are raw lists under the keys FB, VK and BA, and callers must cast them to the
            // matching entity list.
            return linkWalkResultContainer;
        } catch (final Throwable throwable) {
            throw new ServiceException("Error during link walking from : " + finalFromBucketName + " to : " + finalTargetBucketName, throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * Unlike the other methods, the monitor starts when addLinkTo is called, not when the work
     * runs, so its time includes waiting on the execution context. The andThen callback stops it
     * once the future finishes.
     */
    public static Future<Void> addLinkTo(final String fromId, final Class fromClazz, final Class toAccountClazz, final String targetAccountId, final String tag, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.addLinkTo toAccountClazz : " + (toAccountClazz != null ? toAccountClazz.getName() : "null") + " tag : " + tag);
        return Futures.future(new Callable<Void>() {
            public Void call() throws Exception {
                // The check is inside the future, so invalid input still returns a future,
                // completed with null, and nothing is written.
                if (fromId == null || fromId.isEmpty() || fromClazz == null || toAccountClazz == null || targetAccountId == null || targetAccountId.isEmpty() || tag == null || tag.isEmpty() || token == null) {
                    return null;
                }

                final String finalFromBucketName = Riak.getFinalBucketName(fromClazz);
                final String finalToBucketName = Riak.getFinalBucketName(toAccountClazz);

                final IRiakClient httpClient = Riak.httpClient();

                try {
                    // Fetched without lazyLoadBucketProperties, unlike the other operations, so
                    // the bucket's properties are read before the fetch.
                    final Bucket bucket = httpClient.fetchBucket(finalFromBucketName).execute();
                    final ConflictResolver conflictResolver = Riak.getConflictResolver(fromClazz);

                    IRiakObject fromObject = null;

                    final Object obj = bucket.fetch(fromId, fromClazz).withResolver(conflictResolver).execute();
                    // Store the resolved value back, then fetch it as a raw object to attach the link
                    bucket.store(fromId, obj).withResolver(conflictResolver).execute();
                    fromObject = bucket.fetch(fromId).execute();

                    // This EntityNotFoundException is thrown inside the try, so the catch below
                    // rewraps it, and callers see a ServiceException whose cause is the not-found
                    // error.
                    if (fromObject == null) {
                        throw new EntityNotFoundException("Error during make a link from : " + finalFromBucketName + " to : " + finalToBucketName, token.getAccountId());
                    }

                    // The link names the target's bucket and key under the tag, which linkWalkSync
                    // then matches when given the same tag.
                    fromObject.addLink(new RiakLink(finalToBucketName, targetAccountId, tag));

                    // Stored without a resolver and without asking for the body, so the call only
                    // confirms the write.
                    bucket.store(fromObject).returnBody(false).execute();
                    return null;
                } catch (final Throwable throwable) {
                    throw new ServiceException("Error during linking Level2FacebookAccountEntity", throwable, token.getAccountId());
                }
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Void>() {

            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                // Runs on both success and failure, since OnComplete receives either outcome.
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }
}
