package com.valtevik.notifications;

/**
 * Thrown when a subscribe request is made with no topic listener.
 */
public class EmptyListException extends Exception {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 4185239561217338261L;

}
