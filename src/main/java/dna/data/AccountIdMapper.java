/*
 * Derives account and record ids by salting an input between two fixed strings, hashing with
 * SHA-256 and prefixing a source tag. Level 1 (BA), Facebook (FB) and Vkontakte (VK) ids depend
 * only on their input, so they can be recomputed at any time. The level 3 (DNA) id and the profile
 * state and view ids fold in the current time, so repeated calls give different ids.
 */
package dna.data;

import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.codec.Base16Coder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AccountIdMapper {

	/**
	 * The same device id always yields the same id, because both salts are constants.
	 */
	public static String createLevel1AccountId(String deviceId) {
		String unique1 = "LEVEL1_FIRST_SALT_PLACEHOLDER";
		String unique2 = "LEVEL1_SECOND_SALT_PLACEHOLDER";
		return "BA".concat(createId(deviceId, unique1, unique2));
	}

	/**
	 * Hashes unique1 + value + unique2 as UTF-8 text, so reordering the parts would stop matching
	 * ids already produced. A null value is appended by StringBuilder as the text "null".
	 */
	private static String createId(String value, String unique1, String unique2) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(unique1);
		buffer.append(value);
		buffer.append(unique2);
		try {
			byte[] guid = buffer.toString().getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The 32-byte SHA-256 digest is turned into text by Base16Coder.encodeBytes.
			byte[] digest = md.digest(guid);
			return Base16Coder.encodeBytes(digest);
		} catch (NoSuchAlgorithmException e) {
			// Both failures are wrapped the same way with a null account id, since no token is
			// available here.
			throw new ServiceException("Generating account id failed.", e, null);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException("Generating account id failed.", e, null);
		}
	}

	public static String createFacebookUserProfileStateId(String facebookId) {
		// Appends the current DateTime text to the deterministic FB id, so the result differs per
		// call; the view id below is built the same way.
		return createLevel2FacebookAccountId(facebookId).concat(DateTime.now().toString());
	}

	public static String createFacebookUserProfileViewId(String facebookId) {
		return createLevel2FacebookAccountId(facebookId).concat(DateTime.now().toString());
	}

	public static String createLevel2FacebookAccountId(String facebookId) {
		String unique1 = "LEVEL2_FIRST_SALT_PLACEHOLDER";
		String unique2 = "LEVEL2_SECOND_SALT_PLACEHOLDER";
		return "FB".concat(createId(facebookId, unique1, unique2));
	}

	/**
	 * Joda's LocalDate.toString gives ISO yyyy-MM-dd, so every call on the same day returns the
	 * same holder id.
	 */
	public static String createHolderId() {
		return LocalDate.now().toString();
	}

	public static String createHolderIdFromDate(LocalDate localDate) {
		return localDate.toString();
	}

	public static String createVkontakteUserProfileStateId(String vkontakteId) {
		return createLevel2VkontakteAccountId(vkontakteId).concat(DateTime.now().toString());
	}

	public static String createVkontakteUserProfileViewId(String vkontakteId) {
		return createLevel2VkontakteAccountId(vkontakteId).concat(DateTime.now().toString());
	}

	public static String createLevel2VkontakteAccountId(String vkontakteId) {
		String unique1 = "LEVEL2_FIRST_SALT_PLACEHOLDER";
		String unique2 = "LEVEL2_SECOND_SALT_PLACEHOLDER";
		return "VK".concat(createId(vkontakteId, unique1, unique2));
	}

	/**
	 * The second salt is the current time, so this id cannot be recomputed from its input later
	 * and must be stored once created.
	 */
	public static String createLevel3SocialDNAAccountId(String firstLevel2accountId) {
		String unique1 = "LEVEL3_FIRST_SALT_PLACEHOLDER";
		String unique2 = DateTime.now().toString();
		return "DNA".concat(createId(firstLevel2accountId, unique1, unique2));
	}

}
