package com.valtevik.notifications.listeners;

import com.valtevik.notifications.SubscribeStatus;

import java.util.List;

/**
 * Subscribe call-back.
 *
 */
public interface ISubscribeCallback {
  /**
   * Subscribe/unsubscribe received.
   * @param status The subscription status.
   * @param topics Topics to update subscription state for.
   */
  void callback(SubscribeStatus status, List<String> topics);
}
