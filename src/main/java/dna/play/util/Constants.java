package dna.play.util;

import com.typesafe.config.ConfigFactory;

/**
 * Fixed values, and settings read from reference.conf, where a -D system property of the same
 * path overrides each one.
 */
public enum Constants
{
	TAG_LINK_SOCIAL_ACCOUNT("social_account", false),
	TAG_LINK_LEVEL1_ACCOUNT("level1_account", false),
	BEGINNING_LOCAL_DATE("dna.beginning-local-date", true);

	private final String value;
	private final boolean setting;

	Constants(String value, boolean setting)
	{
		this.value = value;
		this.setting = setting;
	}

	public String asString()
	{
		return setting ? ConfigFactory.load().getString(value) : value;
	}
}
