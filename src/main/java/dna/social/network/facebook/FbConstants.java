package dna.social.network.facebook;

import com.typesafe.config.ConfigFactory;

/**
 * Graph's own parameter names and token path, and the settings (schema, host, application id and
 * secret) read from reference.conf, where a -D system property of the same path overrides each one.
 */
public enum FbConstants
{
	HTTPS_SCHEMA("dna.facebook.graph-schema", true),
	FACEBOOK_GRAPH_HOST("dna.facebook.graph-host", true),
	APPLICATION_ID("dna.facebook.application-id", true),
	APPLICATION_SECRET("dna.facebook.application-secret", true),
	FACEBOOK_TOCKEN_PATH("/oauth/access_token", false),
	PARAM_GRANT_TYPE("grant_type", false),
	PARAM_FB_EXCHANGE_TOKEN("fb_exchange_token", false),
	PARAM_CLIENT_ID("client_id", false),
	PARAM_CLIENT_SECRET("client_secret", false);

	private final String value;
	private final boolean setting;

	FbConstants(String value, boolean setting)
	{
		this.value = value;
		this.setting = setting;
	}

	public String asString()
	{
		return setting ? ConfigFactory.load().getString(value) : value;
	}
}
