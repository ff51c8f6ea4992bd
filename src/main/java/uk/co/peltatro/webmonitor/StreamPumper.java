package uk.co.peltatro.webmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Copies a stream to a writer line by line, each line behind a prefix.
 */
public class StreamPumper extends Thread
{
	private InputStream in;
	private String prefix;
	private PrintWriter out;

	public StreamPumper(InputStream in, String prefix, PrintWriter out)
	{
		this.in = in;
		this.prefix = prefix;
		this.out = out;
	}

	public void run()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				out.println(prefix + ": " + line);
				out.flush();
			}
		}
		catch (IOException e)
		{
			// the stream was closed
		}
	}
}
