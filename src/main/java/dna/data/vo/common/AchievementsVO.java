/*
 * Groups scored ContextVOs under a name, in a map keyed by context name, with the time in
 * milliseconds when the group was made. Contexts are added and read by name.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * A named set of scored contexts, keyed by context name, and when it was calculated.
 */
public class AchievementsVO
{
	@JsonProperty
	private final String name;

	@JsonProperty
	private final Map<String, ContextVO> contexts;

	@JsonProperty
	private final long lastUpdateTimeMillis;

	/**
	 * Calculated now.
	 */
	public AchievementsVO(String name, Map<String, ContextVO> contexts)
	{
		// Stamps the current time from Joda's DateTime.now() in epoch milliseconds.
		this(name, contexts, DateTime.now().getMillis());
	}

	@JsonCreator
	public AchievementsVO(
			@JsonProperty("name") String name,
			@JsonProperty("contexts") Map<String, ContextVO> contexts,
			@JsonProperty("lastUpdateTimeMillis") long lastUpdateTimeMillis
		)
	{
		this.name = name;
		this.contexts = contexts;
		this.lastUpdateTimeMillis = lastUpdateTimeMillis;
	}

	/**
	 * Adding a context whose name is already present replaces the old one. This writes into the
	 * map passed to the constructor, so that map must be mutable.
	 */
	public void addContext(ContextVO context)
	{
		contexts.put(context.getContextName(), context);
	}

	public ContextVO getContextByName(String contextName)
	{
		// Returns null when no context has that name.
		return contexts.get(contextName);
	}

	public long getLastUpdateTimeMillis() { return lastUpdateTimeMillis; }
}
