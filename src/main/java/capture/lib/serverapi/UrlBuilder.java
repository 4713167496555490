/*
 * Assembles a URL from a path and a map of query parameters, which are either added by chained
 * calls or parsed from an existing URL by init. Values are stored already encoded: the param
 * overloads percent-encode strings and UUIDs and format numbers and booleans, and get decodes them
 * again. getUrl joins the path and the parameters in the map's iteration order.
 */
package capture.lib.serverapi;

import capture.lib.logger.Logger;
import capture.lib.util.UriHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UrlBuilder
{
	private final StringBuilder pathBuilder = new StringBuilder();
	/**
	 * Maps each key to its encoded value, so a key appears at most once. Because it is a HashMap,
	 * query order does not follow insertion order.
	 */
	private final HashMap params = new HashMap<String, String>();

	/**
	 * This resets the url builder to a new url and extracts all parameters already in it.
	 *
	 * @param url Url
	 * @return UrlBuilder for chaining.
	 */
	public UrlBuilder init(final String url)
	{
		pathBuilder.setLength(0);
		params.clear();
		try {
			// Parsed pairs are stored as found, without decoding. "a=b=c" keeps only "b". A pair
			// with no '=' throws on keyValue[1] and is logged; pairs parsed before it remain.
			final String[] urlAndParams = url.split("\\?");
			if (urlAndParams.length > 0)
				pathBuilder.append(urlAndParams[0]);
			if (urlAndParams.length > 1 && urlAndParams[1].length() > 0) {
				final String[] keyValuePairs = urlAndParams[1].split("&");
				for (final String pair : keyValuePairs) {
					final String[] keyValue = pair.split("=");
					params.put(keyValue[0], keyValue[1]);
				}
			}
		}
		catch (final Exception e) {
			//We don't fail here, the error is only logged.
			Logger.exception(e, "Failed to properly initialize urlBuilder from url " + url);
		}
		return this; //chainable
	}

	public URL getUrl()
	{
		// Works on a copy, so calling getUrl repeatedly leaves the stored path unchanged.
		final StringBuilder urlBuilder = new StringBuilder(pathBuilder);
		boolean first = true;
		for (final java.util.Map.Entry<String, String> param : (Set<Map.Entry<String, String>>)params.entrySet())
		{
			urlBuilder.append(first ? '?' : '&')
				.append(param.getKey())
				.append('=')
				.append(param.getValue());
			first = false;
		}

		final URL url;
		try
		{
			url = new URL(urlBuilder.toString());
		}
		catch(final MalformedURLException e)
		{
			Logger.exception(e, "malformed url");
			// A malformed URL is logged and then rethrown unchecked, so callers get no checked
			// exception.
			throw new RuntimeException(e);
		}
		return url;
	}

	public UrlBuilder path(final String path)
	{
		pathBuilder.append(path);
		return this; //chainable
	}

	public UrlBuilder path(final UUID path)
	{
		return path(UriHelper.percentEncode((path.toString())));
	}

	/**
	 * Stores the value unencoded. The same value again is ignored with a warning, and a different
	 * value replaces the old one with a warning.
	 */
	public UrlBuilder paramSafe(final String key, final String value)
	{
		final String previousValue = (String)params.get(key);
		if(previousValue != null)
		{
			if(previousValue.equals(value))
			{
				Logger.warning("DeeplinkParameter '" + key + "' = '" + previousValue + "' was added again!");
				return this;
			}
			Logger.warning("DeeplinkParameter '" + key + "' = '" + previousValue + "' already exists, will be replaced with new value '" + value + "'!");
		}
		params.put(key, value);
		return this; //chainable
	}

	public UrlBuilder param(final String key, final String value)
	{
		return paramSafe(key, UriHelper.percentEncode(value));
	}

	public UrlBuilder param(final String key, final UUID value)
	{
		return paramSafe(key, UriHelper.percentEncode(value.toString()));
	}

	public UrlBuilder param(final String key, final long value)
	{
		return paramSafe(key, Long.toString(value));
	}

	public UrlBuilder param(final String key, final boolean value)
	{
		return paramSafe(key, value ? "1":"0");
	}

	/**
	 * Sends "1" when any bit of flag is set in flags, e.g. flags 6 and flag 2 give "1", flag 1
	 * gives "0".
	 */
	public UrlBuilder paramFlag(final String key, final int flags, final int flag)
	{
		return param(key, (flags & flag) != 0);
	}

	@Override
	public String toString()
	{
		// An empty path gives "" without calling getUrl.
		return pathBuilder.length() == 0 ? "" : getUrl().toString();
	}

	public String get(final String key)
	{
		final String paramValue = (String)params.get(key);
		if (paramValue == null)
			return null;
		// Undoes the percent-encoding applied by param; absent keys return null.
		return UriHelper.percentDecode(paramValue);
	}
}
