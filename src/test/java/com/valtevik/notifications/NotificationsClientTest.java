/*
 * Tests subscribers and senders end to end against the StubNotificationsServer shared through
 * TestSupport. They cover delivery of text and POJO messages, unsubscribing, refused
 * authentication, disconnecting, the checks made before any request reaches the server, expired
 * authorization tokens, and IdleClient. Tokens come from StubTokenProvider, signed with the
 * server's secret, or from provider(), which wraps two functions to produce missing, wrong-secret,
 * single-topic or expired tokens. connected() fails a test unless CONNECTED is heard within ten
 * seconds.
 */
package com.valtevik.notifications;

import static com.valtevik.notifications.TestSupport.sender;
import static com.valtevik.notifications.TestSupport.subscribe;
import static com.valtevik.notifications.TestSupport.subscriber;
import static com.valtevik.notifications.example.NotificationsExample.await;
import static com.valtevik.notifications.listeners.IClientConnectionListener.ConnectionEvent.CONNECTED;
import static com.valtevik.notifications.listeners.IClientConnectionListener.ConnectionEvent.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valtevik.notifications.TestSupport.Recorder;
import com.valtevik.notifications.connection.IdleClient;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.stubs.StubNotificationsServer;
import com.valtevik.notifications.stubs.StubTokenProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;

/**
 * Subscribers and senders against the stand-in server.
 */
public class NotificationsClientTest {

  /**
   * Tokens last one minute. Topics not listed in granted go into the token's denied claim, so
   * tokens() with no arguments allows no topic.
   */
  private static StubTokenProvider tokens(String... granted) {
    return new StubTokenProvider(StubNotificationsServer.SECRET, 60000, granted);
  }

  /** A token provider made of two functions, for the tests that need odd tokens. */
  private static ITokenProvider provider(Supplier<String> authentication, Function<String[], String> authorization) {
    return new ITokenProvider() {
      public String getAuthenticationToken() {
        return authentication.get();
      }

      public String getAuthorizationToken(String... topics) {
        return authorization.apply(topics);
      }
    };
  }

  /**
   * Each call makes a new socket, so the tests never share a client.
   */
  private static NotificationsSubscriber connected(ITokenProvider tokens) throws InterruptedException {
    NotificationsSubscriber subscriber = subscriber(tokens);
    assertTrue(await(subscriber, CONNECTED, subscriber::connect));
    return subscriber;
  }

  public static class Note {
    public String text = "hi";
  }

  @Test
  public void sentMessagesReachTheSubscribersOfTheirTopic() throws Exception {
    NotificationsSubscriber subscriber = connected(tokens("news"));
    Recorder news = new Recorder("news");
    // "secret" is not granted, so the status is NOT_ALLOWED with ["secret"]. "news" is still
    // subscribed, which the later delivery proves.
    assertEquals(Arrays.asList(SubscribeStatus.NOT_ALLOWED, Arrays.asList("secret")),
        subscribe(subscriber, news, new Recorder("secret")));

    // The sender is granted nothing; the stub server checks only authentication and the sender
    // parameter on "send", not topics.
    NotificationsSender sender = sender(tokens());
    assertTrue(await(sender, CONNECTED, sender::connect));
    CompletableFuture<String> response = new CompletableFuture<>();
    sender.sendMessage("news", "hello", (ok, error) -> response.complete(ok + " " + error));
    // The server's ack gives ok true and a null error.
    assertEquals("true null", response.get(10, TimeUnit.SECONDS));
    assertEquals(Arrays.asList("hello"), news.next());
    sender.sendMessage("news", new Note());
    // The POJO arrives as JSON text of its public fields.
    assertEquals(Arrays.asList("{\"text\":\"hi\"}"), news.next());
  }

  @Test
  public void unsubscribedListenerHearsNoMore() throws Exception {
    NotificationsSubscriber subscriber = connected(tokens("news", "sport"));
    Recorder news = new Recorder("news");
    Recorder sport = new Recorder("sport");
    // When every topic is granted, the status is SUCCESSFULL and the topic list is null.
    assertEquals(Arrays.asList(SubscribeStatus.SUCCESSFULL, null), subscribe(subscriber, news, sport));
    subscriber.unsubscribeTopicListener(news);

    NotificationsSender sender = sender(tokens());
    assertTrue(await(sender, CONNECTED, sender::connect));
    // "lost" is sent before "goal" on the same sender, so the empty-queue check after "goal"
    // arrives relies on that order.
    sender.sendMessage("news", "lost");
    sender.sendMessage("sport", "goal");
    assertEquals(Arrays.asList("goal"), sport.next());
    assertTrue(news.messages.isEmpty());
  }

