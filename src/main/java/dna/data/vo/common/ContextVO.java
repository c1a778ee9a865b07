/*
 * One context's name, rank string and integer score, as held in an AchievementsVO and serialized
 * by Jackson.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One scored context of an achievements set.
 */
public class ContextVO
{
	@JsonProperty
	private final String contextName;

	@JsonProperty
	private final String rank;

	@JsonProperty
	private final int score;

	@JsonCreator
	public ContextVO(
			@JsonProperty("contextName") String contextName,
			@JsonProperty("rank") String rank,
			@JsonProperty("score") int score
		)
	{
		this.contextName = contextName;
		this.rank = rank;
		this.score = score;
	}

	public String getContextName() { return contextName; }
	public int getScore() { return score; }
}
