package com.soldanor.ls_client;

import java.util.logging.Logger;

/**
 * The class that represents a client application connected to Soldanor
 * Server. Most operations require an open session.<BR>
 */
public class LSClient {
  
  // Default logger used to trace client behaviors.
  private static Logger actionsLogger  = Logger.getLogger("com.soldanor.ls_client.actions");

  // Handler to hook up to the connection thread
  private ServerManager connManager;

  // Handler to hook up listeners behavior to the ServerManager thread
  private MyServerListener asyncListener;

  // The listener set on the connManager
  private ConnectionListener connListener;

  // Mutex used to avoid openConnection() and closeConnection() interleaving
  private final Object connMutex = new Object();

  // Mutex for the internal data structures.
  private final Object stateMutex = new Object();

  // Phase handling to avoid old managers can interact with the current ones
  // during an openConnection/closeConnection sequence.
  private int phase = 0;

  // An additional handler used only to hook up to the connection thread while 
  // using streamsense.
  private LSClient subClient = null;

  /**
   * Creates a connection to take place with the specified parameters. The
   * connection can be closed using the closeConnection() method.
   * A previous connection is closed before applying the new one.<BR>
   * Note that if no Adapter Set name is specified in the ConnectionInfo object
   * parameter, the "DEFAULT" Adapter Set name is assigned.<BR>
   * @param connInfo An object containing the connection information.
   * @param listener The listener to receive events from the client.
   * @exception PushConnException If it was not possible to connect to the
   * server specified in the connection information.
   * @exception PushServerException If the connection is denied by the server.
   * @exception PushUserException If the credentials are refused by the server.
   * @see #closeConnection()
   */
  public void openConnection(ConnectionInfo connInfo, ConnectionListener listener)
      throws PushConnException, PushServerException, PushUserException {

    // The caller's object is copied first. Later changes to it do not reach this connection, and
    // setting isPolling below does not change the caller's object.
    ConnectionInfo myConnInfo = (ConnectionInfo) connInfo.clone();

    synchronized (this.connMutex) {
      // Runs under connMutex, so opens and closes from different threads cannot interleave. Java
      // monitors are reentrant, so closeConnection taking connMutex again does not deadlock.
      closeConnection();

      // Stream-sense: a second client tries streaming on a background thread, and myListener
      // reports whether streaming answered within streamingTimeoutMillis. On a timeout this call
      // falls back to a polling client.
      if (myConnInfo.enableStreamSense && !myConnInfo.isPolling) {
        final LSClient _this = this;
        final LSClient testClient = new LSClient();
        final ExtConnectionListener myListener = new ExtConnectionListener(listener);
        final ConnectionInfo mySubInfo = (ConnectionInfo) myConnInfo.clone();
        // With stream-sense off, the nested openConnection takes the plain branch instead of
        // starting another test client.
        mySubInfo.enableStreamSense = false;
        Thread connector = new Thread() {
          public void run() {
            try {
              // Exceptions are dropped because the result reaches the waiting thread only through
              // myListener.
              testClient.openConnection(mySubInfo, myListener);
            }
            catch (Exception pce) {
            }
          }
        };
        connector.start();
        boolean streamTimeout = myListener.waitStreamingTimeoutAnswer(myConnInfo.streamingTimeoutMillis);
        // Streaming worked. The test client is registered as subClient before myListener is
        // flushed and started. Calls made from the caller's listener during the flush then already
        // route to it, not to the "Connection closed" path.
        if (!streamTimeout) {
          synchronized (_this.stateMutex) {
            _this.subClient = testClient;
          }
          myListener.flushAndStart();
        }
        else {
          // Streaming did not answer in time. The test client is closed on its own thread so that
          // this call does not wait for its shutdown.
          myListener.abort();

          Thread closer = new Thread() {
            public void run() {
              testClient.closeConnection();
            }
          };
          closer.start();

          LSClient pollClient = new LSClient();
          // This changes only this call's private copy. With isPolling set, the nested open skips
          // stream-sense. If it throws, subClient stays unset and the exception reaches the
          // caller.
          myConnInfo.isPolling = true;
          pollClient.openConnection(myConnInfo, listener);
          
          synchronized (_this.stateMutex) {
            _this.subClient = pollClient;
          }
        }
      }
      else {

        // The new listener is bound to phase + 1. That phase only becomes current when the manager
        // is published below, so a close in between makes the listener inactive.
        int nextPhase;
        synchronized (this.stateMutex) {
          nextPhase = this.phase + 1;
        }

        MyServerListener serverListener = new MyServerListener(this, listener, nextPhase);

        boolean ok = false;
        try {
          ServerManager newManager = new ServerManager(myConnInfo, serverListener);
          // connect() runs without stateMutex. If it throws, nothing has been registered yet.
          newManager.connect();

          // up to here no manager threads have been started
          // therefore the new objects are not yet registered   
          synchronized (this.stateMutex) {
            // All four fields change in one stateMutex block. Readers never see a listener of one
            // phase paired with a manager of another.
            this.connListener = listener;
            this.asyncListener = serverListener;
            this.phase = nextPhase;
            this.connManager = newManager;
            ok = true;
          }
          // Manager threads start only after publishing, so they find their listener's phase
          // already current.
          newManager.start();
          
        }
        finally {
          // ok is still false if the constructor, connect() or the publishing failed. The listener
          // is then closed with no active listener, and the exception still reaches the caller.
          if (!ok)
            serverListener.onClosed(null);
        }
      }
    }
  }

