package com.valtevik.notifications.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Message received and optionally merge a lot of trivial messages to a single one
 *
 */
public abstract class IMessageListenerCollapsable implements ITopicListener {
	/**
	 * Category
	 */
  private static final Logger logger = Logger.getLogger(IMessageListenerCollapsable.class.getName());
  
  /**
   * Interval in ms
   */
	private final int inactivityTime;
	/**
	 * Timer
	 */
  private Timer timer;
	/**
	 * Call arguments
	 */
  private Object[] callArgs;
	/**
	 * Last call timestamp
	 */
  private long lastCall = 0;

	/**
	 * @param interval Interval in ms
	 */
	public IMessageListenerCollapsable(int interval) {
	  this.inactivityTime = interval;
	  // The timer delivers the latest trivial arguments once the burst has been quiet for the
	  // interval.
	  this.timer = new Timer(interval, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The timer runs on the Swing thread, messages on the socket thread; both take this lock.
        synchronized (IMessageListenerCollapsable.this) {
          lastCall = System.currentTimeMillis();
          callFinal(callArgs);
        }
      }
    });
	  // One delivery per burst; the timer must not keep repeating.
	  this.timer.setRepeats(false);
	}
	
	/**
	 * Called when a message is received.  Trivial messages received within the interval
   * are "collapsed" to a single one.
	 * Non-trivial messages (with a non null first parameter) are allways passed. 
	 * @param args The message parameters.
	 */
  public final synchronized void call(Object... args) {
    boolean isTrivial = args == null 
        || args.length == 0 
        || args[0] == null;
    
    if (logger.isDebugEnabled()) {
      logger.debug("Message received on topic: \"" + getTopic() + "\". Trivial: " + isTrivial);
    }
    if (!isTrivial) {
      // All non-trivial messages invoke the call method.
      callFinal(args);
    } else {
      // Only the most recent trivial arguments are kept; earlier ones in the burst are dropped.
      callArgs = args;
      // The first trivial message after a quiet interval passes at once; later ones within
      // inactivityTime wait for the timer. For an interval of 1000 ms, messages at 0, 200 and 400
      // ms give a call at 0 and another at 1400 ms.
      if (!timer.isRunning() && System.currentTimeMillis() - lastCall > inactivityTime) {
        lastCall = System.currentTimeMillis();
        callFinal(callArgs);
      } else {
        // Each new trivial message pushes the delayed delivery back a full interval.
        timer.restart();
      }
    }
  }
  
  /**
   * Called with messages. Trivial messages comming in the configured time interval 
   * are collapsed to a single message. 
   * 
   * @param args The message arguments. Since this method is not called immediate and direct, 
   * the original function arguments may not be available.  Extend the class and keep them, if needed. 
   */
  public abstract void callFinal(Object... args);
}
