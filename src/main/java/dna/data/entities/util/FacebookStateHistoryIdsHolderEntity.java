/*
 * Stores, per holder id, a set of account ids in a Riak bucket and reads those sets back across a
 * range of days. The two informAboutNewAccount methods fetch the holder for the current holder id,
 * add the account id (or build a one-element holder when none exists), and store it again. The
 * grab methods turn each date into a holder id, fetch it, treat a missing holder as an empty set,
 * and union the sets from the beginning date through today. Each public operation times its work
 * with a JMonitor and comes in a blocking and a Future-based form.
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
 * Siblings are allowed, so concurrent stores to one holder id can leave Riak holding more than one
 * version of that key.
 */
@RiakEntity(bucketName = FacebookStateHistoryIdsHolderEntity.BUCKET_NAME, allowSiblings = true)
public class FacebookStateHistoryIdsHolderEntity {

	/**
	 * The annotation above reads this constant, so changing it sends all reads and writes to a
	 * different bucket.
	 */
	public static final String BUCKET_NAME = "ids.holder.facebook.state.history";

	// ------------ fields --------------
	@JsonProperty
	@RiakKey
	private final String holderId;

	/**
	 * May be null when built or deserialized without ids; addId creates it lazily, but getAllIds
	 * returns whatever is held, null included.
	 */
	@JsonProperty
	private Set<String> allIds;
	// ------------ /fields -------------

	// ----------- constructor ----------
	@JsonCreator
	public FacebookStateHistoryIdsHolderEntity(@JsonProperty("holderId") String holderId, @JsonProperty("allIds") Set<String> allIds) {
		this.holderId = holderId;
		this.allIds = allIds;
	}
	// ---------- /constructor ----------

	// ---------- utils -----------------

	public Set<String> getAllIds() {
		return allIds;
	}