  /**
   * Closes the existing connection and the session opened on the server if any.
   * Tables still subscribed are notified of their unsubscription.
   * @see #openConnection(ConnectionInfo, ConnectionListener)
   */
  public void closeConnection() {
    
    // Copy of the old manager and listener, because in meantime
    // the methods could change references of the globals   
    ConnectionListener activeListener = null;
    ServerManager closingManager = null;
    MyServerListener closeListener = null;
    LSClient closingSubClient = null;

    // connMutex makes a close from another thread wait until any openConnection in progress has
    // finished.
    synchronized (this.connMutex) {
      synchronized (this.stateMutex) {
        // With a sub-client this object has no manager of its own. Only the reference is dropped,
        // and the sub-client is closed below.
        if (this.subClient != null) {
          closingSubClient = this.subClient;
          this.subClient = null;
        }
        else if (this.connManager == null) {
          // Nothing is open, so a second close does nothing.
          return;
        }
        else {
          // For any openConnection call still in progress (if any) now the
          // newly created listener and manager will come out inactive after
          // waiting.
          this.phase++;
          // Once the phase has been bumped, getActiveListener returns null for the old phase, so
          // the closing manager can no longer reach the caller's listener.
          closingManager = this.connManager;
          activeListener = this.connListener;
          closeListener = this.asyncListener;
          this.connManager = null;
          this.connListener = null;
          this.asyncListener = null;
        }
      }
    }

    // The slow shutdown and the notifications run after this method's locks are released. Other
    // threads reading state are not blocked meanwhile.
    if (closingSubClient != null) {
      closingSubClient.closeConnection();
    }
    else {
      // Tables still subscribed when close() returns are told of their unsubscription before the
      // connection listener gets onClosed.
      TableManager[] zombieTables = closingManager.close();
      for (int i = 0; i < zombieTables.length; i++) {
        TableManager info = zombieTables[i];
        info.notifyUnsub();
      }
      closeListener.onClosed(activeListener);
    }
  }

  // Get the ServerManager to issue operations on.
  private ServerManager getConnManager()
      throws SubscrException {

    // Delegates to the sub-client when one is set, so every operation follows whichever client
    // stream-sense kept. With nothing open it throws SubscrException; callers either pass it on or
    // treat it as a no-op.
    synchronized (this.stateMutex) {
      if (this.subClient != null) {
        return this.subClient.getConnManager();
      }
      if (this.connManager == null) {
        throw new SubscrException("Connection closed");
      }
      return this.connManager;
    }
  }

  // Get the ConnectionListener on currPhase or null.
  ConnectionListener getActiveListener(int currPhase) {

    // Only the current phase gets the listener. A manager from a closed or replaced connection
    // gets null.
    synchronized (this.stateMutex) {
      if (this.subClient != null) {
        return this.subClient.getActiveListener(currPhase);
      }
      if (currPhase == this.phase) {
        return this.connListener;
      }
      return null;
    }
  }

