package com.valtevik.notifications.connection;

import java.net.Proxy;
import java.net.SocketAddress;

/**
 * A proxy that also carries the user and password to authenticate to it.
 */
public class ProxyWithAuthInfo extends Proxy {
  /**
   * The proxy user, null when the proxy needs no authentication.
   */
  private final String user;
  /**
   * The proxy password.
   */
  private final String pass;

  /**
   * Constructor.
   * 
   * @param type The proxy type.
   * @param address The proxy address.
   * @param user The proxy user, or null.
   * @param pass The proxy password.
   */
  public ProxyWithAuthInfo(Type type, SocketAddress address, String user, String pass) {
    // Proxy's constructor throws IllegalArgumentException for a DIRECT type or an address that is
    // not an InetSocketAddress.
    super(type, address);
    // Proxy.equals and hashCode are final and use only type and address, so the credentials do not
    // affect equality.
    this.user = user;
    this.pass = pass;
  }

  /**
   * @return The proxy user, null when the proxy needs no authentication.
   */
  public String getUser() {
    return user;
  }

  /**
   * @return The proxy password.
   */
  public String getPass() {
    return pass;
  }
}
