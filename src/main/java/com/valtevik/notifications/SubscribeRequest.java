package com.valtevik.notifications;

import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

import java.util.Collections;
import java.util.List;

/**
 * Represent a data structure to restrict the stored topicListeners and callbacks in the INotificationSubscriber with
 * the goal of avoiding concurrent problems.
 */
public class SubscribeRequest {

  /**
   * A read-only view: changes made through the list passed in still show here.
   */
  final List<ITopicListener> listeners;
  
  final ISubscribeCallback subscribeCallback;
  
  /**
   * Constructor.
   * 
   * @param topicListeners The list of topicListeners
   * @param subscribeCallback The subscribe callback attached to the listeners.
   */
  public SubscribeRequest(List<ITopicListener> topicListeners, ISubscribeCallback subscribeCallback) {
    // Only modification through this field is blocked; the caller's list can still change it.
    this.listeners = Collections.unmodifiableList(topicListeners);
    this.subscribeCallback = subscribeCallback;
  }
}
