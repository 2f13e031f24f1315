package com.valtevik.notifications;

import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

import java.util.List;

/**
 * Notifications client application for subscribing to notifications.
 */
public interface INotificationsSubscriber extends IClient {

  /**
   * Event indicating that the client subscribed successfully to the server, to receive
   * notification messages.
   */
  String SUBSCRIBE_EVENT = "subscribe";

  /**
   * Event indicating that the client unsubscribed successfully to the server.
   */
  String UNSUBSCRIBE_EVENT = "unsubscribe";

  /**
   * Subscribe to a topic to which the server broadcasts notification messages.
   * <p>
   * If the client is already subscribed to a topic, it is automatically unsubscribed from that
   * topic when a new subscribe request is performed.
   * <p>
   * A {@link ITopicListener} is used as the listener for the messages received from the server.
   * 
   * @param topicListener The listener that receives the messages broadcasted by the server.
   * @param subscribeCallback Callback to be called when the server serving the request.
   * @throws EmptyListException is thrown when topicListener is null
   * @throws SubscribeException if the subscribe request fails.
   * @throws IOException when the {@code TokenProvider#getAuthorizationToken} will throw an exception
   */
  public void subscribeTopicListener(ITopicListener topicListener, ISubscribeCallback subscribeCallback)
      throws Exception;
  
  /**
   * Subscribe to a topic to which the server broadcasts notification messages.
   * <p>
   * If the client is already subscribed to a topic, it is automatically unsubscribed from that
   * topic when a new subscribe request is performed.
   * <p>
   * A {@link ITopicListener} is used as the listener for the messages received from the server.
   * 
   * @param topicListeners The list of listeners for receiving the messages broadcasted by the server.
   * @param subscribeCallback Callback to be called when the server serving the request.
   * @throws EmptyListException is thrown when topicListener is null
   * @throws SubscribeException if the subscribe request fails.
   * @throws IOException when the {@code TokenProvider#getAuthorizationToken} will throw an exception
   */
  public void subscribeTopicsListeners(List<ITopicListener> topicListeners, ISubscribeCallback subscribeCallback) throws Exception;

  /**
   * To be implemented by subclasses for unsubscribing to the topic listener supported in
   * implementation.
   * 
   * @param topicListener The listener that is being unsubscribed from the topic.
   */
  public void unsubscribeTopicListener(ITopicListener topicListener);
}
