package com.valtevik.notifications.connection;

/**
 * Receives active/inactive transitions, for example from a watch-dog that connects or disconnects
 * a client.
 */
public interface IActiveStateNotifier {
  /**
   * Send a notification when active state is changed.
   * @param isActive New active state.
   */
  void activeStateChanged(boolean isActive);
}
