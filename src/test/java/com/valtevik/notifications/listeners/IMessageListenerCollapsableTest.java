/*
 * Feeds an IMessageListenerCollapsable, built with 300, a burst of calls and records each
 * callFinal in a queue. A call with no arguments passes at once, as does a real message such as
 * "real". Calls whose first argument is null are held back, and a later one replaces an earlier
 * one, so "second" is never delivered while "last" arrives once, later. No further delivery
 * follows.
 */
package com.valtevik.notifications.listeners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Trivial messages collapsed by {@link IMessageListenerCollapsable}.
 */
public class IMessageListenerCollapsableTest {

  @Test
  public void trivialBurstCollapsesAndRealMessagesPass() throws Exception {
    BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    IMessageListenerCollapsable listener = new IMessageListenerCollapsable(300) {
      @Override
      public String getTopic() {
        return "news";
      }

      @Override
      public void callFinal(Object... args) {
        calls.add(args);
      }
    };
    listener.call();
    listener.call(null, "second");
    listener.call("real");
    listener.call(null, "last");
    // The first call, with no arguments, is passed on straight away.
    assertArrayEquals(new Object[0], calls.poll());
    assertArrayEquals(new Object[] {"real"}, calls.poll());
    // Both null-first calls are still held at this point.
    assertNull(calls.poll());
    // The held call arrives later, carrying the newest arguments.
    assertArrayEquals(new Object[] {null, "last"}, calls.poll(5, TimeUnit.SECONDS));
    // Nothing else arrives within 600 ms, so the held calls produced exactly one delivery.
    assertNull(calls.poll(600, TimeUnit.MILLISECONDS));
  }
}
