package com.valtevik.notifications.connection;

/**
 * Server connection information.
 */
public interface IServerConnectionInfo {
  /**
   * @return The Gateway url.
   */
	String getUrl();
	
  /**
   * @return The path.
   */
	String getPath();
	/**
	 * 
	 * @return The notification's namespace.
	 */
	String getNamespace();
	
	/**
	 * @return The options to access the proxy.  Default is null.
	 */
	default ProxyWithAuthInfo getProxy() {
	  // Returning null means no proxy is configured for the socket connection.
	  return null;
	}
}
