package com.soldanor.ls_client;

/**
 * This class contains the information needed to open a connection to
 * Soldanor Server.<BR>
 * An instance of this class can be passed to the
 * {@link LSClient#openConnection LSClient.openConnection()} method, so as to
 * contain the information required to open a connection to the server.
 */
public class ConnectionInfo implements Cloneable {

  /**
   * Timeout in milliseconds to wait for the reply to a connection request
   * and to each read operation on the socket.<BR>
   * <B>Default: 15000</B>.
   */
  public long probeTimeoutMillis = 15000;

  /**
   * Minimum time interval between two consecutive probes, expressed in
   * milliseconds.<BR>
   * <B>Default: 2000</B>.
   */
  public long probeWarningMillis = 2000;

  /**
   * Time interval during which the servers must guarantee a continuous
   * transmission, expressed in milliseconds.<BR>
   * <B>Default: 0</B>.
   */
  public long keepaliveMillis = 0;

  /**
   * Timeout in milliseconds to wait for the reply to a recovery request.<BR>
   * <B>Default: 5000</B>.
   */
  public long reconnectionTimeoutMillis = 5000;

  /**
   * Tells the client to first try a streaming connection and to fall back
   * to a polling connection if streaming turns out not to work within the
   * time specified in the streamingTimeoutMillis parameter.<BR>
   * Ignored if isPolling is true.<BR>
   * <B>Default: true</B>.
   */
  public boolean enableStreamSense = true;

  /**
   * This parameter is used to limit the streaming usage, when
   * streamSense=true. See enableStreamSense.
   */
  public long streamingTimeoutMillis = 5000;

  /**
   * Content length before the a streaming session is closed.<BR>
   * <B>Default: 50000000</B>.
   */
  public int contentLength = 50000000;

  /**
   * The URL of Soldanor Server to be contacted for creating new session.
   */
  public String pushServerUrl = null;

  /**
   * The URL of Soldanor Server to be contacted for sending control
   * requests to existing sessions.
   */
  public String pushServerControlUrl = null;

  /**
   * User name and/or password for server login permission validation and
   * authentication.
   */
  public String user = null, password = null;

  /**
   * The name of the server adapter set hosting the adapter that will have to manage
   * the session. If null, the "DEFAULT" Adapter Set is used.
   */
  public String adapter = null;

  /**
   * If this parameter is true, the client connects directly in polling mode
   * and no streaming attempt (enableStreamSense) is made.<BR>
   * <B>Default: false</B>.
   */
  public boolean isPolling = false;

  /**
   * Polling interval in milliseconds, used when polling is in effect.
   */
  public long pollingMillis = 0;

  /**
   * Idle timeout for polls in milliseconds, used when polling is in effect.
   */
  public long pollingIdleMillis = 30000;

  /**
   * Connection constraints.
   */
  public ConnectionConstraints constraints = new ConnectionConstraints();

  /**
   * Returns the adapter set name set on this object.
   * If no adapter is configured, then "DEFAULT" is returned.
   * @return the adapter set name set on this object or "DEFAULT".
   */
  String getAdapterSet() {
    // A null adapter maps to "DEFAULT". That makes equals treat null and an explicit "DEFAULT" as
    // the same adapter set.
    return adapter != null ? adapter : "DEFAULT";
  }

  /**
   * Returns a string representation of this object.
   */
  public String toString() {
    // Prints only the server url and the constraints. User and password are left out.
    return this.pushServerUrl + " - " + this.constraints.toString();
  }

  /**
   * Builds and returns a copy of this object, including a copy of its
   * constraints.
   */
  public Object clone() {
    ConnectionInfo ci;
    try {
      ci = (ConnectionInfo) super.clone();
      // super.clone() is shallow. Constraints is the one mutable field, so it gets its own copy;
      // otherwise a change on the copy would show in the original. The String fields are immutable
      // and can be shared.
      ci.constraints = (ConnectionConstraints) ci.constraints.clone();
    }
    catch (CloneNotSupportedException e) {
      // Object.clone does not throw here because this class implements Cloneable. The null only
      // satisfies the checked exception.
      ci = null;
    }
    return ci;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * Two such objects are to be considered equal if they represent the same
   * connection characteristics, not just if they are referring to the same
   * memory location.
   * @return true if this object is equal to the obj argument, false otherwise.
   */
  public boolean equals(Object obj) {
    if (obj == this)
      return true;

    if (obj == null)
      return false;
    
    ConnectionInfo ci = (ConnectionInfo) obj;
    // Every setting counts, the password included. The adapter is compared through getAdapterSet,
    // so null and "DEFAULT" match.
    return ci.probeTimeoutMillis == this.probeTimeoutMillis &&
           ci.probeWarningMillis == this.probeWarningMillis &&
           ci.keepaliveMillis == this.keepaliveMillis &&
           ci.reconnectionTimeoutMillis == this.reconnectionTimeoutMillis &&
           ci.enableStreamSense == this.enableStreamSense &&
           ci.streamingTimeoutMillis == this.streamingTimeoutMillis &&
           ci.contentLength == this.contentLength &&
           ci.isPolling == this.isPolling &&
           ci.pollingMillis == this.pollingMillis &&
           ci.pollingIdleMillis == this.pollingIdleMillis &&
           equals(ci.pushServerUrl, this.pushServerUrl) &&
           equals(ci.pushServerControlUrl, this.pushServerControlUrl) &&
           equals(ci.user, this.user) &&
           equals(ci.password, this.password) &&
           equals(ci.getAdapterSet(), this.getAdapterSet()) &&
           equals(ci.constraints, this.constraints);
  }
  
  /**
   * Comparison that accepts nulls: two nulls are equal, and null against non-null is not.
   */
  private boolean equals(Object obj_1, Object obj_2) {
    return ((obj_1 == null && obj_2 == null) ||
            (obj_1 != null && obj_2 != null && obj_1.equals(obj_2)));
  }
}
