package uk.co.peltatro.webmonitor;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET requests as a browser sends them, keeping its own session cookie.
 */
class Browser
{
	private final CookieManager cookies = new CookieManager();
	final String base;
	int status;
	String location;

	Browser(String base)
	{
		this.base = base;
	}

	/** GET base + path with the name, value pairs as its query; the page. */
	String get(String path, String... params) throws Exception
	{
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
			query.append(i == 0 ? "?" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
					.append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		URI uri = new URI(base + path + query);
		HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
		conn.setInstanceFollowRedirects(false);
		for (Map.Entry<String, List<String>> e : cookies.get(uri, new HashMap<>()).entrySet())
			for (String value : e.getValue())
				conn.addRequestProperty(e.getKey(), value);
		status = conn.getResponseCode();
		cookies.put(uri, conn.getHeaderFields());
		location = conn.getHeaderField("Location");
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes());
		}
	}
}
