package dna.data.vo.dna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * One event in a level2 account's history. Ordered by time, then event, so a TreeSet's last
 * element is the latest event.
 */
public class SocialNetworkHistoryVO implements Comparable<SocialNetworkHistoryVO>
{
	@JsonProperty
	private final String event;

	@JsonProperty
	private final long timeMillis;

	/**
	 * Happening now.
	 */
	public SocialNetworkHistoryVO(String event)
	{
		this(event, DateTime.now().getMillis());
	}

	@JsonCreator
	public SocialNetworkHistoryVO(@JsonProperty("event") String event, @JsonProperty("timeMillis") long timeMillis)
	{
		this.event = event;
		this.timeMillis = timeMillis;
	}

	public String getEvent() { return event; }
	public long getTimeMillis() { return timeMillis; }

	@Override
	public int compareTo(SocialNetworkHistoryVO other)
	{
		int byTime = Long.compare(timeMillis, other.timeMillis);
		return byTime != 0 ? byTime : event.compareTo(other.event);
	}
}
