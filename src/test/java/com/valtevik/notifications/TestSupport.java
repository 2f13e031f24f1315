/*
 * Holds the fixtures that the client tests share. One StubNotificationsServer starts when the
 * class is first used and serves every test in the JVM. The class also provides factories for
 * subscribers and senders whose sockets point at that server, a helper that turns the asynchronous
 * subscribe callback into a blocking return value, and a Recorder listener that queues each
 * message it hears.
 */
package com.valtevik.notifications;

import com.valtevik.notifications.connection.IServerConnectionInfo;
import com.valtevik.notifications.connection.ProxyWithAuthInfo;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.connection.socket.SocketFactory;
import com.valtevik.notifications.listeners.ITopicListener;
import com.valtevik.notifications.stubs.StubNotificationsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server that the tests share, its clients, and a topic listener that records.
 */
public final class TestSupport {
  /** Started once, in-process, on a free port. */
  public static final StubNotificationsServer SERVER = startServer();

  private TestSupport() {}

  /**
   * Port 0 lets the server find a free port. The IOException is wrapped because a static
   * initializer cannot throw a checked exception, so a failure to start shows up as
   * ExceptionInInitializerError on first use.
   */
  private static StubNotificationsServer startServer() {
    try {
      StubNotificationsServer server = new StubNotificationsServer(0, StubNotificationsServer.SECRET);
      server.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Connection details for the stand-in's namespace at the given URL and path. */
  public static IServerConnectionInfo info(String url, String path, ProxyWithAuthInfo proxy) {
    // Tests pass a null proxy when they connect directly.
    return new IServerConnectionInfo() {
      public String getUrl() {
        return url;
      }

      public String getPath() {
        return path;
      }

      public String getNamespace() {
        return StubNotificationsServer.NAMESPACE;
      }

      public ProxyWithAuthInfo getProxy() {
        return proxy;
      }
    };
  }

  public static NotificationsSubscriber subscriber(ITokenProvider tokens) {
    return new NotificationsSubscriber(socket(false), tokens);
  }

  public static NotificationsSender sender(ITokenProvider tokens) {
    return new NotificationsSender(socket(true), tokens);
  }

  /**
   * Only the sender flag varies between the two factories. get() throws NoSuchElementException if
   * the factory returns an empty Optional, as it does for a malformed URL.
   */
  private static ISocket socket(boolean isSender) {
    return SocketFactory.getSocket(info(SERVER.getUrl(), StubNotificationsServer.PATH, null), isSender, false, true)
        .get();
  }

  /** Subscribes and returns what the callback got: the status, then the topics. */
  public static List<Object> subscribe(INotificationsSubscriber subscriber, ITopicListener... listeners)
      throws Exception {
    // Only the first callback completes the future, and a later one is ignored. A missing callback
    // fails the test with a TimeoutException after ten seconds.
    CompletableFuture<List<Object>> answer = new CompletableFuture<>();
    subscriber.subscribeTopicsListeners(Arrays.asList(listeners),
        (status, topics) -> answer.complete(Arrays.asList(status, topics)));
    return answer.get(10, TimeUnit.SECONDS);
  }

  /** A topic listener that keeps the arguments of each message it hears. */
  public static class Recorder implements ITopicListener {
    /**
     * The queue is unbounded and public, so tests can check that it is empty.
     */
    public final BlockingQueue<List<Object>> messages = new LinkedBlockingQueue<>();
    private final String topic;

    public Recorder(String topic) {
      this.topic = topic;
    }

    @Override
    public String getTopic() {
      return topic;
    }

    @Override
    public void call(Object... args) {
      // The arguments are wrapped in a list, so a message compares equal to Arrays.asList of the
      // expected values; a call with no arguments records an empty list.
      messages.add(Arrays.asList(args));
    }

    public List<Object> next() throws InterruptedException {
      // Returns null after ten seconds with no message, so an assertEquals fails rather than
      // hangs.
      return messages.poll(10, TimeUnit.SECONDS);
    }
  }
}
