package com.valtevik.notifications.connection.jwt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Authorization payload retrieved from JWT.payload.
 */
public class AuthorizationPayload {
  /**
   * Category
   */
  private static final Logger logger = Logger.getLogger(AuthorizationPayload.class.getName());
  
  
	/**
	 * Allow topics (channels)
	 */
  private List<String> allowed;
  /**
   * Denied topics (channels)
   */
  private List<String> denied;
  
  
  // Used to convert from json string to Jackson Object
  private static final TypeReference<AuthorizationPayload> TYPE_REF = new TypeReference<AuthorizationPayload>() { };

  
  
  /**
   * Set allowed and denied.
   * @param payload JWT payload claims.
   * @param allowed Allowed topics.
   * @param denied Denied topics.
   */
  public static void setClaims(Map<String, Object> payload, List<String> allowed, List<String> denied) {
    // Empty or null lists are not written, so the claim is absent rather than an empty array.
    if (allowed != null && !allowed.isEmpty()) {
      payload.put("allowed", allowed);
    }
    if (denied != null && !denied.isEmpty()) {
      payload.put("denied", denied);
    }
  }

  /**
   * Read AuthorizationPayload from JWT token.
   * @param token Token to read info from.
   * @return The authorization payload read from JWT.
   * @throws IOException For parsing errors.
   */
  public static AuthorizationPayload readPayload(String token) throws IOException {
    ObjectMapper om = new ObjectMapper();
    // The payload carries other JWT claims, such as expiry, that this class has no fields for.
    om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return om.readValue(decode(token), TYPE_REF);
  }

  /**
   * Decode a JWT.payload.
   * @param s JWT.payload
   * @return Decoded string containing the json with the allowed/denied topics (channels).
   */
  private static String decode(String s) {
    try {
      // A JWT is header.payload.signature; index 1 is the payload. A token without a dot throws
      // ArrayIndexOutOfBoundsException.
      byte[] partAsBytes = s.split("[.]")[1].getBytes("UTF-8");
      // JWT segments use the URL-safe Base64 alphabet without padding, which the URL decoder
      // accepts.
      return new String(Base64.getUrlDecoder().decode(partAsBytes), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error(e, e);
      // UTF-8 is always supported, so this branch is not reached in practice.
      return null;
    }
  }

  
  @Override
  public String toString() {
    return "Allowed topics: " + allowed + "\n\t Denied: " + denied;
  }
  /**
   * @return the allowed
   */
  public List<String> getAllowed() {
    return allowed;
  }
  /**
   * @param allowed the allowed to set
   */
  public void setAllowed(List<String> allowed) {
    this.allowed = allowed;
  }
  /**
   * @return the denied
   */
  public List<String> getDenied() {
    return denied;
  }
  /**
   * @param denied the denied to set
   */
  public void setDenied(List<String> denied) {
    this.denied = denied;
  }
  
  
  
}
