/*
 * Turns client operations into HTTP form posts to a push server and parses the server's line-based
 * text replies. A session starts with callSession, or callResync to bind a new stream to an
 * existing session, and readSessionId turns that stream's header lines into a PushServerProxyInfo
 * holding the session id, the control address and the rebind address. Later message, constraint,
 * subscription and delete calls post to the control address through one shared BatchManager, and
 * subscription and delete requests can be grouped between startControlBatch and closeControlBatch
 * or abortControlBatch. Control replies go through checkAnswer, while push-stream lines are read
 * with waitCommand and decoded with parsePushData. The cloned ConnectionInfo is shared state:
 * constraint calls replace its constraints, and readSessionId sets the batch limit used by later
 * requests.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class PushServerTranslator {
    private static Constants.PushServerQuery lsQuery = new Constants.PushServerQuery();
    private static Constants.PushServerPage lsPage = new Constants.PushServerPage();
    
    /**
     * streamLogger records raw lines read and connection closing; protLogger records
     * protocol-level events and the parameters sent.
     */
    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

    /**
     * A single manager per translator, so the request limit that readSessionId passes to it from a
     * RequestLimit header line applies to every control request sent after the session header is
     * read.
     */
    private final BatchManager batchManager = new BatchManager();

    /**
     * Holds the object returned by info.clone() in the constructor; slash trimming and later
     * constraint replacement assign fields on this object instead of on the constructor argument.
     */
    private final ConnectionInfo info;

    PushServerTranslator(ConnectionInfo info) throws PushConnException {
        // Work on the clone so that the trimming below does not assign fields on the caller's
        // ConnectionInfo.
        ConnectionInfo localInfo = (ConnectionInfo)info.clone();
        
        // check server URL
        if (localInfo.pushServerUrl == null) {
            throw new PushConnException("Connection property 'pushServerUrl' not set");
        }
        
        // remove trailing slashes if present
        while (localInfo.pushServerUrl.endsWith("/")) {
            // Every trailing slash is removed, one per pass, so that a URL ending in two slashes
            // loses both and appending "/soldanor/..." later yields a single separator; a URL made
            // only of slashes ends up as an empty string.
            int realLen = localInfo.pushServerUrl.length() - 1;
            localInfo.pushServerUrl = localInfo.pushServerUrl.substring(0, realLen); 
        }
        // The control URL is optional; when it stays null, readSessionId uses pushServerUrl as the
        // control address.
        if (localInfo.pushServerControlUrl != null) {
            while (localInfo.pushServerControlUrl.endsWith("/")) {
                int realLen = localInfo.pushServerControlUrl.length() - 1;
                localInfo.pushServerControlUrl = localInfo.pushServerControlUrl.substring(0, realLen); 
            }
        }
        
        this.info = localInfo;
    }
    
    InputStream callSession() throws PushServerException, PushUserException, IOException {
        
        // User and password are sent only when set, while the adapter set is always put, even if
        // getAdapterSet returns null.
        HashMap params = new HashMap();
          
        // content parameters
        if (info.user != null) {
            params.put("LS_user", info.user);
        }
        if (info.password != null) {
            params.put("LS_password", info.password);
        }
        params.put("LS_adapter_set", info.getAdapterSet());
          
        // Connection properties are added before the constraints; the two helpers write disjoint
        // keys, so the order does not change the resulting map.
        addConnectionProperties(params, info);
        addConstraints(params, info.constraints);
          
        String connectionUrl = info.pushServerUrl + "/soldanor/create_session.txt";
          
        HttpProvider provider = new HttpProvider(connectionUrl);
          
        protLogger.fine("Opening stream connection");
        if (protLogger.isLoggable(Level.FINER)) {
            // keep the password out of the log
            HashMap logParams = new HashMap(params);
            if (logParams.containsKey("LS_password")) {
                logParams.put("LS_password", "***");
            }
            protLogger.finer("Connection params: " + logParams);
        }
        
        // The returned stream is expected to begin with the header that readSessionId parses,
        // followed by push lines for waitCommand.
        return provider.doPost(params, true);
    }
    
    /**
     * Binds a new stream to the already open session at the rebind address, sending the session id
     * instead of user, password and adapter set, which is why the params can be logged unmasked.
     */
    InputStream callResync(PushServerProxy.PushServerProxyInfo pushInfo, ConnectionConstraints newConstraints)
    throws PushServerException, PushUserException, IOException {
        
        HashMap params = new HashMap();
          
        // content parameters
        
        params.put("LS_session", pushInfo.sessionId);
        
        // A non-null argument replaces the stored constraints so that they also apply to later
        // calls; null keeps the previously stored constraints.
        if (newConstraints != null) {
            info.constraints = (ConnectionConstraints)newConstraints.clone();
        }
        addConnectionProperties(params, info);
        addConstraints(params, info.constraints);
        
        String connectionUrl = pushInfo.rebindAddress + "/soldanor/bind_session.txt";
          
        HttpProvider provider = new HttpProvider(connectionUrl);
          
        protLogger.fine("Opening stream connection to rebind current session");
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Rebinding params: " + params);
        }
        
        return provider.doPost(params, true);
    }

    /**
     * Only the maximum bandwidth is translated; when it is null the parameter is left out of the
     * request.
     */
    private static void addConstraints(HashMap params,
            ConnectionConstraints constraints) {
        if (constraints.maxBandwidth != null) {
            params.put("LS_requested_max_bandwidth", constraints.maxBandwidth.toString());
        }
    }

    /**
     * Non-positive content length and keepalive are left out of the map.
     */
    private static void addConnectionProperties(HashMap params,
            ConnectionInfo properties) {
        if (properties.contentLength > 0) {
            params.put("LS_content_length", Integer.toString(properties.contentLength));
        }
        if (properties.keepaliveMillis > 0) {
            params.put("LS_keepalive_millis", Long.toString(properties.keepaliveMillis));
        }
        // In polling mode the polling interval is always sent, with any non-positive value sent as
        // "0" (for example pollingMillis of -5 gives "0"); the idle time is sent only when
        // positive and only in polling mode.
        if (properties.isPolling) {
            params.put("LS_polling", "true");
            if (properties.pollingMillis > 0) {
                params.put("LS_polling_millis", Long.toString(properties.pollingMillis));
            } else {
                params.put("LS_polling_millis", "0");
            }
            if (properties.pollingIdleMillis > 0) {
                params.put("LS_idle_millis", Long.toString(properties.pollingIdleMillis));
            }
        }
        // This flag is added on every call, so both create and bind requests carry it.
        params.put("LS_report_info", "true");
    }
    
    /**
     * Reads "Name:value" header lines until the first line that is blank after trimming; end of
     * stream before that blank line raises code 4, and values are taken untrimmed after the colon.
     */
    PushServerProxy.PushServerProxyInfo readSessionId(BufferedReader pushStream)
    throws PushServerException, IOException {
        
        String sessionId = null, controlHost = null;
        long keepaliveMillis = 0;
        
        String str;
        protLogger.fine("Reading stream connection info");
        for (;;) {
            str = pushStream.readLine();
            streamLogger.finest("Read info line: " + str);
            if (str == null) {
                throw new PushServerException(4);
            }
            if (str.trim().equals("")) {
                break;
            }
            else if (str.startsWith("SessionId:")) {
                // Repeated header lines overwrite earlier values, so the last occurrence wins.
                sessionId = str.substring("SessionId:".length());
            }
            else if (str.startsWith("ControlAddress:")) {
                controlHost = str.substring("ControlAddress:".length());
            }
            else if (str.startsWith("KeepaliveMillis:")) {
                // "KeepaliveMillis:5000" gives 5000, while "KeepaliveMillis: 5000" fails to parse
                // because of the leading space and raises code 7.
                String keepaliveMillisStr = str.substring("KeepaliveMillis:".length());
                try {
                    keepaliveMillis = Long.parseLong(keepaliveMillisStr);
                } catch (NumberFormatException e) {
                    throw new PushServerException(7);
                }
            }
            else if (str.startsWith("MaxBandwidth:")) {
                // ignored
            }
            else if (str.startsWith("RequestLimit:")) {
                String requestLimitStr = str.substring("RequestLimit:".length());
                int requestLimit;
                try {
                    requestLimit = Integer.parseInt(requestLimitStr);
                } catch (NumberFormatException e) {
                    throw new PushServerException(7);
                }
                streamLogger.finer("Using " + requestLimit + " as the request maximum length");
                // From here on the batch manager uses this limit for requests built after the
                // header is read.
                batchManager.setLimit(requestLimit);
            }
            else {
                protLogger.fine("Discarded unknown property: " + str); 
            }
        }
        // A header without SessionId raises code 7, even if every other line was valid.
        if (sessionId == null) {
            throw new PushServerException(7);
        }
        
        String controlAddress, rebindAddress;
        // The control address defaults to the configured control URL, falling back to the push
        // URL, while the rebind address always starts from the push URL.
        if (info.pushServerControlUrl != null) {
            controlAddress = info.pushServerControlUrl;
        }
        else {
            controlAddress = info.pushServerUrl;
        }
        rebindAddress = info.pushServerUrl;
        // A ControlAddress header replaces only the host of both addresses, keeping protocol, port
        // and path; for example host "b" applied to a configured URL with port 8080 and path
        // "/push" gives the same URL on host b, port 8080, path "/push". A configured URL that
        // cannot be parsed throws MalformedURLException, an IOException.
        if (controlHost != null) {
            URL ca = new URL(controlAddress);
            URL real_ca = new URL(ca.getProtocol(), controlHost, ca.getPort(), ca.getFile()); 
            controlAddress = real_ca.toExternalForm();
            URL ra = new URL(rebindAddress);
            URL real_ra = new URL(ra.getProtocol(), controlHost, ra.getPort(), ra.getFile()); 
            rebindAddress = real_ra.toExternalForm();
        }
        
        PushServerProxy.PushServerProxyInfo pspInfo = new PushServerProxy.PushServerProxyInfo(sessionId, controlAddress, rebindAddress, keepaliveMillis);
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Using info: " + pspInfo);
        }
        return pspInfo;
    }

    /**
     * Sends the message outside of any batch; an END reply is turned into code 7, and other reply
     * errors propagate from checkAnswer.
     */
    void callSendMessageRequest(PushServerProxy.PushServerProxyInfo pushInfo, String message)
    throws PushServerException, PushUserException, IOException {
        HashMap params = new HashMap();
        
        params.put("LS_session", pushInfo.sessionId);
        
        params.put("LS_message", message);
        
        String controlUrl = pushInfo.controlAddress + "/soldanor/send_message.txt";
        
        // The try starts only after this call, so if opening the request throws there is no reader
        // to close.
        BufferedReader answer = batchManager.getNotBatchedAnswer(controlUrl, params);
        try {
            checkAnswer(answer);
        } catch (PushEndException e) {
            throw new PushServerException(7);
        } finally {
            // The reader is closed on every exit, and a close failure is only logged so it cannot
            // mask the outcome of checkAnswer.
            try {
                streamLogger.finer("Closing message connection");
                answer.close();
            } catch (IOException e) {
                streamLogger.log(Level.FINER, "Error closing message connection", e);
            }
        }
    }
    
    void callConstrainRequest(PushServerProxy.PushServerProxyInfo pushInfo, ConnectionConstraints newConstraints)
    throws PushServerException, PushUserException, IOException {
        HashMap params = new HashMap();
        
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "constrain");

        // The stored constraints are replaced before the request is sent, so a later callResync
        // sends the new bandwidth even if this request fails.
        info.constraints = (ConnectionConstraints)newConstraints.clone();
        addConstraints(params, info.constraints);
        
        String controlUrl = pushInfo.controlAddress + "/soldanor/control.txt";
        
        BufferedReader answer = batchManager.getNotBatchedAnswer(controlUrl, params);
        try {
            checkAnswer(answer);
        } catch (PushEndException e) {
            throw new PushServerException(7);
        } finally {
            try {
                streamLogger.finer("Closing constrain connection");
                answer.close();
            } catch (IOException e) {
                streamLogger.log(Level.FINER, "Error closing constrain connection", e);
            }
        }
    }
    
    /**
     * Builds a single-table "add" request; optional table settings are sent only when set, and the
     * request may be deferred into a batch through doControlRequest.
     */
    void callTableRequest(PushServerProxy.PushServerProxyInfo pushInfo, String tableCode,
            TableManager table, BatchMonitor batch)
    throws PushServerException, PushUserException, IOException, SubscrException {
        HashMap params = new HashMap();
        
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "add");
        
        params.put("LS_table", tableCode);
        params.put("LS_id", table.getGroup());
        params.put("LS_mode", table.getMode());
        params.put("LS_schema", table.getSchema());
        
        if (table.getDataAdapter() != null) {
            params.put("LS_data_adapter", table.getDataAdapter());
        }
        if (table.getSelector() != null) {
            params.put("LS_selector", table.getSelector());
        }
        
        // A snapshot sends its distinct length when one is set, otherwise "true"; no snapshot
        // parameter is sent when snapshot is off.
        if (table.isSnapshot()) {
            if (table.getDistinctSnapshotLength() != null) {
                params.put("LS_Snapshot", table.getDistinctSnapshotLength().toString());
            }
            else {
                params.put("LS_Snapshot", "true");
            }
        }
        if (table.getStart() != null) {
            params.put("LS_start", table.getStart().toString());
        }
        if (table.getEnd() != null) {
            params.put("LS_end", table.getEnd().toString());
        }
        
        // Unfiltered takes precedence, so any max frequency is ignored for an unfiltered table.
        if (table.isUnfiltered()) {
            params.put("LS_requested_max_frequency", "unfiltered");
        }
        else if (table.getMaxFrequency() != null) {
            params.put("LS_requested_max_frequency", table.getMaxFrequency().toString());
        }
        
        if (table.getMaxBufferSize() != null) {
            params.put("LS_requested_buffer_size", table.getMaxBufferSize().toString());
        }
        
        doControlRequest(pushInfo, params, batch);
      }

    /**
     * Subscribes several items in one "add" request, numbering per-item keys from 1: with two
     * items the map gets LS_table1, LS_id1, LS_table2 and LS_id2, item i pairing with
     * tableCodes[i]. tableCodes needs at least getNumItems() entries, otherwise the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    void callItemsRequest(PushServerProxy.PushServerProxyInfo pushInfo, String[] tableCodes,
            VirtualTableManager table, BatchMonitor batch)
    throws PushServerException, PushUserException, IOException, SubscrException {
        HashMap params = new HashMap();
        
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "add");
        
        // Mode, schema and data adapter are sent once for the whole request, while the remaining
        // settings are repeated under each item's numbered key.
        params.put("LS_mode", table.getMode());
        params.put("LS_schema", table.getSchema());
        
        if (table.getDataAdapter() != null) {
            params.put("LS_data_adapter", table.getDataAdapter());
        }
        
        for (int i = 0; i < table.getNumItems(); i++) {
            params.put("LS_table" + (i+1), tableCodes[i]);
            params.put("LS_id" + (i+1), table.getItemName(i));
            
            if (table.getSelector() != null) {
                params.put("LS_selector" + (i+1), table.getSelector());
            }
            
            if (table.isSnapshot()) {
                if (table.getDistinctSnapshotLength() != null) {
                    params.put("LS_Snapshot" + (i+1), table.getDistinctSnapshotLength().toString());
                }
                else {
                    params.put("LS_Snapshot" + (i+1), "true");
                }
            }
            
            if (table.isUnfiltered()) {
                params.put("LS_requested_max_frequency" + (i+1), "unfiltered");
            }
            else if (table.getMaxFrequency() != null) {
                params.put("LS_requested_max_frequency" + (i+1), table.getMaxFrequency().toString());
            }
            
            if (table.getMaxBufferSize() != null) {
                params.put("LS_requested_buffer_size" + (i+1), table.getMaxBufferSize().toString());
            }
        }
        
        doControlRequest(pushInfo, params, batch);
    }

    /**
     * Removes tables in one "delete" request, numbering LS_table keys from 1; an empty array sends
     * only the session and operation.
     */
    void callDelete(String userId, PushServerProxy.PushServerProxyInfo pushInfo,
            String[] tableCodes, BatchMonitor batch)
    throws PushServerException, PushUserException, IOException, SubscrException {
        HashMap params = new HashMap();
        
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "delete");
        
        for (int i = 0; i < tableCodes.length; i++) {
            params.put("LS_table" + (i+1), tableCodes[i]);
        }
        
        doControlRequest(pushInfo, params, batch);
    }

    /**
     * Shared path for subscription and delete requests: the batch manager decides from the monitor
     * whether the request is sent now or added to the current batch, and the reply is checked the
     * same way as for unbatched calls.
     */
    private void doControlRequest(PushServerProxy.PushServerProxyInfo pushInfo, HashMap params, BatchMonitor batch)
    throws PushServerException, PushUserException, IOException, SubscrException {
        String controlUrl = pushInfo.controlAddress + "/soldanor/control.txt";
        
        BufferedReader answer = batchManager.getAnswer(controlUrl, params, batch);
        try {
            checkAnswer(answer);
        } catch (PushEndException e) {
            throw new PushServerException(7);
        } finally {
            try {
                // Batched replies come back as the batching provider's reader, so the "Closing"
                // message is logged only for real connections, although close is called on every
                // reader.
                if (!(answer instanceof BatchingHttpProvider.MyReader)) {
                    streamLogger.finer("Closing control connection");
                }
                answer.close();
            } catch (IOException e) {
                streamLogger.log(Level.FINER, "Error closing control connection", e);
            }
        }
    }

    /**
     * Builds the same control URL as doControlRequest so batched requests target that endpoint;
     * requests made with a batch monitor should follow this call and end with closeControlBatch or
     * abortControlBatch.
     */
    void startControlBatch(PushServerProxy.PushServerProxyInfo pushInfo) {
        String controlUrl = pushInfo.controlAddress + "/soldanor/control.txt";
        batchManager.startBatch(controlUrl);
    }
    
    void closeControlBatch() {
        batchManager.closeBatch();
    }
    
    void abortControlBatch() {
        batchManager.abortBatch();
    }
    
    /**
     * The first line decides the outcome: "OK" returns with the rest of the reply unread, "ERROR"
     * reads a code line and a message line, "END" reads an optional code line, "SYNC ERROR" raises
     * code 8, and any other line raises code 5 carrying that line. End of stream before any line
     * raises code 6.
     */
    void checkAnswer(BufferedReader answer)
    throws IOException, PushServerException, PushUserException, PushEndException {
        String notif = answer.readLine();
        streamLogger.finest("Read answer: " + notif);
        
        if (notif == null) {
            throw new PushServerException(6);
        }
        else if (notif.equals("OK")) {
            protLogger.fine("Request successful");
        }
        else if (notif.equals("ERROR")) {
            // A missing code line raises code 4, while a missing message line falls back to
            // "Request refused"; for example the lines "ERROR", "17", "bad" produce
            // PushUserException(17, "bad").
            String code = answer.readLine();
            streamLogger.finest("Read error code: " + code);
            if (code == null) {
                throw new PushServerException(4);
            }
            String msg = answer.readLine();
            streamLogger.finest("Read error message: " + msg);
            if (msg == null) {
                msg = "Request refused";
            }
            
            int errCode;
            try {
                errCode = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                protLogger.log(Level.FINER, "Error in received answer", e);
                // A non-numeric error code raises code 5 carrying the code text rather than a user
                // exception.
                throw new PushServerException(5, code);
            }
            
            throw new PushUserException(errCode, msg);
        }
        else if (notif.equals("END")) {
            // Here the end code sits on its own line, unlike on the push stream where waitCommand
            // reads it after a space on the same line; a missing or empty line gives an end
            // exception without a code.
            String endCodeStr = answer.readLine();
            if (endCodeStr == null || endCodeStr.length() == 0) {
                streamLogger.finest("Read end with no code");
                throw new PushEndException();
            }
            try {
                int endCode = Integer.parseInt(endCodeStr);
                streamLogger.finest("Read end with code: " + endCode);
                throw new PushEndException(endCode);
            } catch (NumberFormatException e) {
                protLogger.log(Level.FINER, "Error in received answer", e);
                throw new PushServerException(5, endCodeStr);
            }
        }
        else if (notif.equals("SYNC ERROR")) {
            throw new PushServerException(8);
        }
        else {
            throw new PushServerException(5, notif);
        }
    }
    
    /**
     * @return a pushData received from the Server, or null if the line carries no data.
     */
    String waitCommand(BufferedReader pushStream)
    throws IOException, PushLengthException, PushServerException, PushEndException {
        String pushData;
        // End of stream is reported as a plain IOException, while empty and PROBE lines return
        // null so the caller can simply read the next line.
        pushData = pushStream.readLine();
        if (streamLogger.isLoggable(Level.FINEST)) {
            streamLogger.finest("Read data: " + pushData);
        }
        if (pushData == null) {
            throw new IOException();
        }
        else if (pushData.length() == 0) {
            protLogger.warning("Unexpected empty line; ignored");
            pushData = null;
        }
        else if (pushData.equals("PROBE")) {
            protLogger.finest("Got probe event");
            pushData = null;
        }
        else if (pushData.startsWith("LOOP")) {
            // "LOOP" alone gives 0 and "LOOP 3000" gives 3000, while "LOOPX" or a non-numeric
            // value raises code 5 carrying the whole line; every LOOP line ends in
            // PushLengthException carrying the holding time.
            String holdingMillisStr = pushData.substring("LOOP".length());
            long holdingMillis;
            if (holdingMillisStr.length() == 0) {
                holdingMillis = 0;
            }
            else if (holdingMillisStr.charAt(0) == ' ') {
                try {
                    holdingMillis = Long.parseLong(holdingMillisStr.substring(1));
                } catch (NumberFormatException e) {
                    throw new PushServerException(5, pushData);
                }
            }
            else {
                throw new PushServerException(5, pushData);
            }
            // Zero is logged as the content-length limit being reached, any other value as the
            // delay before the next poll.
            if (holdingMillis == 0) {
                protLogger.fine("Got notification for response content length reached");
            }
            else {
                protLogger.finer("Poll completed; next in " + holdingMillis + " ms");
            }
            throw new PushLengthException(holdingMillis);
        }
        else if (pushData.startsWith("END")) {
            // "END" alone gives an end exception without a code and "END 41" one with code 41; any
            // other text after END raises code 5.
            String endCodeStr = pushData.substring("END".length());
            if (endCodeStr.length() == 0) {
                protLogger.fine("Got notification for server originated connection closure with no code");
                throw new PushEndException();
            }
            else if (endCodeStr.charAt(0) == ' ') {
                try {
                    int endCode = Integer.parseInt(endCodeStr.substring(1));
                    protLogger.fine("Got notification for server originated connection closure with code " + endCode);
                    throw new PushEndException(endCode);
                } catch (NumberFormatException e) {
                    throw new PushServerException(5, pushData);
                }
            }
            else {
                throw new PushServerException(5, pushData);
            }
        }
        
        return pushData;
    }


    /**
     * Two line shapes are accepted: "table,item|v1|v2..." carries values, and "table,item,EOS" or
     * "table,item,OV<n>" carries an end-of-snapshot or overflow notice.
     */
    ServerUpdateEvent parsePushData(String pushData)
    throws PushServerException {
        int start, infoSep;
        
        ServerUpdateEvent event;
        String pushLineInfo = null, itemCode;
                
        start = pushData.indexOf('|');
        // header info reported with '|' if some data follows, ',' otherwise
        if (start == -1) {
            // lastIndexOf keeps any commas in the item part, so "3,1,EOS" splits into "3,1" and
            // "EOS"; a line with neither '|' nor ',' raises code 5.
            infoSep = pushData.lastIndexOf(',');
            if (infoSep == -1) {
                throw new PushServerException(5, pushData);
            }
            itemCode = pushData.substring(0, infoSep);
            pushLineInfo = pushData.substring(infoSep + 1);
        }
        else {
            itemCode = pushData.substring(0, start);
        }
        
        int sep;
        String tableCode;
        // The table code ends at the first comma, so "3,1" gives table "3" and item "1", and an
        // item part without any comma raises code 5.
        sep = itemCode.indexOf(',');
        if (sep == -1) {
            throw new PushServerException(5, pushData);
        }
        tableCode = itemCode.substring(0, sep);
        itemCode = itemCode.substring(sep + 1);
        
        if (pushLineInfo != null) {
            if (pushLineInfo.equals("EOS")) {
                event = new ServerUpdateEvent(tableCode, itemCode, true);
            }
            else if (pushLineInfo.startsWith("OV")) {
                // "OV12" gives an overflow of 12; any parse failure, caught broadly, raises code 5
                // carrying the whole line.
                try {
                    String over = pushLineInfo.substring("OV".length());
                    int overflow = Integer.parseInt(over);
                    event = new ServerUpdateEvent(tableCode, itemCode, overflow);
                } catch (Exception e) {
                    throw new PushServerException(5, pushData);
                }
            }
            else {
                throw new PushServerException(5, pushData);
            }
        }
        else {
            event = new ServerUpdateEvent(tableCode, itemCode);        
            // header info not reported, at least a '|' is present
            while (start < pushData.length()) {
                int pos = pushData.indexOf('|', start + 1);
                if (pos == -1) {
                    pos = pushData.length();
                }
                
                if (pos == start + 1) {
                    event.addValue(ServerUpdateEvent.UNCHANGED);
                }
                else {
                    String value =  pushData.substring(start + 1, pos);
                    // A lone '$' means an empty string and a lone '#' means null; otherwise a
                    // leading '$' or '#' is stripped, so "$$" decodes to "$".
                    if (value.length() == 1 && value.charAt(0) == '$') {
                        event.addValue("");
                    }
                    else if (value.length() == 1 && value.charAt(0) == '#') {
                        event.addValue(null);
                    }
                    else if (value.charAt(0) == '$' || value.charAt(0) == '#') {
                        event.addValue(deUNIcode(value.substring(1)));
                    }
                    else {
                        event.addValue(deUNIcode(value));
                    }
                }
                
                start = pos;
            }
            if (protLogger.isLoggable(Level.FINEST)) {
                protLogger.finest("Read " + event);
            }
        }
        return event;
    }
    
    /**
     * Copies text up to each backslash, which must be followed by 'u' and four hex digits; the
     * decoded character is written over the backslash in the array and those six characters are
     * replaced by that one character. A backslash without a full escape after it raises code 5
     * carrying the source text.
     */
    private static String deUNIcode(String src) throws PushServerException {
          int len = src.length();
          char[] chars = src.toCharArray();
          int i, base = 0;
          StringBuffer trg = new StringBuffer( len );
          
          for (;;) {
              
              i = base;
              while ( i<len && chars[i] != '\\' ) {
                i++;
              }
              // Example: "a", an escape with hex 0041, then "b" (eight chars) decodes 0041 to 65,
              // writes 'A' at index 1, appends "aA", sets base to 7, then appends "b" after the
              // scan, giving "aAb".
              if ( i < len ) {
                if ( i+6 <= len  && chars[i+1] == 'u' ) {
                    String  s = new String( chars, i+2, 4 );
                    int     val;
                    try
                    {
                        val = Integer.parseInt( s, 16 );
                        chars[i] = (char)val;
                    }
                    catch ( Exception e ) {
                        protLogger.log(Level.FINER, "Encoding error in received answer");
                        throw new PushServerException(
                                5, src);
                    }
                }
                else {
                    protLogger.log(Level.FINER, "Encoding error in received answer");
                    throw new PushServerException(
                            5, src);
                }
                trg.append( chars, base, i+1 - base );
                base=i+6;
              }
              else
                break;
          }
          // Appends whatever follows the last escape; when no backslash occurs this is the whole
          // input, so the result is never longer than the source.
          trg.append( chars, base, i - base );
          
          return trg.toString();
        }
}
