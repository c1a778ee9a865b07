/*
 * Runs RiakCommon and the entity helpers against a Riak script started once for this class. It
 * covers store and fetch in their sync and future forms, what null arguments give, link walking
 * filtered by class or tag, merging of conflicting level3 writes, and last-write-wins on the
 * level1 bucket.
 */
package dna.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.bucket.Bucket;

import dna.StandIns;
import dna.data.entities.Level1AccountEntity;
import dna.data.entities.Level3DNAMergerTest;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.dna.SocialNetworkHistoryEvent;
import dna.play.util.Constants;
import dna.play.util.identity.Token;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class RiakCommonTest
{
	/**
	 * Every call runs for account BA1.
	 */
	private static final Token TOKEN = new Token("BA1");

	@BeforeClass
	public static void startRiak() throws Exception
	{
		StandIns.startRiak();
	}

	/**
	 * Blocks up to 20 s on a Scala future; Await.result rethrows the future's failure and throws a
	 * timeout if none arrives. IdsHolderTest reuses it.
	 */
	public static <T> T await(Future<T> future) throws Exception
	{
		return Await.result(future, Duration.create(20, "s"));
	}

	/**
	 * Goes straight to the protocol-buffers client, bypassing RiakCommon, so a test can write
	 * conflicting values without them being resolved first.
	 */
	private static Bucket rawBucket(String name) throws Exception
	{
		return Riak.pbcClient().fetchBucket(name).execute();
	}

	@Test
	public void level1AccountsAreStoredAndFetchedSyncAndAsync() throws Exception
	{
		Level1AccountEntity.storeSync(new Level1AccountEntity("BA-sync", "DNA1"), TOKEN);
		assertEquals("DNA1", Level1AccountEntity.fetchByIdSync("BA-sync", TOKEN).getLevel3SocialDNAAccountId());
		await(Level1AccountEntity.store(new Level1AccountEntity("BA-async", "DNA2"), TOKEN));
		assertEquals("DNA2", await(Level1AccountEntity.fetchById("BA-async", TOKEN)).getLevel3SocialDNAAccountId());
		// A key that was never stored gives null, not an exception.
		assertNull(Level1AccountEntity.fetchByIdSync("BA-missing", TOKEN));
	}

	@Test
	public void missingArgumentsGiveNullNothingOrAnEmptyMap() throws Exception
	{
		// Each null argument is tolerated: a null class gives null, a null entity stores nothing,
		// a walk with no class gives an empty map, and a link with no target class completes with
		// null.
		assertNull(RiakCommon.fetchEntityByIdSync("BA-sync", null, TOKEN));
		RiakCommon.storeEntitySync(null, TOKEN);
		assertTrue(RiakCommon.linkWalkSync("DNA1", null, null, null, TOKEN).isEmpty());
		assertNull(await(RiakCommon.addLinkTo("DNA1", Level3SocialDNAAccountEntity.class, null, "FB1", "tag", TOKEN)));
	}

	@Test
	public void linksFromALevel3AccountAreWalkedBack() throws Exception
	{
		// The sibling helper adds two links, so they are replaced with an empty set; only the
		// three links added below remain to be walked.
		Level3SocialDNAAccountEntity account = Level3DNAMergerTest.sibling("DNA-links", "FBL", 1000, new HashMap<String, AchievementsVO>(), "FBx");
		account.setRiakLinks(new HashSet<RiakLink>());
		RiakCommon.storeEntitySync(account, TOKEN);
		// The link targets are stored first so the walk can fetch them as entities.
		RiakCommon.storeEntitySync(new Level2FacebookAccountEntity("FBL", "DNA1"), TOKEN);
		RiakCommon.storeEntitySync(new Level2VkontakteAccountEntity("VKL", "DNA1"), TOKEN);
		RiakCommon.storeEntitySync(new Level1AccountEntity("BAFBL", "DNA1"), TOKEN);
		String social = Constants.TAG_LINK_SOCIAL_ACCOUNT.asString();
		// Each addLinkTo adds a tagged link from DNA-links to one target.
		await(RiakCommon.addLinkTo("DNA-links", Level3SocialDNAAccountEntity.class, Level2FacebookAccountEntity.class, "FBL", social, TOKEN));
		await(RiakCommon.addLinkTo("DNA-links", Level3SocialDNAAccountEntity.class, Level2VkontakteAccountEntity.class, "VKL", social, TOKEN));
		await(RiakCommon.addLinkTo("DNA-links", Level3SocialDNAAccountEntity.class, Level1AccountEntity.class, "BAFBL",
				Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), TOKEN));

		// No class and no tag walks every link; the result groups target entities in lists under
		// FB, VK and BA.
		Map<String, Object> all = RiakCommon.linkWalkSync("DNA-links", Level3SocialDNAAccountEntity.class, null, null, TOKEN);
		assertEquals("FBL", ((List<Level2FacebookAccountEntity>) all.get("FB")).get(0).getAccountId());
		assertEquals("VKL", ((List<Level2VkontakteAccountEntity>) all.get("VK")).get(0).getAccountId());
		assertEquals("BAFBL", ((List<Level1AccountEntity>) all.get("BA")).get(0).getAccountId());

		// A target class keeps only that group.
		Map<String, Object> facebookOnly = await(RiakCommon.linkWalk("DNA-links", Level3SocialDNAAccountEntity.class, Level2FacebookAccountEntity.class, null, TOKEN));
		assertEquals(Arrays.asList("FB"), Arrays.asList(facebookOnly.keySet().toArray()));
		// A tag alone filters the same way: the level1 tag leaves only BA.
		Map<String, Object> level1Only = RiakCommon.linkWalkSync("DNA-links", Level3SocialDNAAccountEntity.class, null, Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), TOKEN);
		assertEquals(Arrays.asList("BA"), Arrays.asList(level1Only.keySet().toArray()));
	}

	@Test
	public void racingLevel3WritesAreMergedOnFetchAndStore() throws Exception
	{
		// Two stores to DNA1 without a fetch carry no prior version, so the next fetch sees two
		// conflicting values.
		Bucket level3 = rawBucket(Level3SocialDNAAccountEntity.BUCKET_NAME);
		level3.store(Level3DNAMergerTest.sibling("DNA1", "FB1", 1000, new HashMap<String, AchievementsVO>(), "FBx")).withoutFetch().execute();
		level3.store(Level3DNAMergerTest.sibling("DNA1", "FB2", 2000, new HashMap<String, AchievementsVO>(), "FBy")).withoutFetch().execute();

		// The fetch merges them: FB2, added at 2000, is later than FB1 at 1000, so FB1's history
		// ends DELETED. Three links remain: FB2's social link and both level1 links.
		Level3SocialDNAAccountEntity merged = RiakCommon.fetchEntityByIdSync("DNA1", Level3SocialDNAAccountEntity.class, TOKEN);
		assertEquals(SocialNetworkHistoryEvent.DELETED.name(), merged.getFacebookNetwokHistory().get("FB1").last().getEvent());
		assertEquals(3, merged.getRiakLinks().size());

		// Storing the merged entity writes back one value holding FB2 together with all three
		// links.
		RiakCommon.storeEntitySync(merged, TOKEN);
		IRiakObject stored = level3.fetch("DNA1").execute();
		assertTrue(stored.getValueAsString().contains("\"FB2\""));
		assertEquals(3, stored.getLinks().size());
	}

	@Test
	public void lastWriteWinsBucketsKeepNoSiblings() throws Exception
	{
		// Two blind writes to the same level1 key; the fetch returns the later one, DNA2, with no
		// merge.
		Bucket level1 = rawBucket(Level1AccountEntity.BUCKET_NAME);
		level1.store(new Level1AccountEntity("BA-race", "DNA1")).withoutFetch().execute();
		level1.store(new Level1AccountEntity("BA-race", "DNA2")).withoutFetch().execute();
		assertEquals("DNA2", Level1AccountEntity.fetchByIdSync("BA-race", TOKEN).getLevel3SocialDNAAccountId());
	}
}
