package com.valtevik.notifications;

/**
 * Handle response from notification server regarding a notification of this client has been sent.
 */
public interface IServerResponseHandler {

  /**
   * Notifies the client of the message status.
   * 
   * @param hasSucceeded The status of the message. <code>true</code> if the server received the
   *        notification, <code>false</code> otherwise.
   * @param error The error description.
   */
  void serverResponse(boolean hasSucceeded, String error);

}
