package com.valtevik.notifications.connection;

import com.valtevik.notifications.IClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Active/inactive watch-dog which will try to connect/disconnect the client 
 * depending on it's state and a predefined idle time.
 */
public class IdleClient implements IActiveStateNotifier {
	/**
	 * Category
	 */
  private static final Logger logger = Logger.getLogger(IdleClient.class.getName());
  
  /**
   * Time out for disconnection
   */
	private final Timer disconnectTimer;
	/**
	 * Wrapped client
	 */
  private IClient client;
  
  
	/**
	 * Constructor.
	 * @param client Client to disconnect at transition to idle state.
   * @param idleTime Idle time in milliseconds.
	 */
	public IdleClient(IClient client, int idleTime) {
	  this.client = client;
	  // The Swing timer fires on the event dispatch thread after idleTime ms of continuous
	  // inactivity; each firing disconnects once and stops itself.
	  disconnectTimer = new Timer(idleTime, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        logger.debug("client disconnect timer exceded -> disconnect now...");
        client.disconnect();
        disconnectTimer.stop();
      }
    });
	}
	
	/**
	 * When active state changed send it to the client.
	 * @param isActive New active state.
	 */
	@Override
  public void activeStateChanged(boolean isActive) {
    if (logger.isDebugEnabled()) {
      logger.debug("client stateChanged event received to " + (isActive ? "active" : "inactive"));
    }
    if (isActive) {
      if (!client.isConnected()) {
        try {
          // Connection failures are only logged so the state change still stops the pending
          // disconnect timer.
          client.connect();
        } catch (Exception e) {
          logger.error(e, e);
        }
      }
      // If timer is started, allways stop it.
      disconnectTimer.stop();
    } else if (!disconnectTimer.isRunning()) {
      // If in inactive state and timer is not started start it again with recent time settings.
      disconnectTimer.restart();
    } else {
      // If timer is already started, keep it running.
      disconnectTimer.start();
    }
  }
}
