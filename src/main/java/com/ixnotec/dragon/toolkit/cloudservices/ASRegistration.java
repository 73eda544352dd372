/*
 * Registers a device with the account server over a GatewayConnection, then asks it for sessions
 * over that same connection. newRegistration builds the object, whose constructor opens the
 * connection, and queues a register message carrying the stored client id unless reset. The
 * receiver turns the server's reply into the registration listener's callback and saves the
 * returned client id to a file. Afterwards getSession keeps one pending session listener in a
 * shared field; the next non-registration message, or the connection closing, resolves and clears
 * it. Every callback runs on the handler created for the connection.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A device's registration at the account server: the server knows it by a client id, kept in the file
 * {@value #CLIENT_ID_FILE} so that later registrations of the device reuse it (unless reset). Sessions for the
 * gateway are asked for through it. The account server speaks the gateway's message protocol.
 */
class ASRegistration {
    static final String CLIENT_ID_FILE = "as_client_id";

    interface RegistrationListener {
        void onNewRegistrationSucceeded(ASRegistration registration);

        void onNewRegistrationFailed(ASError error);
    }

    private final GatewayConnection _connection;
    private String _clientId;
    private String _userId;
    /**
     * Holds at most one pending getSession request; a second call before the reply replaces it, so
     * only the latest listener hears back.
     */
    private ASSession.SessionListener _sessionListener;
    private boolean _released;

    private ASRegistration(String asHost, int asPort, final RegistrationListener listener, final FileManager fileMgr) {
        _connection = new GatewayConnection(asHost, asPort, Factory.createNMTHandler(), new GatewayConnection.Receiver() {
            // Set only once the server confirms registration; onClosed uses it to tell a failed
            // registration from a failed session request.
            private boolean _registered;

            @Override
            public void onMessage(Data.Dictionary message) {
                String kind = GatewayConnection.kind(message);
                if ("registered".equals(kind)) {
                    _registered = true;
                    _clientId = GatewayConnection.text(message, "client_id");
                    _userId = GatewayConnection.text(message, "user_id");
                    // Saved before the listener runs, so a later newRegistration without reset
                    // sends this same id.
                    saveClientId(fileMgr, _clientId);
                    listener.onNewRegistrationSucceeded(ASRegistration.this);
                } else if ("register_failed".equals(kind)) {
                    // Closing first sets the connection's closed flag, so its own later close
                    // notice is dropped and the listener hears only this rejection.
                    _connection.close();
                    listener.onNewRegistrationFailed(new ASError(ASError.REJECTED,
                            GatewayConnection.text(message, "error_text")));
                } else if (_sessionListener != null) {
                    // The field is cleared before calling out, so a listener that calls getSession
                    // again from inside its callback keeps its new request.
                    ASSession.SessionListener sessionListener = _sessionListener;
                    _sessionListener = null;
                    // Only a "session" reply succeeds; any other kind fails the request with
                    // REJECTED and the message's error_text.
                    if ("session".equals(kind)) {
                        sessionListener.onGetSessionSucceeded(new ASSession(GatewayConnection.text(message, "session_id")));
                    } else {
                        sessionListener.onGetSessionFailed(new ASError(ASError.REJECTED,
                                GatewayConnection.text(message, "error_text")));
                    }
                }
            }

            @Override
            public void onClosed(String reason) {
                // A close before "registered" fails the registration with CONNECTION_FAILED; after
                // it only a pending session request is failed, and with none pending the close is
                // silent.
                if (!_registered) {
                    listener.onNewRegistrationFailed(new ASError(ASError.CONNECTION_FAILED, reason));
                } else if (_sessionListener != null) {
                    ASSession.SessionListener sessionListener = _sessionListener;
                    _sessionListener = null;
                    sessionListener.onGetSessionFailed(new ASError(ASError.CONNECTION_FAILED, reason));
                }
            }
        });
    }

