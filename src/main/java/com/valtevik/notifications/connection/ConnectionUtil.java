package com.valtevik.notifications.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Util methods for connection
 */
public class ConnectionUtil {
	/**
	 * Category
	 */
  private static final Logger logger = Logger.getLogger(ConnectionUtil.class.getName());
  
  /**
   * Hidden constructor
   */
  private ConnectionUtil() {}
  
  /**
   * Connect to the given URL and return the location it finally resolves to,
   * keeping the trailing slash state of the original URL.
   * @param url The URL to resolve.
   * @return The resolved URL.
   * @throws IOException If the connection fails or the redirect cannot be resolved.
   */
  public static String resolveUrlLocation(String url) throws IOException {
    // Opening the connection follows redirects by default, so getURL() after connect reflects the
    // final location.
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.connect(); 
    int responseCode = con.getResponseCode();
    String toReturn = con.getURL().toExternalForm();
    // Nothing more is read, so the connection and its response stream are released here.
    con.disconnect();
    
    // The redirect target may add or drop a trailing slash; match the caller's form so a later
    // namespace append builds the same path.
    if (url != null && url.endsWith("/") && !toReturn.endsWith("/")) {
      toReturn += "/";
    } else if (url != null && !url.endsWith("/") && toReturn.endsWith("/")) {
      toReturn = toReturn.substring(0, toReturn.length() -1);
    }
    
    // A 301/302 that still reports the original URL means the redirect was not followed (for
    // example across protocols), so that case fails instead of returning the unresolved URL.
    if (!(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) 
        || !toReturn.equals(url)) {
      if (logger.isTraceEnabled()) {
        logger.trace("URL " + url + " is resolved at " + toReturn);
      }
      return toReturn;
    } else {
        throw new IOException("Cannot resolve redirected URL: " + url);
    }
  }
}
