package com.brareno.core.internal.request;

import android.net.Uri;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestHelper {
	private static final Pattern PATH_VARIABLE = Pattern.compile("\\{([^/{}]+)\\}");

	/**
	 * Replaces each {name} of rawUrl with the url-encoded params value of that name, for example
	 * "/eula/{appId}/agree" with appId=7 gives "/eula/7/agree". With removeUsed the used entries
	 * leave params, so they are not sent again as query or body.
	 */
	public static String setPathVariables(String rawUrl, Map<String, ?> params, boolean removeUsed) {
		Matcher m = PATH_VARIABLE.matcher(rawUrl);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			if (params == null || params.get(name) == null) {
				throw new IllegalArgumentException("no value for path variable " + name + " of " + rawUrl);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(Uri.encode(String.valueOf(params.get(name)))));
			if (removeUsed) {
				params.remove(name);
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
