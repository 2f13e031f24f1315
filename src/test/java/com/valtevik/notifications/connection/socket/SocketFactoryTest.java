/*
 * Tests SocketFactory.getSocket against a JDK HttpServer that is started before each test and
 * stopped after it. The server acts either as a redirecting front for the shared
 * StubNotificationsServer or as an HTTP proxy that demands Basic credentials. The tests also check
 * that a malformed URL gives an empty Optional instead of a socket.
 */
package com.valtevik.notifications.connection.socket;

import static com.valtevik.notifications.TestSupport.SERVER;
import static com.valtevik.notifications.TestSupport.info;
import static com.valtevik.notifications.example.NotificationsExample.await;
import static com.valtevik.notifications.listeners.IClientConnectionListener.ConnectionEvent.CONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtevik.notifications.NotificationsSubscriber;
import com.valtevik.notifications.connection.ProxyWithAuthInfo;
import com.valtevik.notifications.stubs.StubNotificationsServer;
import com.valtevik.notifications.stubs.StubTokenProvider;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sockets made by {@link SocketFactory}.
 */
public class SocketFactoryTest {
  private HttpServer http;

  @Before
  public void startHttp() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.start();
  }

  @After
  public void stopHttp() {
    http.stop(0);
  }

  private String httpUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  @Test
  public void redirectedSocketReachesTheNamespaceAndAuthenticates() throws Exception {
    http.createContext("/moved", exchange -> {
      // The redirect points to the stub server's base URL, with no path or namespace.
      exchange.getResponseHeaders().add("Location", SERVER.getUrl());
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    // The path given is wrong; the callback runs last and sets the right one.
    ISocket socket = SocketFactory.getSocket(info(httpUrl() + "/moved", "/wrong", null), false, true, false,
        options -> options.path = StubNotificationsServer.PATH + "/socket.io").get();
    // Reaching CONNECTED needs a successful "authenticate" on the namespace, so it shows the
    // redirect, path and namespace were all applied.
    NotificationsSubscriber subscriber =
        new NotificationsSubscriber(socket, new StubTokenProvider(StubNotificationsServer.SECRET, 60000));
    assertTrue(await(subscriber, CONNECTED, subscriber::connect));
    assertTrue(subscriber.isConnected());
  }

  @Test
  public void malformedUrlGivesNoSocket() {
    // The bracket is never closed, so the URL can't be parsed and the factory returns empty
    // instead of throwing.
    assertFalse(SocketFactory.getSocket(info("http://[bad", "/gw", null), false, false, true).isPresent());
  }

  @Test
  public void proxyIsAskedWithBasicCredentials() throws Exception {
    CompletableFuture<String> credentials = new CompletableFuture<>();
    // The handler plays the proxy. A request without Proxy-Authorization gets a 407 with a Basic
    // challenge, and the retry's header is captured and answered with 503, so the connection goes
    // no further.
    http.createContext("/", exchange -> {
      String given = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
      if (given == null) {
        exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
        exchange.sendResponseHeaders(407, -1);
      } else {
        credentials.complete(given);
        exchange.sendResponseHeaders(503, -1);
      }
      exchange.close();
    });
    // The proxy is this local server, so the socket's requests reach it instead of SERVER.
    ProxyWithAuthInfo proxy = new ProxyWithAuthInfo(Proxy.Type.HTTP, http.getAddress(), "user", "pass");
    ISocket socket = SocketFactory.getSocket(info(SERVER.getUrl(), "/gw", proxy), false, false, true).get();
    socket.connect();
    // The expected value is "Basic " followed by the Base64 of "user:pass" in UTF-8.
    assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes("UTF-8")),
        credentials.get(10, TimeUnit.SECONDS));
    // The socket is disconnected before the @After method stops the HTTP server.
    socket.disconnect();
  }
}
