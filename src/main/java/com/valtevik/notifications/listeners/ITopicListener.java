package com.valtevik.notifications.listeners;

import io.socket.emitter.Emitter;

/**
 * Listener on a topic.
 */
public interface ITopicListener extends Emitter.Listener {
	/**
	 * Topic (event name) this listener is registered for.
	 */
	String getTopic();
}