  /**
   * Sends a message to the open session.<BR>
   * If no session is open, the message is silently discarded.
   * @param message The message to send to the opened session.
   * @exception PushConnException If something went wrong on peer to peer
   * communication.
   * @exception PushServerException In case of "heavy" server failures.
   * @exception PushUserException If the server refuses the service
   */
  public void sendMessage(String message)
      throws PushConnException, PushServerException, PushUserException {
    
    ServerManager currConnManager;
    try {
      // No session: the message is dropped silently, as documented.
      currConnManager = getConnManager();
    }
    catch (SubscrException e) {
      return;
    }

    try {
      // A PhaseException means the manager was closed in the meantime. It is handled like no
      // session, so the message is dropped.
      currConnManager.sendMessage(message);
    }
    catch (PhaseException e) {
    }
  }

  /**
   * Modifies the connection constraints of the session.
   * If no session is open, nothing is done.
   * @param constraints The constraints to be used.
   * @exception PushConnException If there are network problems.
   * @exception PushServerException If the server refuses the operation.
   * @see #openConnection(ConnectionInfo, ConnectionListener)
   */
  public void changeConstraints(ConnectionConstraints constraints)
      throws PushConnException, PushServerException {

    ServerManager currConnManager;
    try {
      currConnManager = getConnManager();
    }
    catch (SubscrException e) {
      return;
    }

    // As in sendMessage, a manager closed in the meantime makes this a silent no-op.
    try {
      currConnManager.changeConstraints(constraints);
    }
    catch (PhaseException e) {
    }
  }

  /**
   * Adds a simple table to the session.
   * @param simpleTableInfo An object containing table information.
   * @param listener The listener to be notified of table events.
   * @return A key to later uniquely identify the table.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #unsubscribeTable(SubscribedTableKey)
   * @see #closeConnection()
   */
  public SubscribedTableKey subscribeTable(SimpleTableInfo simpleTableInfo, SimpleTableListener listener)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    // Unlike sendMessage, subscribing with no session throws SubscrException.
    ServerManager currConnManager = getConnManager();

