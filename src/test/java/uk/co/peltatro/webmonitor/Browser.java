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
 * GET and POST requests as a browser sends them, keeping its own session cookie.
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
		String query = form(params);
		return send(path + (query.isEmpty() ? "" : "?" + query), null);
	}

	/** POST to base + path with the name, value pairs as its form body; the page. */
	String post(String path, String... params) throws Exception
	{
		return send(path, form(params));
	}

	private static String form(String... params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
					.append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return form.toString();
	}

	private String send(String path, String body) throws Exception
	{
		URI uri = new URI(base + path);
		HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
		conn.setInstanceFollowRedirects(false);
		for (Map.Entry<String, List<String>> e : cookies.get(uri, new HashMap<>()).entrySet())
			for (String value : e.getValue())
				conn.addRequestProperty(e.getKey(), value);
		if (body != null)
		{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.getOutputStream().write(body.getBytes("UTF-8"));
		}
		status = conn.getResponseCode();
		cookies.put(uri, conn.getHeaderFields());
		location = conn.getHeaderField("Location");
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes());
		}
	}
}
