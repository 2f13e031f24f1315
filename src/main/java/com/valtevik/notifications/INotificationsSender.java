package com.valtevik.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Notifications client application for sending notifications.
 */
public interface INotificationsSender extends IClient {

  /**
   * Send a notification message to a given topic.
   * <p>
   * The message is converted from a POJO to a JSON string by Jackson library. The JSON string is
   * then sent to the server.
   * 
   * @param topic The topic where the server broadcasts this message.
   * @param message The message that is sent to the server, which broadcasts it to all
   *        subscribers.
   * @throws JsonProcessingException When the POJO cannot be converted to a JSON string.
   */
  public void sendMessage(String topic, Object message) throws JsonProcessingException;

  /**
   * Send a notification message to a given topic, provide also a response handler.
   * <p>
   * The message is converted from a POJO to a JSON string by Jackson library. The JSON string is
   * then sent to the server.
   * 
   * @param topic The topic where the server broadcasts this message.
   * @param message The message that is sent to the server, which broadcasts it to all subscribers.
   * @param serverResponse Callback to be called when the notification server serving the request.
   * @throws JsonProcessingException When the POJO cannot be converted to a JSON string.
   */
  public void sendMessage(String topic, Object message, IServerResponseHandler serverResponse)
      throws JsonProcessingException;

  /**
   * Send a notification message to a given topic.
   * 
   * @param topic The topic where the server broadcasts this message.
   * @param message The message that is sent to the server, which broadcasts it to all subscribers.
   */
  public void sendMessage(String topic, String message);

  /**
   * Send a notification message to a given topic, provide also a response handler.
   * 
   * @param topic The topic where the server broadcasts this message.
   * @param message The message that is sent to the server, which broadcasts it to all subscribers.
   * @param serverResponse Callback to be called when the notification server serving the request.
   */
  public void sendMessage(String topic, String message, IServerResponseHandler serverResponse);
}