	/**
	 * Lazy creation lets a holder that arrived with a null set still take ids; adding an id
	 * already present changes nothing.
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
	private static Future<FacebookStateHistoryIdsHolderEntity> fetchById(String holderId, Token token) {
		return RiakCommon.fetchEntityById(holderId, FacebookStateHistoryIdsHolderEntity.class, token);
	}

	private static FacebookStateHistoryIdsHolderEntity fetchByIdSync(String holderId, Token token) {
		return RiakCommon.fetchEntityByIdSync(holderId, FacebookStateHistoryIdsHolderEntity.class, token);
	}

	private static Future<Void> store(FacebookStateHistoryIdsHolderEntity holderEntity, Token token) {
		return RiakCommon.storeEntity(holderEntity, token);
	}

	private static void storeSync(FacebookStateHistoryIdsHolderEntity holderEntity, Token token) {
		RiakCommon.storeEntitySync(holderEntity, token);
	}

	// --------- /basic riak stuff --------


	public static Future<Void> informAboutNewAccount(final String accountId, final Token token) {

		// Takes no date, so which holder gets updated is decided by AccountIdMapper at call time,
		// not by the caller.
		final String currentId = AccountIdMapper.createHolderId();

		final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.informAboutNewAccount");

		// Read-modify-write: the store inside flatMap runs only after the fetch completes, and a
		// failed fetch skips the store and fails the returned future.
		Future<FacebookStateHistoryIdsHolderEntity> currentHolderFuture = fetchById(currentId, token);

		Future<Void> informFuture = currentHolderFuture.flatMap(new Mapper<FacebookStateHistoryIdsHolderEntity, Future<Void>>() {
			@Override
			public Future<Void> apply(FacebookStateHistoryIdsHolderEntity fetchedHolder) {
				// A null fetch result means nothing is stored under this id yet, so a fresh holder
				// with only this account id is written.
				if (fetchedHolder != null) {
					fetchedHolder.addId(accountId);
					return store(fetchedHolder, token);
				} else {
					Set<String> newSet = new HashSet<>();
					newSet.add(accountId);
					FacebookStateHistoryIdsHolderEntity newOneHolder = new FacebookStateHistoryIdsHolderEntity(currentId, newSet);
					return store(newOneHolder, token);
				}
			}
		}, Riak.getExecutionContext());

		// andThen keeps informFuture's outcome and stops the monitor on success and failure alike.
		return informFuture.andThen(new OnComplete<Void>() {
			@Override
			public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
				idHolderMonitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	public static void informAboutNewAccountSync(final String accountId, final Token token) {
		final String currentId = AccountIdMapper.createHolderId();
		final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.informAboutNewAccountSync");

		try {

			FacebookStateHistoryIdsHolderEntity currentHolder = fetchByIdSync(currentId, token);
			if (currentHolder != null) {
				currentHolder.addId(accountId);
			} else {
				Set<String> newSet = new HashSet<>();
				newSet.add(accountId);
				currentHolder = new FacebookStateHistoryIdsHolderEntity(currentId, newSet);
			}
			storeSync(currentHolder, token);
		} finally {
			// Stops the monitor even when the fetch or store throws; the exception still reaches
			// the caller.
			idHolderMonitor.stop();
		}
	}

	public Set<String> grabAllAccountIdsFromTheBeginningSync(Token token) {
		JMonitor idHolderFromTheBeginningMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.grabAllAccountIdsFromTheBeginningSync");

		try {
			LocalDate today = LocalDate.now();
			LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());

			Set<String> finalResultSet = new HashSet<>();
			// Covers each day strictly before today, with today read separately below. Example: a
			// beginning date three days back fetches those three days here, then today, for four
			// fetches. A beginning date of today or later skips the loop and reads only today.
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
	 * All per-day fetches are started up front, so they may run concurrently rather than one after
	 * another.
	 */
	public Future<Set<String>> grabAllAccountIdsFromTheBeginning(Token token) {

		final JMonitor idHolderFromTheBeginningMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.grabAllAccountIdsFromTheBeginning");

		LocalDate today = LocalDate.now();
		LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
		List<Future<Set<String>>> listOfFutures = new ArrayList<>();
		while (tmpStartDate.toDate().before(today.toDate())) {
			listOfFutures.add(grabAccountIdsForDate(tmpStartDate, token));
			tmpStartDate = tmpStartDate.plusDays(1);
		}
		listOfFutures.add(grabAccountIdsForDate(today, token));

		// Keeps list order and fails as a whole if any single day's fetch fails.
		Future<Iterable<Set<String>>> resultFuture = Futures.sequence(listOfFutures, Riak.getExecutionContext());
		return resultFuture.flatMap(new Mapper<Iterable<Set<String>>, Future<Set<String>>>() {
			@Override
			public Future<Set<String>> apply(final Iterable<Set<String>> idSets) {
				// The union runs as its own future on the Riak execution context instead of inside
				// the mapper.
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
		JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.grabAccountIdsForDateSync");
		final String holderId = AccountIdMapper.createHolderIdFromDate(localDate);
		try {
			FacebookStateHistoryIdsHolderEntity entity = fetchByIdSync(holderId, token);
			// No holder stored for this date yields a new empty set, so callers can union results
			// without a null check for missing days.
			if (entity == null) {
				return new HashSet<>();
			}

			return entity.getAllIds();
		} finally {
			idHolderMonitor.stop();
		}
	}

	/**
	 * Future-based form of the per-date read; the monitor stops only after the empty-set fallback
	 * has been resolved.
	 */
	public Future<Set<String>> grabAccountIdsForDate(LocalDate localDate, Token token) {
		JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.grabAccountIdsForDate");
		final String holderId = AccountIdMapper.createHolderIdFromDate(localDate);
		Future<FacebookStateHistoryIdsHolderEntity> currentHolderFuture = fetchById(holderId, token);
		return currentHolderFuture.flatMap(new Mapper<FacebookStateHistoryIdsHolderEntity, Future<Set<String>>>() {
			@Override
			public Future<Set<String>> apply(final FacebookStateHistoryIdsHolderEntity entity) {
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
