/*
 * Checks ConnectionUtil.resolveUrlLocation against a local JDK HttpServer that answers 302 for
 * three paths and 200 for all others. The resolved URL takes the redirect's path but keeps whether
 * the caller's URL ended in a slash. A redirect to another protocol raises an IOException.
 */
package com.valtevik.notifications.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * Redirects resolved by {@link ConnectionUtil}.
 */
public class ConnectionUtilTest {

  @Test
  public void redirectKeepsTheCallersTrailingSlash() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String url = "http://127.0.0.1:" + http.getAddress().getPort();
    http.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // /a redirects to /b/ and /c/ to /d, so the slash flips each way; /e points to https.
      String location = path.equals("/a") ? "/b/" : path.equals("/c/") ? "/d" : path.equals("/e") ? "https://x/" : null;
      if (location != null) {
        exchange.getResponseHeaders().add("Location", location);
      }
      // A length of -1 sends no response body.
      exchange.sendResponseHeaders(location == null ? 200 : 302, -1);
      exchange.close();
    });
    http.start();
    try {
      // /a has no trailing slash, so the /b/ target comes back as /b; in the next line, /c/ turns
      // /d into /d/.
      assertEquals(url + "/b", ConnectionUtil.resolveUrlLocation(url + "/a"));
      assertEquals(url + "/d/", ConnectionUtil.resolveUrlLocation(url + "/c/"));
      // A redirect to another protocol is not followed.
      assertThrows(IOException.class, () -> ConnectionUtil.resolveUrlLocation(url + "/e"));
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      http.stop(0);
    }
  }
}
