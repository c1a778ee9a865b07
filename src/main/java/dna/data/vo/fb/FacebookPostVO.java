/*
 * Parses one FQL stream row from a JSON string into a post with its id, message, like count and
 * comments. The constructor is private, so createFromJSON is the only way to build one. It reads
 * the post's likes and each comment's author and likes for later use.
 */
package dna.data.vo.fb;

import dna.play.util.identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post from FQL's stream table, with its likes and comments.
 */
public class FacebookPostVO
{
	private final String postId;
	private final String message;
	private final int likes;
	private final List<FacebookPostCommentVO> comments;

	private FacebookPostVO(String postId, String message, int likes, List<FacebookPostCommentVO> comments)
	{
		this.postId = postId;
		this.message = message;
		this.likes = likes;
		this.comments = comments;
	}

	/**
	 * From a stream row: post_id, message, likes.count and comments.comment_list, each comment with
	 * its fromid and likes.
	 */
	public static FacebookPostVO createFromJSON(String json, Token at) throws JSONException
	{
		JSONObject row = new JSONObject(json);
		// optJSONObject gives null when a key is missing, so absent likes or comments objects lead
		// to 0 likes and an empty comment list.
		JSONObject likes = row.optJSONObject("likes");
		JSONObject comments = row.optJSONObject("comments");
		JSONArray commentList = comments != null ? comments.optJSONArray("comment_list") : null;
		List<FacebookPostCommentVO> commentVOs = new ArrayList<FacebookPostCommentVO>();
		// A null comment list ends the loop at once, without a separate check.
		for (int i = 0; commentList != null && i < commentList.length(); i++)
		{
			JSONObject comment = commentList.getJSONObject(i);
			// A comment without fromid throws JSONException from getString; missing comment likes
			// become 0 through optInt.
			commentVOs.add(new FacebookPostCommentVO(comment.getString("fromid"), comment.optInt("likes")));
		}
		// post_id is required; message is null when absent. For example,
		// {"post_id":"1_2","likes":{"count":3}} gives 3 likes, a null message and no comments.
		return new FacebookPostVO(row.getString("post_id"), row.optString("message", null),
				likes != null ? likes.optInt("count") : 0, commentVOs);
	}

	public String getPostId() { return postId; }
	public int getLikes() { return likes; }
	public List<FacebookPostCommentVO> getComments() { return comments; }
}
