package com.valtevik.notifications;

import com.valtevik.notifications.connection.jwt.AuthorizationPayload;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.listeners.IClientConnectionListener;
import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

import io.socket.client.Ack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Notifications client application for subscribing to notifications via the Socket.IO protocol.
 */
public class NotificationsSubscriber extends NotificationsClientBase implements INotificationsSubscriber {

  /**
   * Logger for subscribe and unsubscribe entries.
   */
  private static final Logger logger = Logger.getLogger(NotificationsSubscriber.class.getName());

  /**
   * Stored requests are cleared on every disconnect, so they only last for one connection.
   */
  private final List<SubscribeRequest> listenersListWithCallbacks = new CopyOnWriteArrayList<>();

  /**
   * Constructor. Take care of notifications server and client disconnects and reconnects.
   * 
   * @param socket The socket used to connect to the server and to listener to topics.
   * @param tokenProvider The object required for retrieving authorization and authentication tokens.
   */
  public NotificationsSubscriber(ISocket socket, ITokenProvider tokenProvider) {
    super(socket, tokenProvider);

    addConnectionListener(new IClientConnectionListener() {
      @Override
      public void stateChanged(ConnectionEvent connectionEvent) {
        if (connectionEvent == ConnectionEvent.DISCONNECTED) {
          // Stored subscribe requests do not survive a lost connection.
          listenersListWithCallbacks.clear();
        }
      }

    });
  }

  @Override
  public void subscribeTopicListener(final ITopicListener topicListener,
      final ISubscribeCallback subscribeCallback) throws EmptyListException, SubscribeException, IOException, Exception {
    // A null listener gives an empty list, so it fails the empty check with EmptyListException.
    subscribeTopicsListeners(topicListener == null ? new ArrayList<ITopicListener>()
        : new ArrayList<>(Arrays.asList(topicListener)), subscribeCallback);

  }

