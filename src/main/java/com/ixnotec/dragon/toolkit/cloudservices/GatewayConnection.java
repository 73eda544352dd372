/*
 * Runs one TCP connection that exchanges length-framed PDX messages. The constructor queues
 * connect on a single writer thread, and sends queue on that same thread, so frames go out in call
 * order and only after connecting. Connect starts a daemon reader thread that decodes each frame
 * and posts it to the handler. Every failure goes through closed, which posts at most one onClosed
 * to the receiver; the _closed flag, set by close, stops later deliveries, sends and close
 * notices.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.nmsp.client2.sdk.components.core.pdx.PdxMessage;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A socket to the gateway (or the account server) carrying messages: each a dictionary written as PDX through
 * {@link PdxConverter}, framed by its length (4 bytes, big-endian). Connecting, writing and reading happen on
 * background threads; what arrives is handed to the receiver on the given handler.
 */
class GatewayConnection {
    /**
     * Connect gives up after ten seconds and reports through closed.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    interface Receiver {
        void onMessage(Data.Dictionary message);

        /** The connection failed or ended; no more messages come. */
        void onClosed(String reason);
    }

    private final String _host;
    private final int _port;
    private final NMTHandler _handler;
    private final Receiver _receiver;
    private final ExecutorService _writer;
    private volatile Socket _socket;
    /**
     * Set by close and read by the writer and reader threads and by posted tasks, hence volatile.
     */
    private volatile boolean _closed;
    /**
     * Only touched on the writer thread, set by connect and used by queued sends.
     */
    private DataOutputStream _out;

    GatewayConnection(String host, int port, NMTHandler handler, Receiver receiver) {
        _host = host;
        _port = port;
        _handler = handler;
        _receiver = receiver;
        _writer = Executors.newSingleThreadExecutor();
        _writer.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    private void connect() {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(_host, _port), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            _socket = socket;
            // Set only after the socket connects; sends queued behind a failed connect find it
            // null and drop their frame.
            _out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(in);
                }
            }, "gateway-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            closed("cannot connect to " + _host + ":" + _port + ": " + e.getMessage());
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                // A frame is a 4-byte big-endian length then that many bytes, e.g. length 5
                // followed by five PDX bytes; readFully blocks until all have arrived.
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                final Data.Dictionary message = PdxConverter.dictionaryFromPdx(PdxMessage.decode(frame));
                // Posted rather than delivered here, so the receiver runs only on the handler; the
                // check at delivery drops messages read before a close.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!_closed) {
                            _receiver.onMessage(message);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // End of stream or a socket closed by close also ends the loop here; after close the
            // posted notice finds _closed set and is dropped.
            closed("connection ended: " + e.getMessage());
        }
    }

    private void closed(final String reason) {
        Logger.debug(this, reason);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first notice reaches the receiver, and none if close came first; close
                // runs before onClosed so the receiver already sees the connection closed.
                if (!_closed) {
                    close();
                    _receiver.onClosed(reason);
                }
            }
        });
    }

    /** Queues a message; throws if the connection is closed. */
    void send(Data.Dictionary message) throws IOException {
        // Checked and encoded on the caller's thread, so a send after close fails at once instead
        // of being queued.
        if (_closed) {
            throw new IOException("connection closed");
        }
        final byte[] frame = PdxMessage.encode(PdxConverter.dictionaryToPdx(message, PdxMessage.RESOURCE));
        _writer.execute(new Runnable() {
            @Override
            public void run() {
                // The frame is dropped when connect failed or close came first; the failure itself
                // is reported through closed.
                if (_out == null || _closed) {
                    return;
                }
                try {
                    _out.writeInt(frame.length);
                    _out.write(frame);
                    _out.flush();
                } catch (IOException e) {
                    closed("write failed: " + e.getMessage());
                }
            }
        });
    }

    boolean isClosed() {
        return _closed;
    }

    void close() {
        if (_closed) {
            return;
        }
        // The flag takes effect at once: frames still queued see it and are not written, and the
        // socket is closed on the writer thread after them.
        _closed = true;
        _writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_socket != null) {
                        _socket.close();
                    }
                } catch (IOException ignored) {
                }
            }
        });
        // The queued close task still runs; the executor then stops, and send's _closed check
        // keeps new frames from being queued.
        _writer.shutdown();
    }

    /** A message of the given kind. */
    static Data.Dictionary message(String kind) {
        Data.Dictionary message = new Data.Dictionary();
        message.put("msg", kind);
        return message;
    }

    static String kind(Data.Dictionary message) {
        Data.String kind = message.getString("msg");
        // A message without a msg string has kind "", matching no kind test.
        return kind == null ? "" : kind.value;
    }

    static String text(Data.Dictionary message, String key) {
        Data.String value = message.getString(key);
        return value == null ? null : value.value;
    }

    static int integer(Data.Dictionary message, String key) {
        Data.Integer value = message.getInt(key);
        // A missing integer reads as 0, e.g. a result without "final" counts as not final, and a
        // missing "tx" gives 0, an id NmspCloudServices never assigns.
        return value == null ? 0 : value.value;
    }
}
