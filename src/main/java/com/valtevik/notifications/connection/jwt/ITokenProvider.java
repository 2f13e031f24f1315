package com.valtevik.notifications.connection.jwt;

/**
 * Responsible to read tokens.  
 */
public interface ITokenProvider {
  
	/**
	 * Retrieve the authentication token.
	 * @return The authentication token
	 * @throws Exception Access token problems
	 */
  String getAuthenticationToken() throws Exception;

  /**
	 * Retrieve the authorization token.
	 * @param topics The allowed/denied topics.  Leave empty if no allowed or denied topics. 
	 * @return The authorization token.
	 * @throws Exception Access token problems.
	 */
  String getAuthorizationToken(String... topics) throws Exception;

}
