package uk.co.peltatro.webmonitor;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A web site url that the url monitor tests, with its alarm, retry and content settings.
 * The url as given is the DNS url; the IP url, built from the host's address once it is known,
 * is the backup url.
 */
public class MonitoredURL extends AbstractMonitoredEntity
{
	static public final long serialVersionUID = -1843304592761034470L;

	/**
	 * The statuses are negative, so that averagePerformance can tell them from a response time.
	 */
	public static final int OK_STATUS = -1;
	public static final int FAILURE_STATUS = -2;
	public static final int CONTENT_STATUS = -3;
	public static final int TIMEOUT_STATUS = -4;
	public static final int PASSWORD_STATUS = -5;

	/**
	 * Content action 1: the content is checked.
	 */
	public static final int CONTENT_POLICY_VERIFY = 1;

	private long id;
	private String dnsAddress;
	private URL dnsURL;
	private String ipAddress;
	private URL ipURL;
	private String client;
	private int actionOnFailure;
	private int maxRetryCount;
	private int retryDelay;
	private String ownerEmail;
	private int contentAction;
	private String contentRegexp;
	private String urlUser;
	private String urlPwd;
	/**
	 * 0 until the first test: neither of the statuses.
	 */
	private int status;
	private int contentHashcode;
	private boolean passwordProtected;
	private long lastTestTime;
	private float averageResponseTime;
	private int responseCount;

	/**
	 * A malformed url throws.
	 */
	public MonitoredURL(long id, String url, String ipAddress, String client,
						int actionOnFailure, int maxRetryCount, int retryDelay,
						String ownerEmail, int contentAction, String contentRegexp,
						String urlUser, String urlPwd) throws MalformedURLException
	{
		this.id = id;
		this.dnsAddress = url;
		this.dnsURL = new URL(url);
		this.client = client;
		this.actionOnFailure = actionOnFailure;
		this.maxRetryCount = maxRetryCount;
		this.retryDelay = retryDelay;
		this.ownerEmail = ownerEmail;
		this.contentAction = contentAction;
		this.contentRegexp = contentRegexp;
		this.urlUser = urlUser;
		this.urlPwd = urlPwd;
		setIpAddress(ipAddress);
	}

	/**
	 * Takes a response time in ms, which feeds the running average, or one of the statuses, which
	 * becomes the url's status.
	 */
	public synchronized void averagePerformance(long value)
	{
		if (value < 0)
		{
			status = (int) value;
			return;
		}
		averageResponseTime = (averageResponseTime * responseCount + value) / (responseCount + 1);
		responseCount++;
		status = OK_STATUS;
	}

	public void changeClientEmail(String email)
	{
		ownerEmail = email;
	}

	public void changeContentPolicy(int action, String regexp)
	{
		contentAction = action;
		contentRegexp = regexp;
	}

	public int getActionOnFailure()
	{
		return actionOnFailure;
	}

	public String getClient()
	{
		return client;
	}

	public int getContentAction()
	{
		return contentAction;
	}

	public int getContentHashcode()
	{
		return contentHashcode;
	}

	public String getContentRegexp()
	{
		return contentRegexp;
	}

	public String getDnsAddress()
	{
		return dnsAddress;
	}

	public URL getDnsURL()
	{
		return dnsURL;
	}

	/**
	 * The backup url built from the IP address; empty until known.
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * The backup url; null until known.
	 */
	public URL getIpURL()
	{
		return ipURL;
	}

	public int getMaxRetryCount()
	{
		return maxRetryCount;
	}

	public String getName()
	{
		return dnsAddress;
	}

	public String getOwnerEmail()
	{
		return ownerEmail;
	}

	public int getRetryDelay()
	{
		return retryDelay;
	}

	public int getStatus()
	{
		return status;
	}

	public String getType()
	{
		return WebMonitorAgent.MT_SITE;
	}

	public String getUrlPwd()
	{
		return urlPwd;
	}

	public String getUrlUser()
	{
		return urlUser;
	}

	public boolean isPasswordProtected()
	{
		return passwordProtected;
	}

	/**
	 * Called before each connection attempt.
	 */
	public void notifyTest()
	{
		lastTestTime = System.currentTimeMillis();
	}

	/**
	 * Builds the url objects anew from their addresses, after a failed test.
	 */
	public synchronized void refreshUrls()
	{
		try
		{
			dnsURL = new URL(dnsAddress);
		}
		catch (MalformedURLException e)
		{
			// it was well formed when the url was made
		}
		setIpAddress(ipAddress);
	}

	public void setContentHashcode(int contentHashcode)
	{
		this.contentHashcode = contentHashcode;
	}

	/**
	 * Sets the backup url; an empty or malformed one leaves it unknown.
	 */
	public synchronized void setIpAddress(String ipAddress)
	{
		this.ipAddress = (ipAddress == null) ? "" : ipAddress;
		try
		{
			ipURL = this.ipAddress.equals("") ? null : new URL(this.ipAddress);
		}
		catch (MalformedURLException e)
		{
			ipURL = null;
		}
	}

	public void setPasswordProtected()
	{
		passwordProtected = true;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void unsetPasswordProtected()
	{
		passwordProtected = false;
	}
}