    /** Registers the device; the listener hears the outcome on the main thread. */
    static void newRegistration(String nmaid, String password, String deviceId, String platform, String asHost,
                                int asPort, RegistrationListener listener, boolean reset, FileManager fileMgr,
                                boolean enableSelfSignedCert, String certSummary, String certData,
                                NMTContext context) {
        // The constructor already queued the connect on the connection's single writer thread, so
        // this register message is written only after the socket is up.
        ASRegistration reg = new ASRegistration(asHost, asPort, listener, fileMgr);
        Data.Dictionary m = GatewayConnection.message("register");
        m.put("nmaid", nmaid);
        m.put("password", password);
        m.put("device_id", deviceId);
        m.put("platform", platform);
        m.put("self_signed", new Data.Boolean(enableSelfSignedCert));
        m.put("cert_summary", certSummary);
        m.put("cert_data", certData);
        // With reset the client id is sent as null; without it, the stored id, or null when none
        // is stored or it cannot be read.
        m.put("client_id", reset ? null : loadClientId(fileMgr));
        try {
            // A send that throws at once is reported here; a failed connect arrives later through
            // onClosed instead.
            reg._connection.send(m);
        } catch (IOException e) {
            listener.onNewRegistrationFailed(new ASError(ASError.CONNECTION_FAILED, e.getMessage()));
        }
    }

    /** Asks for a session (for the login, if any); the listener hears the outcome on the main thread. */
    void getSession(ThirdPartyLogin login, ASSession.SessionListener listener) {
        // A released registration or closed connection fails the request at once, leaving any
        // pending listener untouched.
        if (_released || _connection.isClosed()) {
            listener.onGetSessionFailed(new ASError(ASError.CONNECTION_FAILED, "registration released"));
            return;
        }
        Data.Dictionary m = GatewayConnection.message("get_session");
        m.put("client_id", _clientId);
        if (login != null) {
            m.put("login_provider", login.provider);
            m.put("login_token", login.token);
        }
        // Set before sending so the reply, which arrives later on the handler, finds it; cleared
        // again if sending throws.
        _sessionListener = listener;
        try {
            _connection.send(m);
        } catch (IOException e) {
            _sessionListener = null;
            listener.onGetSessionFailed(new ASError(ASError.CONNECTION_FAILED, e.getMessage()));
        }
    }

    /** The user id the account server gave the device; with a login, that of the login's user. */
    String getNuanceUserId(ThirdPartyLogin login) {
        // For user "u1" with provider "p" and token "t" this gives "u1/p:t".
        return login == null ? _userId : _userId + "/" + login.provider + ":" + login.token;
    }

    String getClientId() {
        return _clientId;
    }

    void release() {
        // Set before closing so getSession fails from now on; closing also drops any queued close
        // notice, so no listener hears of the release.
        _released = true;
        _connection.close();
    }

    private static String loadClientId(FileManager fileMgr) {
        // The id is a single writeUTF string; a null file manager, a missing file or a read error
        // all mean no stored id.
        if (fileMgr == null || !fileMgr.exists(CLIENT_ID_FILE)) {
            return null;
        }
        FileInputStream in = fileMgr.openFileForReading(CLIENT_ID_FILE);
        if (in == null) {
            return null;
        }
        try {
            return new DataInputStream(in).readUTF();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void saveClientId(FileManager fileMgr, String clientId) {
        // Nothing is written without a file manager or without an id, e.g. when the reply carried
        // no client_id.
        FileOutputStream out = fileMgr == null || clientId == null ? null : fileMgr.openFileForWriting(CLIENT_ID_FILE);
        if (out == null) {
            return;
        }
        try {
            new DataOutputStream(out).writeUTF(clientId);
            out.close();
        } catch (IOException e) {
            // Only logged: registration still succeeds, but a later registration cannot send this
            // id.
            Logger.error(ASRegistration.class, "Client id not saved", e);
        }
    }
}
