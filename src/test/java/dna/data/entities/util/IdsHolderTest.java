/*
 * Checks the date-keyed holders that collect Facebook account ids, for both the state and view
 * kinds. informAboutNewAccount adds an id to today's holder, and a holder stored directly under an
 * older date stands for an earlier day. The reads return one day's ids, or the union from the
 * configured beginning date through today. Each class starts its own Riak process, and the two
 * tests use different ids.
 */
package dna.data.entities.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dna.data.dao.RiakCommonTest.await;

import dna.StandIns;
import dna.data.dao.RiakCommon;
import dna.play.util.identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdsHolderTest
{
	private static final Token TOKEN = new Token("BA1");
	/**
	 * Equal to the beginning date that StandIns sets, so this day is the first one the reads from
	 * the beginning cover.
	 */
	private static final LocalDate THREE_DAYS_AGO = LocalDate.now().minusDays(3);

	@BeforeClass
	public static void startRiak() throws Exception
	{
		StandIns.startRiak();
	}

	@Test
	public void stateHolderCollectsTodaysAndEarlierAccounts() throws Exception
	{
		// The sync and future forms both add to today's holder.
		FacebookStateHistoryIdsHolderEntity.informAboutNewAccountSync("FB-a", TOKEN);
		await(FacebookStateHistoryIdsHolderEntity.informAboutNewAccount("FB-b", TOKEN));
		// Written under an explicit date id to stand for an earlier day.
		RiakCommon.storeEntitySync(new FacebookStateHistoryIdsHolderEntity(THREE_DAYS_AGO.toString(), Collections.singleton("FB-old")), TOKEN);

		// Built only to call the instance reads; its null id and set play no part.
		FacebookStateHistoryIdsHolderEntity holders = new FacebookStateHistoryIdsHolderEntity(null, null);
		assertEquals(new HashSet<>(Arrays.asList("FB-a", "FB-b")), holders.grabAccountIdsForDateSync(LocalDate.now(), TOKEN));
		assertEquals(Collections.singleton("FB-old"), await(holders.grabAccountIdsForDate(THREE_DAYS_AGO, TOKEN)));
		// A day with no holder gives an empty set, not null.
		assertTrue(holders.grabAccountIdsForDateSync(THREE_DAYS_AGO.plusDays(1), TOKEN).isEmpty());
		// The union covers today's two ids and the one from three days ago.
		assertEquals(new HashSet<>(Arrays.asList("FB-a", "FB-b", "FB-old")), holders.grabAllAccountIdsFromTheBeginningSync(TOKEN));
		assertEquals(new HashSet<>(Arrays.asList("FB-a", "FB-b", "FB-old")), await(holders.grabAllAccountIdsFromTheBeginning(TOKEN)));
	}

	@Test
	public void viewHolderCollectsTodaysAndEarlierAccounts() throws Exception
	{
		FacebookViewHistoryEntity.informAboutNewAccountSync("FB-c", TOKEN);
		await(FacebookViewHistoryEntity.informAboutNewAccount("FB-d", TOKEN));
		RiakCommon.storeEntitySync(new FacebookViewHistoryEntity(THREE_DAYS_AGO.toString(), Collections.singleton("FB-old")), TOKEN);

		// The view holder is checked the same way as the state holder, with its own ids.
		FacebookViewHistoryEntity holders = new FacebookViewHistoryEntity(null, null);
		assertEquals(new HashSet<>(Arrays.asList("FB-c", "FB-d")), await(holders.grabAccountIdsForDate(LocalDate.now(), TOKEN)));
		assertEquals(new HashSet<>(Arrays.asList("FB-c", "FB-d", "FB-old")), holders.grabAllAccountIdsFromTheBeginningSync(TOKEN));
		assertEquals(new HashSet<>(Arrays.asList("FB-c", "FB-d", "FB-old")), await(holders.grabAllAccountIdsFromTheBeginning(TOKEN)));
	}
}
