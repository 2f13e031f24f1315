package com.valtevik.notifications.listeners;

/**
 * Notified when the socket connection to the server opens or closes.
 */
public interface IClientConnectionListener {
	
	public enum ConnectionEvent {
		CONNECTED,
		DISCONNECTED;
	}
	
	/**
	 * Called when an Socket IO server is connected/disconnected.
	 * 
	 * @param connectionEvent The event.
	 */
	void stateChanged(ConnectionEvent connectionEvent);
}
