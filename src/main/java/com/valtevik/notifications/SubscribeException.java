package com.valtevik.notifications;

/**
 * Thrown when the subscribe request fails.
 */
public class SubscribeException extends Exception {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = -6945871715109457310L;

  /**
   * Constructor.
   */
  public SubscribeException() {
    // Used when the token lists neither allowed nor denied topics.
    super();
  }

  /**
   * Constructor.
   * 
   * @param message The exception message.
   */
  public SubscribeException(String message) {
    // The message carries the allowed, denied and listener counts.
    super(message);
  }

}
