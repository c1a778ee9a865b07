/*
 * Keeps a set of account ids per holder id in its own Riak bucket and reads those sets back over a
 * span of days, with the same shape as the state history holder. Adding an account fetches the
 * holder for the current holder id, adds the id (or creates a one-element holder), and stores the
 * result. Reading maps each date to a holder id, fetches it, substitutes an empty set when nothing
 * is stored, and unions every day from the beginning date through today. Each public method has a
 * blocking and a Future-based form and is timed by a JMonitor.
 */
package dna.data.entities.util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.play.util.Constants;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

import scala.concurrent.Future;

/**
 * With siblings allowed, concurrent stores to one holder id can leave Riak with several versions
 * of that key.
 */
@RiakEntity(bucketName = FacebookViewHistoryEntity.BUCKET_NAME, allowSiblings = true)
public class FacebookViewHistoryEntity {

	/**
	 * Read by the annotation above; a different value points every fetch and store at another
	 * bucket.
	 */
	public static final String BUCKET_NAME = "ids.holder.facebook.view.history";

	// ------------ fields --------------
	@JsonProperty
	@RiakKey
	private final String holderId;

	/**
	 * Null until an id is added, if the holder was built or deserialized without ids; getAllIds
	 * passes that null through.
	 */
	@JsonProperty
	private Set<String> allIds;
	// ------------ /fields -------------

	// ----------- constructor ----------
	@JsonCreator
	public FacebookViewHistoryEntity(@JsonProperty("holderId") String holderId, @JsonProperty("allIds") Set<String> allIds) {
		this.holderId = holderId;
		this.allIds = allIds;
	}
	// ---------- /constructor ----------

	// ---------- utils -----------------

	public Set<String> getAllIds() {
		return allIds;
	}

	/**
	 * Creates the set on first use, so a holder loaded with no ids can still take one; a repeated
	 * id is absorbed by the set.
	 */
	public void addId(String id) {
		if (allIds == null) {
			allIds = new HashSet<String>();
		}
		allIds.add(id);
	}

	public String getHolderId() {
		return holderId;
	}

	// ---------- /utils ----------------

	// ---------- basic riak stuff --------
	private static Future<FacebookViewHistoryEntity> fetchById(String holderId, Token token) {
		return RiakCommon.fetchEntityById(holderId, FacebookViewHistoryEntity.class, token);
	}

	private static FacebookViewHistoryEntity fetchByIdSync(String holderId, Token token) {
		return RiakCommon.fetchEntityByIdSync(holderId, FacebookViewHistoryEntity.class, token);
	}

	private static Future<Void> store(FacebookViewHistoryEntity holderEntity, Token token) {
		return RiakCommon.storeEntity(holderEntity, token);
	}

	private static void storeSync(FacebookViewHistoryEntity holderEntity, Token token) {
		RiakCommon.storeEntitySync(holderEntity, token);
	}

	// --------- /basic riak stuff --------