    TableManager tableInfo = new SimpleTableManager(simpleTableInfo, listener);
    try {
      return currConnManager.subscrTable(tableInfo, true);
    }
    catch (PhaseException e) {
      // A manager closed during the call is reported the same way as no session.
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Adds an extended table to the session.
   * @param extTableInfo An object containing table information.
   * @param listener The listener to be notified of table events.
   * @return A key to later uniquely identify the table.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #unsubscribeTable(SubscribedTableKey)
   * @see #closeConnection()
   */
  public SubscribedTableKey subscribeTable(ExtendedTableInfo extTableInfo, ExtendedTableListener listener)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    ServerManager currConnManager = getConnManager();

    TableManager tableInfo = new ExtendedTableManager(extTableInfo, listener);
    try {
      return currConnManager.subscrTable(tableInfo, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Adds a simple table to the session.
   * @param simpleTableInfo An object containing table information.
   * @param listener The listener to be notified of table events.
   * @param commandLogic Whether command logic is to be applied to the table.
   * @return A key to later uniquely identify the table.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #unsubscribeTable(SubscribedTableKey)
   * @see #closeConnection()
   */
  public SubscribedTableKey subscribeTable(SimpleTableInfo simpleTableInfo, HandyTableListener listener, boolean commandLogic)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    ServerManager currConnManager = getConnManager();
    TableManager tableInfo = new FullTableManager(simpleTableInfo, listener, commandLogic);
    try {
      return currConnManager.subscrTable(tableInfo, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Adds an extended table to the session.
   * @param extTableInfo An object containing table information.
   * @param listener The listener to be notified of table events.
   * @param commandLogic Whether command logic is to be applied to the table.
   * @return A key to later uniquely identify the table.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #unsubscribeTable(SubscribedTableKey)
   * @see #closeConnection()
   */
  public SubscribedTableKey subscribeTable(ExtendedTableInfo extTableInfo, HandyTableListener listener, boolean commandLogic)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    ServerManager currConnManager = getConnManager();
    TableManager tableInfo = new FullTableManager(extTableInfo, listener, commandLogic);
    try {
      return currConnManager.subscrTable(tableInfo, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Adds the items of the given table to the session as separate tables,
   * with a single operation.
   * @param extTableInfos An object containing table information.
   * @param listener The listener to be notified of table events.
   * @return An array of keys to uniquely identify the new tables.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #batchRequests(int)
   * @see #unsubscribeTables(SubscribedTableKey[])
   * @see #closeConnection()
   */
  public SubscribedTableKey[] subscribeItems(ExtendedTableInfo extTableInfos, ExtendedTableListener listener)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    ServerManager currConnManager = getConnManager();
    VirtualTableManager tableInfo = new VirtualTableManager(extTableInfos, listener);    
    try {
      return currConnManager.subscrItems(tableInfo, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Adds the items of the given table to the session as separate tables,
   * with a single operation.
   * @param extTableInfos An object containing table information.
   * @param listener The listener to be notified of table events.
   * @return An array of keys to uniquely identify the new tables.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #batchRequests(int)
   * @see #unsubscribeTables(SubscribedTableKey[])
   * @see #closeConnection()
   */
  public SubscribedTableKey[] subscribeItems(ExtendedTableInfo extTableInfos, FastItemsListener listener)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    ServerManager currConnManager = getConnManager();
    VirtualTableManager tableInfo = new VirtualTableManager(extTableInfos, listener);
    try {
      return currConnManager.subscrItems(tableInfo, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Adds the items of the given table to the session as separate tables,
   * with a single operation.
   * @param extTableInfos An object containing table information.
   * @param listener The listener to be notified of table events.
   * @return An array of keys to uniquely identify the new tables.
   * @exception SubscrException If no session is open.
   * @exception PushServerException
   * @exception PushUserException
   * @exception PushConnException
   * @see #batchRequests(int)
   * @see #unsubscribeTables(SubscribedTableKey[])
   * @see #closeConnection()
   */
  public SubscribedTableKey[] subscribeItems(ExtendedTableInfo extTableInfos, HandyTableListener listener)
      throws SubscrException, PushServerException, PushUserException, PushConnException {

    ServerManager currConnManager = getConnManager();
    VirtualTableManager tableInfo = new VirtualTableManager(extTableInfos, listener);
    try {
      return currConnManager.subscrItems(tableInfo, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Forces a table to be unsubscribed on the server, without detaching
   * it from the session and without notifying its listener.
   * @param tableKey A key to uniquely identify the table.
   * @exception SubscrException If there are problems with the session.
   * @exception PushServerException If a 'heavy' Server error is
   * returned.
   * @exception PushConnException If something went wrong on peer to peer
   * communication.
   */
  public void forceUnsubscribeTable(SubscribedTableKey tableKey)
      throws SubscrException, PushServerException, PushConnException {

    ServerManager currConnManager = getConnManager();    
    // A key with a null value is ignored without error. false leaves the table attached and its
    // listener is not notified, unlike unsubscribeTable.
    if (tableKey.getKeyValue() != null) {
      SubscribedTableKey[] tableKeys = new SubscribedTableKey[1];
      tableKeys[0] = tableKey;
      try {
        currConnManager.unsubscrTables(tableKeys, false);
      }
      catch (PhaseException e) {
        throw new SubscrException("Connection closed");
      }
    }
  }

  /**
   * Removes a table from the session and notifies its listener of the
   * unsubscription.
   * @param tableKey A key to uniquely identify the table.
   * @exception SubscrException If no session is open or the table is not
   * found.
   * @exception PushServerException If a 'heavy' Server error is returned.
   * @exception PushConnException If something went wrong on peer to peer
   * communication.
   * @see #subscribeTable(SimpleTableInfo, SimpleTableListener)
   */
  public void unsubscribeTable(SubscribedTableKey tableKey)
      throws SubscrException, PushServerException, PushConnException {

    ServerManager currConnManager = getConnManager();

    if (tableKey.getKeyValue() != null) {
      SubscribedTableKey[] tableKeys = new SubscribedTableKey[1];
      tableKeys[0] = tableKey;

      // The table is detached before the listener is notified and before the server request. It
      // therefore stops being tracked even if that request fails.
      TableManager[] infos = currConnManager.detachTables(tableKeys);
      if (infos[0] == null) {
        try {
          // An empty unsubscribe request is still issued before "Table not found" is thrown. A
          // PhaseException from it is ignored because the method throws anyway.
          currConnManager.unsubscrTables(new SubscribedTableKey[0], true);
        }
        catch (PhaseException e) {
        }
        throw new SubscrException("Table not found");
      }
      // The listener hears of the unsubscription before the server request, so it is notified even
      // if that request then throws.
      infos[0].notifyUnsub();
      
      try {
        currConnManager.unsubscrTables(tableKeys, true);
      }
      catch (PhaseException e) {
        throw new SubscrException("Connection closed");
      }
    }
  }

  /**
   * Removes one or more tables from the session. Tables that are not
   * found are ignored.
   * @param tableKeys An array of keys to uniquely identify the tables.
   * @exception SubscrException If no session is open.
   * @exception PushServerException If a 'heavy' Server error is returned.
   * @exception PushConnException If something went wrong on peer to peer
   * communication.
   * @see #subscribeItems(ExtendedTableInfo, ExtendedTableListener)
   * @see #unsubscribeTable(SubscribedTableKey) 
   */
  public void unsubscribeTables(SubscribedTableKey[] tableKeys)
      throws SubscrException, PushServerException, PushConnException {

    ServerManager currConnManager = getConnManager();

    // The result is read as aligned index by index with tableKeys, with null where a key was not
    // found.
    TableManager[] infos = currConnManager.detachTables(tableKeys);

    int found = 0;
    for (int i = 0; i < infos.length; i++) {
      if (infos[i] != null) {
        infos[i].notifyUnsub();
        found++;
      }
    }

    // For example, keys [a, b, c] where b is not found give found = 2 and foundTableKeys = [a, c].
    // If none is found, an empty array is still sent.
    SubscribedTableKey[] foundTableKeys = new SubscribedTableKey[found];
    int curr = 0;
    for (int i = 0; i < infos.length; i++) {
      if (infos[i] != null) {
        foundTableKeys[curr] = tableKeys[i];
        curr++;
      }
    }

    try {
      currConnManager.unsubscrTables(foundTableKeys, true);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Enables batch mode, so that the following requests can be sent
   * to the server as a unit.
   * @param eventsLimit The maximum number of commands to be queued and submitted in
   * one request to the server. If &lt;= 0, an unlimited number of requests can
   * be processed in a unit.
   * @exception SubscrException If no session is open.
   * @see #unbatchRequest
   * @see #closeBatch
   */
  public void batchRequests(int eventsLimit)
      throws SubscrException {
    
    ServerManager currConnManager = getConnManager();

    try {
      // An eventsLimit <= 0 asks for an unlimited batch. A manager closed meanwhile is reported as
      // "Connection closed".
      currConnManager.batchRequests(eventsLimit);
    }
    catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Turns off the batch mode.<BR>
   * This method can be called also when no session is open; in that case
   * nothing is done. The same is true for the 
   * {@link #closeBatch() closeBatch()} method.
   * @see #batchRequests
   * @see #closeBatch
   */
  public void unbatchRequest() {    
       
    try {
      ServerManager currConnManager = getConnManager();
      // Only a missing session is absorbed here. Anything else unbatchRequest throws still
      // propagates.
      currConnManager.unbatchRequest();
    }
    catch (SubscrException e) {
      // do nothing -- This is acceptable
      actionsLogger.finer("Unbatch request received with no open session");
    } 
  }

  /**
   * Issues all buffered requests.<BR>
   * Note that this method can be called also when no session is open; in that
   * case nothing is done. The same is true for the 
   * {@link #unbatchRequest() unbatchRequest()} method.
   * @see #batchRequests
   * @see #unbatchRequest
   */
  public void closeBatch() {
    
    try {
      ServerManager currConnManager = getConnManager();
      // Like unbatchRequest, this does nothing with no session open.
      currConnManager.closeBatch();
    }
    catch (SubscrException e) {
      // do nothing -- This is acceptable
      actionsLogger.finer("Unbatch request received with no open session");
    }
  }
}
