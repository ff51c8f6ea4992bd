package uk.co.peltatro.web.servlet;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DisplayImageServlet extends HttpServlet
{
	private Hashtable visualBeans = new Hashtable();

	private Frame frame;
	private String path;
	private boolean useAWT = true;

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String fileName = request.getParameter("src");
		ServletOutputStream out = response.getOutputStream();
		// Buffered output; it is closed in the finally below so the response completes even when
		// writeImage throws.
		BufferedOutputStream outs = new BufferedOutputStream(out);

		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		// setHeader replaces the earlier Cache-Control value, so only no-store is sent.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
		try {
			// src is taken relative to the configured directory. A request without src gives path
			// + "null".
			fileName=path+fileName;
			System.out.println("Display image : "+fileName);
			// only serve files located below the configured image directory
			if (!new File(fileName).getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
				// Canonical paths resolve ".." and links. The trailing separator in the check
				// keeps a sibling directory sharing the prefix from matching.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// The type comes from the container's mapping of the file extension.
			response.setContentType(getServletContext().getMimeType(fileName));
			this.writeImage(fileName, outs);
		} finally {
			outs.close();
		}
	}

	/**
	 * Reads the image directory from the "path" init parameter.
	 * 
	 * @exception javax.servlet.ServletException
	 */
	public void init(ServletConfig config) throws javax.servlet.ServletException
	{
		super.init(config);
		
		System.out.println("---- Initialising displayimage servlet ----");
		
		path=config.getInitParameter("path");
		System.out.println("path = "+path);
		// A trailing slash lets src be appended as a name inside the directory. A missing "path"
		// parameter throws NullPointerException here and init fails.
		if (!path.endsWith("/")) path=path+"/";
		System.out.println("---- displayimage servlet initialized ----");
	}

 	/**
 	* Writes the content of the file indicated by the specified filename to the outputstream
 	* @param filename  A string indicating the name of the file
 	* @param out  The stream the file content is written to
 	* @throws java.io.FileNotFoundException  The file could not be found
 	* @throws java.io.IOException            An I/O exception occured
 	*/
	public void writeImage(String filename, BufferedOutputStream out) throws FileNotFoundException, IOException {
		// Copies in 4 KB chunks and always closes the input. The output stream stays open for the
		// caller to close.
		FileInputStream is=null;

		try {
			is = new FileInputStream(filename);
			byte[] buf = new byte[4 * 1024];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

		} finally {
			if (is != null)
				is.close();
		}
	}


}
