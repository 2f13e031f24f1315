package com.valtevik.notifications.connection.socket;

import io.socket.emitter.Emitter;

/**
 * Wrapper for io.socket.client.Socket.
 */
public interface ISocket {
  /**
   * Wrapper for io.socket.client.Socket#connect()
   */
	void connect();
	
  /**
   * Wrapper for io.socket.client.Socket#disconnect().
   */
  void disconnect();
	
  /**
   * True only while the underlying socket reports connected.
   */
  boolean isConnected();
	
  /**
   * Returns this socket so registrations can be chained.
   */
  ISocket on(String topic, Emitter.Listener listener);
	
  /**
   * Removes all listeners for the topic.
   */
  void off(String topic);
	
  /**
   * Remove a specified listener.
   * @param topic The listener's topic.
   * @param fn Listener to remove.
   */
  void off(String topic, Emitter.Listener fn);
  
	/**
	 * Sends an event with its arguments to the server.
	 */
	void emit(String eventName, Object... args);
	
	/**
	 * Session id assigned by the server; available only once connected.
	 */
	String getId();
}
