package dna.data.vo.fb;

/**
 * A comment on a post: who wrote it and how many likes it has.
 */
public class FacebookPostCommentVO
{
	private final String fromid;
	private final int likes;

	public FacebookPostCommentVO(String fromid, int likes)
	{
		this.fromid = fromid;
		this.likes = likes;
	}

	public String getFromid() { return fromid; }
	public int getLikes() { return likes; }
}
