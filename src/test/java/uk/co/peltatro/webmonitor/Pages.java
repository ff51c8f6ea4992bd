package uk.co.peltatro.webmonitor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Pages this machine serves to the agent under test: each path answers its set status and body,
 * and counts its hits; a path set to hang holds the request for that long first.
 */
class Pages
{
	private final HttpServer server;
	private final Map<String, Integer> status = new ConcurrentHashMap<>();
	private final Map<String, String> body = new ConcurrentHashMap<>();
	private final Map<String, Long> hang = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	Pages() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			try
			{
				Thread.sleep(hang.getOrDefault(path, 0L));
			}
			catch (InterruptedException e)
			{
			}
			int code = status.getOrDefault(path, 200);
			byte[] bytes = body.getOrDefault(path, "<html><body>page " + path + "</body></html>").getBytes();
			if (code == 401)
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
	}

	String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** A url file line for path: action on failure, one try, no delay, owner, content action and key. */
	String line(int id, String path, int action, String owner, int contentAction, String key)
	{
		return id + ",\"" + url(path) + "\",\"\"," + action + ",\"c\",1,0,\"" + owner + "\"," + contentAction + ",\"" + key + "\",\"\",\"\"";
	}

	Pages status(String path, int code)
	{
		status.put(path, code);
		return this;
	}

	Pages body(String path, String text)
	{
		body.put(path, text);
		return this;
	}

	Pages hang(String path, long millis)
	{
		hang.put(path, millis);
		return this;
	}

	int hits(String path)
	{
		AtomicInteger n = hits.get(path);
		return n == null ? 0 : n.get();
	}

	void stop()
	{
		server.stop(0);
	}
}