  @Override
  public void subscribeTopicsListeners(final List<ITopicListener> topicListeners, final ISubscribeCallback subscribeCallback) throws Exception {
    try {

      // Every failure, thrown here or by the token provider, is logged and rethrown by the catch
      // block below.
      if (topicListeners == null || topicListeners.isEmpty()) {
        throw new EmptyListException();
      }
      final Map<String, ITopicListener> listenersMap = new HashMap<>();
      final List<String> topicsList = new ArrayList<String>(topicListeners.size());
      for (ITopicListener topicListener : topicListeners) {
        topicsList.add(topicListener.getTopic());
        // Two listeners with the same topic keep only the last one in the map, but the topic is
        // listed twice.
        listenersMap.put(topicListener.getTopic(), topicListener);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("try to subscribe topicListeners : \"" + Arrays.asList(topicsList) + "\"");
      }

      // Ask token from provider to allow/deny the permissions for topicListener
      String token = tokenProvider.getAuthorizationToken(topicsList.toArray(new String[0]));

      // Let the server know we want to listen to this topic
      // Our JWT token will determine if the server will allow or not the subscription to this topic.
      // We can parse it here and check which permissions it grants.
      final AuthorizationPayload payload = AuthorizationPayload.readPayload(token);
      // Example: 3 listeners, 2 allowed and 1 denied gives 2 + 1 = 3, which passes; 2 allowed and
      // 0 denied would throw.
      int allowedSize = payload.getAllowed() == null ? 0 : payload.getAllowed().size();
      int deniedSize = payload.getDenied() == null ? 0 : payload.getDenied().size();

      if (allowedSize + deniedSize != topicListeners.size()) {
        String message = String.format(
            "Wrong token. The number of allowed and denided topics must be equal to the number of listeners. AllowedSize: %s, DeniedSize: %s, Listeners: %s",
            allowedSize, deniedSize, topicListeners.size());
        logger.debug(message);
        throw new SubscribeException(message);
      }

      // Just let know that the JWT token does not grant the right to listen to this topic.
      // Possibly we will fail during the subscribe request.
      List<String> deniedTopics = payload.getDenied();
      final boolean notAllowedTopics = deniedTopics != null && !deniedTopics.isEmpty();
      if (logger.isDebugEnabled() && notAllowedTopics) {
        logger.debug("The token say that the client is not allowed to listen to:\"" + payload.getDenied() + "\"");
      }
      // Retrieve the topics we are allowed to listen to
      List<String> allowedTopicsList = payload.getAllowed();
      // With no allowed topics nothing is sent to the server; the callback alone reports the
      // denial.
      if (allowedTopicsList == null || allowedTopicsList.size() == 0) {
        // We cannot listen to any topics.
        if (!notAllowedTopics) {
          // The token is wrong ? There no allowed or not allowed topics.
          logger.error("Wrong authorization token. Empty allowed and not allowed topics lists.");
          throw new SubscribeException();
        }
        // NOT_ALLOWED carries every requested topic, not just the denied ones.
        subscribeCallback.callback(SubscribeStatus.NOT_ALLOWED, topicsList);
      } else {
        // Only the token goes to the server; the topics come from the token, not from this list.
        emit(INotificationsSubscriber.SUBSCRIBE_EVENT, token, new Ack() {
          @Override
          public void call(Object... args) {
            // A missing or empty code counts as success, as SubscribeStatus.get decides.
            String errCode = (args != null && args.length > 0) ? (String) args[0] : null;
            SubscribeStatus serverStatus = SubscribeStatus.get(errCode);
            if (logger.isDebugEnabled()) {
              logger.debug("Subscribe server status : " + serverStatus);
            }
            // CHECKSTYLE:OFF
            if (serverStatus == SubscribeStatus.SUCCESSFULL) { // Successfully
              // Remove the event listeners previously attached.
              for (ITopicListener topicListener : listenersMap.values()) {
                // One request is stored per distinct topic, each holding the whole listener list.
                listenersListWithCallbacks.add(new SubscribeRequest(topicListeners, subscribeCallback));
                // Removing all handlers for the topic first stops a listener from being attached
                // twice after another subscribe.
                socket.off(topicListener.getTopic());
                socket.on(topicListener.getTopic(), topicListener);
              }
              // Partial success is reported as NOT_ALLOWED with the denied topics; full success
              // passes null.
              subscribeCallback.callback(notAllowedTopics ? SubscribeStatus.NOT_ALLOWED
                  : SubscribeStatus.SUCCESSFULL, notAllowedTopics ? payload.getDenied() : null);
            } else {
              // Subscribe to topic failed on server side.
              subscribeCallback.callback(serverStatus, topicsList);
            }
            // CHECKSTYLE:ON
          }
        });
      }
    } catch (Exception e) {
      // we log the Exception and throw it to the caller of this method because
      // we do not expect the caller to blindly chain the call
      logger.error(e, e);
      // The original exception is rethrown, so callers see the exact type.
      throw e;
    }
  }

  @Override
  public void unsubscribeTopicListener(ITopicListener topicListener) {
    // A null listener is only logged and nothing else is done.
    if (logger.isDebugEnabled()) {
      logger.debug("unsubscribe topic listener \"" + (topicListener != null ? topicListener.getTopic() : null) + "\"");
    }
    if (topicListener != null) {
      // Remove event listener
      socket.off(topicListener.getTopic(), topicListener);

      // Send message to server that the client is no longer listening to this topic
      emit(INotificationsSubscriber.UNSUBSCRIBE_EVENT, topicListener.getTopic(), new Ack() {
        @Override
        public void call(Object... args) {
          // A Boolean first argument of either value is logged as a failure.
          if (args != null && args.length != 0 && args[0] instanceof Boolean) {
            // Unsubscribe action failed on server.
            logger.error("Unsubscribe from topic failed on the server side.");
          }
        }
      });
    }
  }

  @Override
  public void disconnect() {
    // Subscribe data is cleared here as well as in the listener, so it is gone even if no
    // disconnect event comes.
    super.disconnect();
    // Clear the subscribe data when the user is disconnected.
    listenersListWithCallbacks.clear();
  }
}
