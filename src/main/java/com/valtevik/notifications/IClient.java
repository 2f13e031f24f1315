package com.valtevik.notifications;

import com.valtevik.notifications.listeners.IClientConnectionListener;

/**
 * General interface for a Notifications client application.
 */
public interface IClient {

  /**
   * Event of successfully connecting to a notification server.
   */
  String CONNECT_EVENT = "connect";

  /**
   * Event to authenticate the client to the server.
   */
  String AUTHENTICATE_EVENT = "authenticate";

  /**
   * Event indicating that the client is authenticated by the server.
   */
  String AUTHENTICATED_EVENT = "authenticated";

  /**
   * Event indicating that the client was not authenticated by the server.
   */
  String UNAUTHORIZED_EVENT = "unauthorized";

  /**
   * Connect to the notifications server.
   */
  void connect();

  /**
   * Disconnect from the notifications server.
   */
  void disconnect();

  /*
   * @return true if the client is connected and authenticated
   */
  boolean isConnected();

  /**
   * Register a connection listener.
   * 
   * @param connectionListener The listener.
   */
  void addConnectionListener(IClientConnectionListener connectionListener);

  /**
   * Remove a connection listener.
   * 
   * @param connectionListener The listener.
   */
  void removeConnectionListener(IClientConnectionListener connectionListener);

}
