/*
 * Runs a complete round trip against a StubNotificationsServer at the given URL. It builds
 * connection info from the server's path and namespace constants and one token provider that
 * grants only "news". It then connects a subscriber socket and a sender socket, subscribes
 * listeners for "news" and "secrets", sends a text and a POJO to "news", waits for both
 * deliveries, unsubscribes and disconnects. Each step waits on a latch before the next, so
 * subscribing finishes before anything is sent. The await helper is also used by the tests.
 */
package com.valtevik.notifications.example;

import com.valtevik.notifications.IClient;
import com.valtevik.notifications.NotificationsSender;
import com.valtevik.notifications.NotificationsSubscriber;
import com.valtevik.notifications.connection.IServerConnectionInfo;
import com.valtevik.notifications.connection.socket.SocketFactory;
import com.valtevik.notifications.listeners.IClientConnectionListener.ConnectionEvent;
import com.valtevik.notifications.listeners.ITopicListener;
import com.valtevik.notifications.stubs.StubNotificationsServer;
import com.valtevik.notifications.stubs.StubTokenProvider;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library: subscribes to two topics, sends to one and prints what happens.
 */
public class NotificationsExample {

  /** A POJO sent as JSON text. */
  public static class Note {
    public String text = "hello as POJO";
    public int count = 2;
  }

  /** A listener that prints what it receives on its topic. */
  static ITopicListener listener(String topic, CountDownLatch received) {
    return new ITopicListener() {
      @Override
      public String getTopic() {
        return topic;
      }

      @Override
      public void call(Object... args) {
        System.out.println("received on " + topic + ": " + Arrays.toString(args));
        // Both listeners count down one shared latch, so any two deliveries release it, whichever
        // listeners hear them.
        received.countDown();
      }
    };
  }

  /** Runs the action and waits until the client's listeners hear the event. */
  public static boolean await(IClient client, ConnectionEvent event, Runnable action) throws InterruptedException {
    CountDownLatch heard = new CountDownLatch(1);
    // The listener is registered before the action runs, so an event fired during or just after
    // the action is still counted. It stays on the client after the wait.
    client.addConnectionListener(e -> {
      // Other events are ignored; while waiting for DISCONNECTED, a CONNECTED event does not
      // release the latch.
      if (e == event) {
        heard.countDown();
      }
    });
    action.run();
    // Returns false instead of throwing when ten seconds pass without the event.
    return heard.await(10, TimeUnit.SECONDS);
  }

  /**
   * @param args The stand-in server's URL, http://127.0.0.1:3000 by default.
   */
  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "http://127.0.0.1:3000";
    IServerConnectionInfo info = new IServerConnectionInfo() {
      public String getUrl() {
        return url;
      }

      public String getPath() {
        return StubNotificationsServer.PATH;
      }

      public String getNamespace() {
        return StubNotificationsServer.NAMESPACE;
      }
    };
    // The tokens are valid for 60000 ms and grant only "news", so the callback reports "secrets"
    // as not allowed and only "news" can receive.
    StubTokenProvider tokens = new StubTokenProvider(StubNotificationsServer.SECRET, 60000, "news");
    NotificationsSubscriber subscriber = new NotificationsSubscriber(SocketFactory.getSocket(info).get(), tokens);
    NotificationsSender sender =
        new NotificationsSender(SocketFactory.getSocket(info, true, true, true).get(), tokens);
    // The two awaits run left to right, so the sender connects only after the subscriber's wait
    // ends; a fully successful run prints "connected: true true".
    System.out.println("connected: " + await(subscriber, ConnectionEvent.CONNECTED, subscriber::connect) + " "
        + await(sender, ConnectionEvent.CONNECTED, sender::connect));

    // Two messages, the text and the Note, are expected, and both go to "news".
    CountDownLatch received = new CountDownLatch(2);
    ITopicListener news = listener("news", received);
    CountDownLatch subscribed = new CountDownLatch(1);
    subscriber.subscribeTopicsListeners(Arrays.asList(news, listener("secrets", received)), (status, topics) -> {
      System.out.println("subscribe status: " + status + " " + topics);
      subscribed.countDown();
    });
    // The result is ignored; after ten seconds the run carries on without the subscription
    // confirmed.
    subscribed.await(10, TimeUnit.SECONDS);

    // The stub server acknowledges a send only when an ack is requested, so only this send gets a
    // printed response.
    sender.sendMessage("news", "hello as text",
        (ok, error) -> System.out.println("server response: " + ok + " " + error));
    sender.sendMessage("news", new Note());
    System.out.println("all received: " + received.await(10, TimeUnit.SECONDS));

    subscriber.unsubscribeTopicListener(news);
    System.out.println("disconnected: " + await(subscriber, ConnectionEvent.DISCONNECTED, subscriber::disconnect)
        + " " + await(sender, ConnectionEvent.DISCONNECTED, sender::disconnect));
    // Ends the process even if socket threads are still running.
    System.exit(0);
  }
}
