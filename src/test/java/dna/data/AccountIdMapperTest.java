/*
 * Checks the shapes of the ids that AccountIdMapper builds: a two- or three-letter prefix plus 64
 * lower-case hex digits, the same for equal input and different for different input.
 */
package dna.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDate;
import org.junit.Test;

public class AccountIdMapperTest
{
	@Test
	public void accountIdsArePrefixedHashesThatRepeatForTheSameInput()
	{
		String level1 = AccountIdMapper.createLevel1AccountId("device-1");
		assertTrue(level1.matches("BA[0-9a-f]{64}"));
		assertEquals(level1, AccountIdMapper.createLevel1AccountId("device-1"));
		assertNotEquals(level1, AccountIdMapper.createLevel1AccountId("device-2"));

		String facebook = AccountIdMapper.createLevel2FacebookAccountId("100001");
		String vkontakte = AccountIdMapper.createLevel2VkontakteAccountId("100001");
		assertTrue(facebook.matches("FB[0-9a-f]{64}"));
		// The same network user id gives the same hex part for Facebook and VKontakte; only the
		// prefix differs.
		assertEquals(facebook.substring(2), vkontakte.substring(2));
		assertTrue(vkontakte.startsWith("VK"));
		assertTrue(AccountIdMapper.createLevel3SocialDNAAccountId(facebook).matches("DNA[0-9a-f]{64}"));
	}

	@Test
	public void stateAndViewIdsExtendTheLevel2IdAndHolderIdsAreDates()
	{
		// State and view ids start with the level2 id of the same user.
		assertTrue(AccountIdMapper.createFacebookUserProfileStateId("7").startsWith(AccountIdMapper.createLevel2FacebookAccountId("7")));
		assertTrue(AccountIdMapper.createVkontakteUserProfileViewId("7").startsWith(AccountIdMapper.createLevel2VkontakteAccountId("7")));
		// A holder id is the ISO date, so today gives today's yyyy-MM-dd.
		assertEquals(LocalDate.now().toString(), AccountIdMapper.createHolderId());
		assertEquals("2014-03-09", AccountIdMapper.createHolderIdFromDate(new LocalDate(2014, 3, 9)));
	}
}
