/*
 * Connects a transaction queue to the gateway lazily and routes each transaction's traffic by a
 * numeric id. canStartTransaction starts connect on first need, directly with an app key or after
 * an account session arrives, and openGateway sends the hello with ids and context configs.
 * Gateway replies go to received, which either settles the connection state or dispatches to the
 * Context registered under the message's tx number; lost fails every live context. A failed
 * connection is handed to the next transaction created, whose sends then throw the failure text,
 * and the state returns to DISCONNECTED so a later one reconnects.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cloud services over a gateway connection. It connects when a transaction waits: with the config's app key, or
 * with a session of the account server (through {@link AccountManager}) when the config has a password. Each running
 * transaction's command, parameters and audio go to the gateway tagged with the transaction's number; the gateway's
 * answers come back to it the same way. A failed connection fails the transaction waiting for it; the next one
 * connects again.
 */
class NmspCloudServices extends CloudServicesBase {
    /**
     * connect sets CONNECTING, then "connected" gives CONNECTED and any failure FAILED; FAILED
     * lasts until one transaction takes it.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int FAILED = 3;

    private final CloudConfig _config;
    private final AccountManager _accounts;
    /**
     * Live transactions by id; an entry leaves on a final result, an error, cancel or connection
     * loss.
     */
    private final Map<Integer, Context> _contexts = new HashMap<Integer, Context>();
    private GatewayConnection _connection;
    private int _state = DISCONNECTED;
    private String _failure;
    private String _sessionId;
    /**
     * Ids start at 1 and only grow, so a reply missing tx, read as 0, matches no context.
     */
    private int _nextId = 1;
    private boolean _released;

    NmspCloudServices(NMTContext context, CloudConfig config, ThirdPartyLoginRetriever loginRetriever) {
        super(Factory.createNMTHandler());
        _config = config;
        // No account manager when an app key is set; otherwise sessions come from the account
        // server using the config's credentials and a file manager under "cloudservices".
        _accounts = config.appKey != null ? null : new AccountManager(config.nmaid, config.password, config.asHost,
                config.asPort, config.deviceId, "Android", loginRetriever, false,
                Factory.createFileManager(context, null, null, "cloudservices", null), config.enableSelfSignedCert,
                config.certSummary, config.certData, context, _mainThreadHandler);
    }

    @Override
    public void release() {
        super.release();
        // Stops canStartTransaction from reconnecting and a session arriving later from opening a
        // gateway.
        _released = true;
        if (_connection != null) {
            // Closing drops the connection's queued messages and its close notice, so lost is not
            // called for this.
            _connection.close();
            _connection = null;
        }
        if (_accounts != null) {
            _accounts.release();
        }
        _state = DISCONNECTED;
        _sessionId = null;
    }

    @Override
    public String getSessionID() {
        return _sessionId;
    }

    @Override
    protected boolean canStartTransaction() {
        // Each call while DISCONNECTED starts a connect; while CONNECTING it reports not ready.
        // FAILED counts as ready so the waiting transaction can start and receive the failure.
        if (_state == DISCONNECTED && !_released) {
            connect();
        }
        return _state == CONNECTED || _state == FAILED;
    }

    @Override
    protected CommandContext createCommandContext(Transaction transaction) {
        transaction.setHandler(_mainThreadHandler);
        // The context gets the connection only while CONNECTED; in FAILED it gets null plus the
        // failure text, so its first send throws that text.
        Context ctx = new Context(_nextId++, transaction, _state == CONNECTED ? _connection : null, _failure);
        if (_state == FAILED) {
            // the waiting transaction takes the failure; the next one connects again
            _state = DISCONNECTED;
        } else {
            // Only contexts with a live connection are registered to receive replies.
            _contexts.put(ctx.id, ctx);
        }
        return ctx;
    }

    private void connect() {
        _state = CONNECTING;
        if (_accounts == null) {
            Data.Dictionary hello = GatewayConnection.message("connect");
            hello.put("app_key", new Data.Bytes(_config.appKey));
            openGateway(hello);
        } else {
            // Until this listener answers, _state stays CONNECTING so no second connect starts.
            _accounts.getSession(new ASSession.SessionListener() {
                @Override
                public void onGetSessionSucceeded(ASSession session) {
                    Data.Dictionary hello = GatewayConnection.message("connect");
                    hello.put("as_session", session.getSessionId());
                    openGateway(hello);
                }

                @Override
                public void onGetSessionFailed(ASError error) {
                    failed("account server: " + error);
                }
            });
        }
    }

    private void openGateway(Data.Dictionary hello) {
        if (_released) {
            return;
        }
        hello.put("nmaid", _config.nmaid);
        hello.put("app_name", _config.appName);
        hello.put("device_id", _config.deviceId);
        // Each NMTConfig goes under its name, e.g. an SSLConfig becomes configs.ssl with
        // self_signed, cert_summary and cert_data.
        if (_config.configs != null) {
            Data.Dictionary configs = new Data.Dictionary();
            for (NMTConfig c : _config.configs) {
                configs.put(c.getName(), c.getFields());
            }
            hello.put("configs", configs);
        }
        final GatewayConnection connection = new GatewayConnection(_config.gwHost, _config.gwPort,
                _mainThreadHandler, new GatewayConnection.Receiver() {
            @Override
            public void onMessage(Data.Dictionary message) {
                received(message);
            }

            @Override
            public void onClosed(String reason) {
                lost(reason);
            }
        });
        // Stored before sending so received and lost, which run later on the handler, use this
        // connection.
        _connection = connection;
        try {
            // The hello is queued right behind the connect, so it is the first frame written; a
            // connect failure comes back through lost while CONNECTING and becomes failed.
            connection.send(hello);
        } catch (IOException e) {
            failed(e.getMessage());
        }
    }