	public static Future<Void> informAboutNewAccount(final String accountId, final Token token) {

		// No date is passed, so the target holder is whatever AccountIdMapper returns when this
		// runs.
		final String currentId = AccountIdMapper.createHolderId();

		final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.informAboutNewAccount");

		// The store is chained after the fetch; if the fetch fails, nothing is stored and the
		// returned future carries that failure.
		Future<FacebookViewHistoryEntity> currentHolderFuture = fetchById(currentId, token);

		Future<Void> informFuture = currentHolderFuture.flatMap(new Mapper<FacebookViewHistoryEntity, Future<Void>>() {
			@Override
			public Future<Void> apply(FacebookViewHistoryEntity fetchedHolder) {
				// A null holder means nothing is stored under this id yet, so a new holder
				// containing just this account id is written.
				if (fetchedHolder != null) {
					fetchedHolder.addId(accountId);
					return store(fetchedHolder, token);
				} else {
					Set<String> newSet = new HashSet<>();
					newSet.add(accountId);
					FacebookViewHistoryEntity newOneHolder = new FacebookViewHistoryEntity(currentId, newSet);
					return store(newOneHolder, token);
				}
			}
		}, Riak.getExecutionContext());

		// The returned future has informFuture's result; the monitor is stopped whether it
		// succeeded or failed.
		return informFuture.andThen(new OnComplete<Void>() {
			@Override
			public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
				idHolderMonitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	public static void informAboutNewAccountSync(final String accountId, final Token token) {
		final String currentId = AccountIdMapper.createHolderId();
		final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.informAboutNewAccountSync");

		try {

			FacebookViewHistoryEntity currentHolder = fetchByIdSync(currentId, token);
			if (currentHolder != null) {
				currentHolder.addId(accountId);
			} else {
				Set<String> newSet = new HashSet<>();
				newSet.add(accountId);
				currentHolder = new FacebookViewHistoryEntity(currentId, newSet);
			}
			storeSync(currentHolder, token);
		} finally {
			// Runs even if the fetch or store throws, so the timer stops and the exception still
			// propagates.
			idHolderMonitor.stop();
		}
	}

	public Set<String> grabAllAccountIdsFromTheBeginningSync(Token token) {
		JMonitor idHolderFromTheBeginningMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.grabAllAccountIdsFromTheBeginningSync");

		try {
			LocalDate today = LocalDate.now();
			LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());

			Set<String> finalResultSet = new HashSet<>();
			// Steps one day at a time while strictly before today, then reads today after the
			// loop. Example: starting two days back reads those two days, then today, three
			// fetches in all; starting today or later reads today only.
			while (tmpStartDate.toDate().before(today.toDate())) {
				finalResultSet.addAll(grabAccountIdsForDateSync(tmpStartDate, token));
				tmpStartDate = tmpStartDate.plusDays(1);
			}
			finalResultSet.addAll(grabAccountIdsForDateSync(today, token));

			return finalResultSet;

		} finally {
			idHolderFromTheBeginningMonitor.stop();
		}
	}

	/**
	 * Starts one fetch per day before waiting on any, so the reads may overlap.
	 */
	public Future<Set<String>> grabAllAccountIdsFromTheBeginning(Token token) {

		final JMonitor idHolderFromTheBeginningMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.grabAllAccountIdsFromTheBeginning");

		LocalDate today = LocalDate.now();
		LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
		List<Future<Set<String>>> listOfFutures = new ArrayList<>();
		while (tmpStartDate.toDate().before(today.toDate())) {
			listOfFutures.add(grabAccountIdsForDate(tmpStartDate, token));
			tmpStartDate = tmpStartDate.plusDays(1);
		}
		listOfFutures.add(grabAccountIdsForDate(today, token));

		// Results arrive in list order; one failed day fails the combined future.
		Future<Iterable<Set<String>>> resultFuture = Futures.sequence(listOfFutures, Riak.getExecutionContext());
		return resultFuture.flatMap(new Mapper<Iterable<Set<String>>, Future<Set<String>>>() {
			@Override
			public Future<Set<String>> apply(final Iterable<Set<String>> idSets) {
				// The union is computed in a separate future on the Riak execution context.
				return Futures.future(new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						Set<String> resultSet = new HashSet<>();
						for (Set<String> eachSet : idSets) {
							resultSet.addAll(eachSet);
						}
						return resultSet;
					}
				}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
			@Override
			public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
				idHolderFromTheBeginningMonitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	public Set<String> grabAccountIdsForDateSync(LocalDate localDate, Token token) {
		JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.grabAccountIdsForDateSync");
		final String holderId = AccountIdMapper.createHolderIdFromDate(localDate);
		try {
			FacebookViewHistoryEntity entity = fetchByIdSync(holderId, token);
			// A missing holder for the date returns a new empty set, so the union loops see a set
			// for every day.
			if (entity == null) {
				return new HashSet<>();
			}

			return entity.getAllIds();
		} finally {
			idHolderMonitor.stop();
		}
	}

	/**
	 * Future-based per-date read; the empty-set fallback happens inside the chained future before
	 * the monitor stops.
	 */
	public Future<Set<String>> grabAccountIdsForDate(LocalDate localDate, Token token) {
		JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.grabAccountIdsForDate");
		final String holderId = AccountIdMapper.createHolderIdFromDate(localDate);
		Future<FacebookViewHistoryEntity> currentHolderFuture = fetchById(holderId, token);
		return currentHolderFuture.flatMap(new Mapper<FacebookViewHistoryEntity, Future<Set<String>>>() {
			@Override
			public Future<Set<String>> apply(final FacebookViewHistoryEntity entity) {
				return Futures.future(new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						if (entity == null) {
							return new HashSet<>();
						}

						return entity.getAllIds();
					}
				}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
			@Override
			public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
				idHolderMonitor.stop();
			}
		}, Riak.getExecutionContext());
	}

}
