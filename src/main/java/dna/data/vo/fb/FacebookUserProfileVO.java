package dna.data.vo.fb;

import dna.play.util.identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook user's profile, read from an FQL user row or a Graph user object.
 */
public class FacebookUserProfileVO
{
	private final String facebookId;
	private final String name;
	private final String locale;
	private final String email;
	private final String pictureUrl;
	private final String gender;
	private final int friendCount;

	private FacebookUserProfileVO(String facebookId, String name, String locale, String email, String pictureUrl, String gender, int friendCount)
	{
		this.facebookId = facebookId;
		this.name = name;
		this.locale = locale;
		this.email = email;
		this.pictureUrl = pictureUrl;
		this.gender = gender;
		this.friendCount = friendCount;
	}

	/**
	 * From a row of FQL's user table: uid, name, locale, email, pic, sex, friend_count.
	 */
	public static FacebookUserProfileVO createFromFqlJSON(String json, Token at) throws JSONException
	{
		JSONObject row = new JSONObject(json);
		return new FacebookUserProfileVO(row.getString("uid"), row.optString("name", null), row.optString("locale", null),
				row.optString("email", null), row.optString("pic", null), row.optString("sex", null), row.optInt("friend_count"));
	}

	/**
	 * From a Graph user object: id, name, locale, gender, email, and picture.data.url. Graph gives
	 * no friend count, so it is 0.
	 */
	public static FacebookUserProfileVO createFromGraphJSON(String json, Token at) throws JSONException
	{
		JSONObject user = new JSONObject(json);
		JSONObject picture = user.optJSONObject("picture");
		JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
		return new FacebookUserProfileVO(user.getString("id"), user.optString("name", null), user.optString("locale", null),
				user.optString("email", null), pictureData != null ? pictureData.optString("url", null) : null,
				user.optString("gender", null), 0);
	}

	public String getFacebookId() { return facebookId; }
	public String getName() { return name; }
	public String getPictureUrl() { return pictureUrl; }
	public String getGender() { return gender; }
	public int getFriendCount() { return friendCount; }
}
