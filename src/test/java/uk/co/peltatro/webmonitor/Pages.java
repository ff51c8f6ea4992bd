package uk.co.peltatro.webmonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Pages this machine serves to the agent under test: each path answers its set status and body,
 * and counts its hits; a path set to hang holds the request for that long first, one set to drip
 * sends its page slowly.
 */
class Pages
{
	private final HttpServer server;
	private final Map<String, Integer> status = new ConcurrentHashMap<>();
	private final Map<String, String> body = new ConcurrentHashMap<>();
	private final Map<String, Long> hang = new ConcurrentHashMap<>();
	private final Map<String, Long> drip = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	Pages() throws IOException
	{
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** The pages over HTTPS, with the key of that PKCS12 key store. */
	Pages(File keys, String password) throws Exception
	{
		this(secure(keys, password));
	}

	private static HttpsServer secure(File keys, String password) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys))
		{
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	private Pages(HttpServer server)
	{
		this.server = server;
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
			if (drip.containsKey(path))
			{
				exchange.sendResponseHeaders(code, 0);
				try (OutputStream out = exchange.getResponseBody())
				{
					long end = System.currentTimeMillis() + drip.get(path);
					while (System.currentTimeMillis() < end)
					{
						out.write('.');
						out.flush();
						Thread.sleep(200);
					}
				}
				catch (InterruptedException e)
				{
				}
				return;
			}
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
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + path;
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

	/** The page of path comes a byte at a time, for that long. */
	Pages drip(String path, long millis)
	{
		drip.put(path, millis);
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
