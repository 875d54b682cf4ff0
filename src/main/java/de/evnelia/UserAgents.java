package de.evnelia;

import java.util.regex.Pattern;

public final class UserAgents
{
	/**
	 * Returns the JVM's http.agent property, which is null when the property is unset.
	 */
	static public String getUserAgent() { return System.getProperty("http.agent"); }


	private static final Pattern REPLY_OUTPUT_IPV4 =
		Pattern.compile("time=[\\d\\.]+\\sms");
}