  @Test
  public void authenticationRefusedDisconnects() throws Exception {
    // The stub server's verifier rejects a token signed with another secret and sends
    // "unauthorized", which ends the connection.
    NotificationsSubscriber wrongSecret = subscriber(new StubTokenProvider("another-secret", 60000));
    assertTrue(await(wrongSecret, DISCONNECTED, wrongSecret::connect));
    assertFalse(wrongSecret.isConnected());

    // Null tokens also end in DISCONNECTED rather than an exception from connect.
    NotificationsSubscriber noToken = subscriber(provider(() -> null, topics -> null));
    assertTrue(await(noToken, DISCONNECTED, noToken::connect));
    assertFalse(noToken.isConnected());
  }

  @Test
  public void disconnectClosesTheConnection() throws Exception {
    NotificationsSubscriber subscriber = connected(tokens());
    assertTrue(subscriber.isConnected());
    assertTrue(await(subscriber, DISCONNECTED, subscriber::disconnect));
    assertFalse(subscriber.isConnected());
  }

  @Test
  public void subscribeRefusedBeforeAskingTheServer() throws Exception {
    // Not connected: nothing here may need the server.
    NotificationsSubscriber subscriber = subscriber(tokens("news"));
    // An array works here only because the callback runs before subscribeTopicListener returns,
    // which the asserts just below rely on.
    Object[] answer = new Object[2];
    subscriber.subscribeTopicListener(new Recorder("secret"), (status, topics) -> {
      answer[0] = status;
      answer[1] = topics;
    });
    assertEquals(SubscribeStatus.NOT_ALLOWED, answer[0]);
    assertEquals(Arrays.asList("secret"), answer[1]);

    assertThrows(EmptyListException.class, () -> subscriber.subscribeTopicListener(null, (s, t) -> { }));
    assertThrows(EmptyListException.class,
        () -> subscriber.subscribeTopicsListeners(new ArrayList<>(), (s, t) -> { }));

    StubTokenProvider tokens = tokens("news", "sport");
    // The authorization token is built from the first topic only, so it covers "news" but not
    // "sport". The subscriber throws SubscribeException without being connected.
    NotificationsSubscriber oneTopicToken =
        subscriber(provider(tokens::getAuthenticationToken, topics -> tokens.getAuthorizationToken(topics[0])));
    assertThrows(SubscribeException.class,
        () -> subscribe(oneTopicToken, new Recorder("news"), new Recorder("sport")));
  }

  @Test
  public void expiredAuthorizationTokenIsReported() throws Exception {
    StubTokenProvider valid = tokens("news");
    // A negative lifetime gives a token that has already expired. The stub server answers code
    // "2", which the client reports as EXPIRED_TOKEN.
    StubTokenProvider expired = new StubTokenProvider(StubNotificationsServer.SECRET, -60000, "news");
    // The authentication token stays valid so connecting still succeeds; only the subscribe token
    // is expired.
    NotificationsSubscriber subscriber = connected(provider(valid::getAuthenticationToken, expired::getAuthorizationToken));
    assertEquals(Arrays.asList(SubscribeStatus.EXPIRED_TOKEN, Collections.singletonList("news")),
        subscribe(subscriber, new Recorder("news")));
  }

  @Test
  public void idleClientDisconnectsAndReconnects() throws Exception {
    NotificationsSubscriber subscriber = connected(tokens());
    IdleClient idle = new IdleClient(subscriber, 100);
    // Passing false to activeStateChanged disconnects and passing true reconnects; each change is
    // awaited through the client's connection events.
    assertTrue(await(subscriber, DISCONNECTED, () -> idle.activeStateChanged(false)));
    assertFalse(subscriber.isConnected());
    assertTrue(await(subscriber, CONNECTED, () -> idle.activeStateChanged(true)));
    assertTrue(subscriber.isConnected());
  }
}
