package com.valtevik.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;

import io.socket.client.Ack;

import org.apache.log4j.Logger;

/**
 * Notifications client implementation for sending messages to the server.
 */
public class NotificationsSender extends NotificationsClientBase implements INotificationsSender {

  /**
   * Event that triggers sending notification messages to a topic.
   */
  private static final String SEND_EVENT = "send";

  /**
   * A separate logger, so send entries are tagged with this class.
   */
  private static final Logger logger = Logger.getLogger(NotificationsSender.class.getName());

  /**
   * Constructor.
   * 
   * @param socket the socket used to connect to server.
   * @param tokenProvider the token provider used to authorization token and authentication token.
   */
  public NotificationsSender(ISocket socket, ITokenProvider tokenProvider) {
    super(socket, tokenProvider);
  }

  @Override
  public void sendMessage(String topic, Object message) throws JsonProcessingException {
    // A new ObjectMapper per call; a serialization failure throws before anything is emitted.
    String jsonMessage = new ObjectMapper().writeValueAsString(message);
    sendMessage(topic, jsonMessage);
  }

  @Override
  public void sendMessage(String topic, Object message, IServerResponseHandler serverResponse)
      throws JsonProcessingException {
    String jsonMessage = new ObjectMapper().writeValueAsString(message);
    sendMessage(topic, jsonMessage, serverResponse);
  }

  @Override
  public void sendMessage(String topic, String message) {
    // With no handler the message is emitted without an acknowledgement callback.
    sendMessage(topic, message, null);
  }

  @Override
  public void sendMessage(String topic, String message, final IServerResponseHandler serverResponse) {
    if (logger.isDebugEnabled()) {
      logger.debug("send message to topic \"" + topic + "\"");
    }
    if (serverResponse == null) {
      emit(SEND_EVENT, topic, message);
    } else {
      emit(SEND_EVENT, topic, message, new Ack() {
        @Override
        public void call(Object... args) {
          // Any acknowledgement counts as success; its arguments are ignored and no failure is
          // ever reported here.
          serverResponse.serverResponse(true, null);
        }
      });
    }
  }
}