    private void received(Data.Dictionary message) {
        String kind = GatewayConnection.kind(message);
        if ("connected".equals(kind)) {
            // Kept for getSessionID until the connection is lost or released.
            _sessionId = GatewayConnection.text(message, "session_id");
            _state = CONNECTED;
            connectionStateChanged();
            return;
        }
        if ("connect_failed".equals(kind)) {
            // Closing first suppresses the connection's own close notice, so this failure is
            // reported once, through failed.
            _connection.close();
            failed(GatewayConnection.text(message, "error_text"));
            return;
        }
        // Other messages are routed by tx; replies for cancelled or finished transactions find
        // nothing and are dropped.
        Context ctx = _contexts.get(GatewayConnection.integer(message, "tx"));
        if (ctx == null) {
            return;
        }
        Transaction t = ctx.transaction;
        if ("transaction_id".equals(kind)) {
            t.handleTransactionId(GatewayConnection.text(message, "transaction_id"));
        } else if ("result".equals(kind)) {
            // Final when its final field is non-zero; the context is removed before the
            // transaction's handler runs. Missing contents become an empty dictionary.
            boolean last = GatewayConnection.integer(message, "final") != 0;
            if (last) {
                _contexts.remove(ctx.id);
            }
            Data.Dictionary contents = message.getDictionary("contents");
            t.handleResult(new TransactionResult(contents != null ? contents : new Data.Dictionary(), last));
        } else if ("error".equals(kind)) {
            // An error always ends the transaction, so its context is removed first.
            _contexts.remove(ctx.id);
            t.handleError(new TransactionError(GatewayConnection.integer(message, "type"),
                    GatewayConnection.integer(message, "code"), GatewayConnection.text(message, "text"),
                    GatewayConnection.text(message, "prompt")));
        }
    }

    private void failed(String reason) {
        Logger.error(this, "Connection failed: " + reason);
        // Kept for the next transaction's context, which turns it into the exception its sends
        // throw.
        _failure = reason;
        _state = FAILED;
        connectionStateChanged();
    }

    private void lost(String reason) {
        // A close while still CONNECTING is a connect failure, e.g. an unreachable host yields
        // FAILED with "cannot connect to ...".
        if (_state == CONNECTING) {
            failed(reason);
            return;
        }
        _state = DISCONNECTED;
        _sessionId = null;
        // Copied and cleared before calling out, so handlers that cancel or remove contexts do not
        // change the map being walked.
        Map<Integer, Context> live = new HashMap<Integer, Context>(_contexts);
        _contexts.clear();
        for (Context ctx : live.values()) {
            // Each live transaction gets a connection error with code 0 and the close reason; with
            // the state now DISCONNECTED, the next transaction reconnects.
            ctx.transaction.handleError(new TransactionError(TransactionError.TYPE_CONNECTION, 0, reason, null));
        }
    }

    /** The channel of one transaction; without a connection every send fails. */
    private final class Context implements CommandContext {
        final int id;
        final Transaction transaction;
        private final GatewayConnection _conn;
        private final String _failure;

        Context(int id, Transaction transaction, GatewayConnection conn, String failure) {
            this.id = id;
            this.transaction = transaction;
            _conn = conn;
            _failure = failure;
        }

        /**
         * Without a connection every send throws the stored failure or "not connected"; otherwise
         * the message is tagged with this context's id as tx.
         */
        private void send(Data.Dictionary message) throws IOException {
            if (_conn == null) {
                throw new IOException(_failure != null ? _failure : "not connected");
            }
            message.put("tx", id);
            _conn.send(message);
        }

        @Override
        public void sendCommand(String command, Data.Dictionary settings) throws Exception {
            Data.Dictionary m = GatewayConnection.message("command");
            m.put("command", command);
            m.put("settings", settings);
            send(m);
        }

        @Override
        public void sendDataParam(String key, Data.Dictionary value) throws Exception {
            Data.Dictionary m = GatewayConnection.message("param");
            m.put("name", key);
            m.put("value", value);
            send(m);
        }

        @Override
        public void sendAudioParam(String key) throws Exception {
            Data.Dictionary m = GatewayConnection.message("audio_param");
            m.put("name", key);
            send(m);
        }

        @Override
        public void sendAudioForParam(String key, AudioChunk chunk, boolean last) throws Exception {
            Data.Dictionary m = GatewayConnection.message("audio");
            m.put("name", key);
            // A null chunk or one without bytes sends no data field, e.g. a bare last=true that
            // just ends the stream.
            if (chunk != null && chunk.audioBytes != null) {
                m.put("data", new Data.Bytes(chunk.audioBytes));
            }
            m.put("last", new Data.Boolean(last));
            send(m);
        }

        @Override
        public void endCommand() throws Exception {
            send(GatewayConnection.message("end"));
        }

        @Override
        public void cancel() {
            // Removed first so any reply still in flight is dropped; cancel goes out only on an
            // open connection, and a send failure is only logged.
            _contexts.remove(id);
            if (_conn != null && !_conn.isClosed()) {
                try {
                    send(GatewayConnection.message("cancel"));
                } catch (IOException e) {
                    Logger.warn(this, "Cancel not sent: " + e.getMessage());
                }
            }
        }
    }
}
