package com.valtevik.notifications;

import org.apache.log4j.Logger;

/**
 * Subscribe status.
 */
public enum SubscribeStatus {
  /**
   * Subscribe was successful.
   */
  SUCCESSFULL("0"),
  /**
   * The client is not allowed to listen to this topic.
   */
  NOT_ALLOWED("1"),
  /**
   * The token has expired.
   */
  EXPIRED_TOKEN("2"),
  /**
   * The identity of this token cannot be confirmed.
   */
  INVALID_TOKEN_SIGNATURE("3"),
  /**
   * Cannot validate token.
   */
  CANNOT_VALIDATE_TOKEN("4"),
  /**
   * Empty allowed list.
   */
  EMPTY_ALLOWED_LIST("5"),
  /**
   * Unknown status.
   */
  UNKNOWN("x");

  /**
   * The code the server sends as the first argument of the subscribe acknowledgement.
   */
  private String statusCode;

  private final static Logger logger = Logger.getLogger(SubscribeStatus.class.getName());

  SubscribeStatus(String statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Maps a server code to a status: a missing or empty code means success, and an unknown code
   * gives UNKNOWN.
   */
  public static SubscribeStatus get(String code) {
    // Example: "2" gives EXPIRED_TOKEN and "9" gives UNKNOWN with a warning; "x" also matches
    // UNKNOWN.
    if (code != null && code.length() != 0) {
      for (SubscribeStatus status : SubscribeStatus.values()) {
        if (status.statusCode.equals(code)) {
          return status;
        }
      }
      logger.warn("Unknown subsribe status code for :\"" + code + "\"");
      return UNKNOWN;
    } else {
      return SUCCESSFULL;
    }
  }
}
