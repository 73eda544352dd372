/*
 * Opens one loopback server socket on the first start() call, and a daemon accept thread hands
 * each accepted socket to its own daemon thread running a Connection. A Connection reads frames
 * prefixed by an int length, turns each into a dictionary, and acts on its "msg" value. A
 * connection must succeed at "connect" before its "command" messages open transactions, which are
 * keyed by "tx". Each transaction gathers params and audio frames until "end" hands it to process,
 * or "cancel" drops it; messages naming an unknown tx are ignored. The registrations, account
 * sessions, word lists and id counter are static, so every connection shares them, and the class
 * lock guards them.
 */
package cloudgateway;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.nmsp.client2.sdk.components.core.pdx.PdxMessage;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tonecode.ToneCode;

/**
 * Stand-in for the cloud gateway and the account server the toolkit's cloud services talk to (they can't be had).
 * It listens on a loopback port ({@link #start()}) and speaks the toolkit's gateway protocol: length-framed PDX
 * dictionaries, each naming its kind in "msg". Everything it answers is computed from what it is sent:
 * <ul>
 * <li>account server: "register" (nmaid and password needed) gives a client and user id, "get_session" a session
 * id that "connect" then accepts in place of an app key;</li>
 * <li>NCS_ASR_CMD, NMDP_ASR_CMD, NDSP_ASR_APP_CMD: the streamed Speex audio is decoded and read with the shared
 * {@link ToneCode}; the text comes back as NCS choices, as binary or text dictation results, or as text results
 * with the service's "appserver_results" (context tag, language, recognized text, the app server data echoed);
 * audio holding no tone code is a query error (type 3);</li>
 * <li>NDSP_APP_CMD: the service's "appserver_results" for the request;</li>
 * <li>NVC_TTS_CMD: the text (tags of SSML dropped) in tone code, streamed back as Speex frames (or PCM when asked)
 * in results of about half a second each; a request with neither voice nor language is a query error;</li>
 * <li>UPLOAD_DATA_CMD, NCS_UPLOAD_DATA_CMD: the word lists of each device and group (or language) are kept with
 * their checksums; changes apply only to the list they were made from; DELETE_ALL_DATA_CMD and
 * NCS_DELETE_ALL_DATA_CMD forget the device's lists.</li>
 * </ul>
 */
public final class CloudGateway {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int RESULT_FRAMES = 25;

    private static ServerSocket server;
    private static int counter;
    private static final Map<String, String> REGISTRATIONS = new HashMap<String, String>();
    private static final Set<String> AS_SESSIONS = new HashSet<String>();
    private static final Map<String, WordListState> LISTS = new LinkedHashMap<String, WordListState>();

    private CloudGateway() {
    }

    /** Starts the stand-in once; returns its port on the loopback address. */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException("cloud gateway stand-in could not start", e);
            }
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = server.accept();
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new Connection(socket).serve();
                                }
                            }, "cloud-gateway-conn");
                            t.setDaemon(true);
                            t.start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }, "cloud-gateway");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    /** The host to reach it at. */
    public static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private static synchronized String newId(String prefix) {
        return prefix + (++counter);
    }

    private static final class WordListState {
        final Map<String, String> words = new LinkedHashMap<String, String>();
        int checksum;
    }

    private static final class Tx {
        final String command;
        final Data.Dictionary settings;
        final Map<String, Data.Dictionary> params = new HashMap<String, Data.Dictionary>();
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        final List<byte[]> frames = new ArrayList<byte[]>();

        Tx(String command, Data.Dictionary settings) {
            this.command = command;
            this.settings = settings != null ? settings : new Data.Dictionary();
        }
    }

    private static final class Connection {
        private final Socket _socket;
        private DataOutputStream _out;
        private String _session;
        private String _device;
        private final Map<Integer, Tx> _txs = new HashMap<Integer, Tx>();

        Connection(Socket socket) {
            _socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(_socket.getInputStream());
                _out = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    handle(PdxConverter.dictionaryFromPdx(PdxMessage.decode(frame)));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    _socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void send(Data.Dictionary message) throws IOException {
            byte[] frame = PdxMessage.encode(PdxConverter.dictionaryToPdx(message, PdxMessage.RESOURCE));
            _out.writeInt(frame.length);
            _out.write(frame);
            _out.flush();
        }

        private static Data.Dictionary message(String kind) {
            Data.Dictionary m = new Data.Dictionary();
            m.put("msg", kind);
            return m;
        }

        private static String text(Data.Dictionary d, String key) {
            Data.String s = d == null ? null : d.getString(key);
            return s == null ? null : s.value;
        }

        private static int integer(Data.Dictionary d, String key) {
            Data.Integer i = d == null ? null : d.getInt(key);
            return i == null ? 0 : i.value;
        }

        private static boolean empty(String s) {
            return s == null || s.isEmpty();
        }

        private void handle(Data.Dictionary m) throws IOException {
            String kind = text(m, "msg");
            int id = integer(m, "tx");
            Tx tx = _txs.get(id);
            if ("register".equals(kind)) {
                if (empty(text(m, "nmaid")) || empty(text(m, "password"))) {
                    Data.Dictionary r = message("register_failed");
                    r.put("error_text", "nmaid and password are required");
                    send(r);
                    return;
                }
                String client = text(m, "client_id");
                synchronized (CloudGateway.class) {
                    if (client == null || !REGISTRATIONS.containsKey(client)) {
                        client = newId("client-");
                        REGISTRATIONS.put(client, "user-" + Integer.toHexString(
                                (text(m, "nmaid") + "/" + text(m, "device_id")).hashCode()));
                    }
                }
                Data.Dictionary r = message("registered");
                r.put("client_id", client);
                r.put("user_id", REGISTRATIONS.get(client));
                send(r);
            } else if ("get_session".equals(kind)) {
                String client = text(m, "client_id");
                Data.Dictionary r;
                synchronized (CloudGateway.class) {
                    if (client != null && REGISTRATIONS.containsKey(client)) {
                        r = message("session");
                        String session = newId("as-");
                        AS_SESSIONS.add(session);
                        r.put("session_id", session);
                    } else {
                        r = message("session_failed");
                        r.put("error_text", "unknown client");
                    }
                }
                send(r);
            } else if ("connect".equals(kind)) {
                Data d = m.get("app_key");
                boolean key = d instanceof Data.Bytes && ((Data.Bytes) d).value.length > 0;
                boolean session;
                synchronized (CloudGateway.class) {
                    session = AS_SESSIONS.contains(text(m, "as_session"));
                }
                if (empty(text(m, "nmaid")) || !(key || session)) {
                    Data.Dictionary r = message("connect_failed");
                    r.put("error_text", "not authorized");
                    send(r);
                    return;
                }
                _session = newId("gw-");
                _device = text(m, "nmaid") + "/" + text(m, "device_id");
                Data.Dictionary r = message("connected");
                r.put("session_id", _session);
                send(r);
            } else if ("command".equals(kind)) {
                if (_session == null) {
                    error(id, TransactionError.TYPE_SECURITY, "not connected");
                    return;
                }
                _txs.put(id, new Tx(text(m, "command"), m.getDictionary("settings")));
                Data.Dictionary r = message("transaction_id");
                r.put("tx", id);
                r.put("transaction_id", _session + "-" + id);
                send(r);
            } else if (tx == null) {
                return;
            } else if ("param".equals(kind)) {
                tx.params.put(text(m, "name"), m.getDictionary("value"));
            } else if ("audio".equals(kind)) {
                Data data = m.get("data");
                if (data instanceof Data.Bytes) {
                    tx.frames.add(((Data.Bytes) data).value);
                }
            } else if ("cancel".equals(kind)) {
                _txs.remove(id);
            } else if ("end".equals(kind)) {
                _txs.remove(id);
                process(id, tx);
            }
        }

        private void error(int id, int type, String text) throws IOException {
            Data.Dictionary r = message("error");
            r.put("tx", id);
            r.put("type", type);
            r.put("code", 400 + type);
            r.put("text", text);
            send(r);
        }

        private void result(int id, Data.Dictionary contents, boolean last) throws IOException {
            Data.Dictionary r = message("result");
            r.put("tx", id);
            r.put("final", last ? 1 : 0);
            r.put("contents", contents);
            send(r);
        }

        private void process(int id, Tx tx) throws IOException {
            String c = tx.command;
            if ("NCS_ASR_CMD".equals(c) || "NMDP_ASR_CMD".equals(c) || "NDSP_ASR_APP_CMD".equals(c)) {
                recognize(id, tx);
            } else if ("NDSP_APP_CMD".equals(c)) {
                Data.Dictionary contents = new Data.Dictionary();
                contents.put("result_format", "appserver_results");
                contents.put("appserver_results", service(tx, text(tx.params.get("REQUEST_INFO"), "text")));
                result(id, contents, true);
            } else if ("NVC_TTS_CMD".equals(c)) {
                speak(id, tx);
            } else if ("UPLOAD_DATA_CMD".equals(c) || "NCS_UPLOAD_DATA_CMD".equals(c)) {
                upload(id, tx);
            } else if ("DELETE_ALL_DATA_CMD".equals(c) || "NCS_DELETE_ALL_DATA_CMD".equals(c)) {
                int deleted = 0;
                synchronized (CloudGateway.class) {
                    for (String key : new ArrayList<String>(LISTS.keySet())) {
                        if (key.startsWith(_device + "|")) {
                            LISTS.remove(key);
                            deleted++;
                        }
                    }
                }
                Data.Dictionary contents = new Data.Dictionary();
                contents.put("deleted", deleted);
                result(id, contents, true);
            } else {
                error(id, TransactionError.TYPE_QUERY, "unknown command " + c);
            }
        }

        private Data.Dictionary service(Tx tx, String literal) {
            Data.Dictionary service = new Data.Dictionary();
            service.put("context_tag", text(tx.settings, "context_tag"));
            service.put("language", text(tx.settings, "dictation_language"));
            service.put("literal", literal);
            Data.Dictionary info = tx.params.get("REQUEST_INFO");
            Data.Dictionary appData = info == null ? null : info.getDictionary("appserver_data");
            service.put("appserver_data", appData != null ? appData : new Data.Dictionary());
            return service;
        }

        private void recognize(int id, Tx tx) throws IOException {
            SpeexDecoder decoder = new SpeexDecoder();
            decoder.init(1, 16000, 1, true);
            ByteArrayOutputStream pcmBytes = new ByteArrayOutputStream();
            short[] out = new short[640];
            for (byte[] frame : tx.frames) {
                try {
                    decoder.processData(frame, 0, frame.length);
                    int n = decoder.getProcessedData(out, 0);
                    for (int i = 0; i < n; i++) {
                        pcmBytes.write(out[i] & 0xff);
                        pcmBytes.write(out[i] >> 8 & 0xff);
                    }
                } catch (StreamCorruptedException e) {
                    // a damaged frame is left out
                }
            }
            byte[] b = pcmBytes.toByteArray();
            short[] pcm = new short[b.length / 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) ((b[2 * i] & 0xff) | b[2 * i + 1] << 8);
            }
            String text = ToneCode.decode(pcm, 16000).trim();
            if (text.isEmpty()) {
                error(id, TransactionError.TYPE_QUERY, "No speech recognized in the audio");
                return;
            }
            String[] words = text.split("\\s+");
            Data.Dictionary contents = new Data.Dictionary();
            Data.Dictionary info = tx.params.get("REQUEST_INFO");
            if ("NCS_ASR_CMD".equals(tx.command)) {
                contents.put("result_format", "ncs_results");
                Data.Sequence pieces = new Data.Sequence();
                for (String w : words) {
                    Data.Dictionary piece = new Data.Dictionary();
                    piece.put("trans", w);
                    pieces.add(piece);
                }
                Data.Dictionary choice = new Data.Dictionary();
                choice.put("trans", text);
                choice.put("score", 100);
                choice.put("pieces", pieces);
                Data.Sequence choices = new Data.Sequence();
                choices.add(choice);
                contents.put("choices", choices);
            } else if (integer(info, "binary_results") != 0) {
                contents.put("result_format", "rec_binary_results");
                StringBuilder tokens = new StringBuilder();
                long ms = pcm.length / 16;
                for (int i = 0; i < words.length; i++) {
                    tokens.append(i == 0 ? "" : ",").append("{\"text\":").append(org.json.JSONObject.quote(words[i]))
                            .append(",\"start\":").append(ms * i / words.length)
                            .append(",\"end\":").append(ms * (i + 1) / words.length).append(",\"confidence\":100}");
                }
                String json = "{\"sentences\":[{\"confidence\":100,\"tokens\":[" + tokens + "]}]}";
                contents.put("transcription", new Data.Bytes(json.getBytes(UTF8)));
            } else {
                contents.put("result_format", "rec_text_results");
                Data.Sequence transcriptions = new Data.Sequence();
                transcriptions.add(new Data.String(text));
                Data.Sequence path = new Data.Sequence();
                for (String w : words) {
                    Data.Dictionary word = new Data.Dictionary();
                    word.put("word", w);
                    word.put("confidence", "1.0");
                    path.add(word);
                }
                Data.Sequence paths = new Data.Sequence();
                paths.add(path);
                Data.Sequence confidences = new Data.Sequence();
                confidences.add(new Data.Integer(100));
                contents.put("transcriptions", transcriptions);
                contents.put("words", paths);
                contents.put("confidences", confidences);
                if ("NDSP_ASR_APP_CMD".equals(tx.command)) {
                    contents.put("appserver_results", service(tx, text));
                }
            }
            result(id, contents, true);
        }

        private void speak(int id, Tx tx) throws IOException {
            Data.Dictionary input = tx.params.get("TEXT_TO_READ");
            String text = text(input, "tts_input");
            if (empty(text(tx.settings, "tts_voice")) && empty(text(tx.settings, "tts_language"))) {
                error(id, TransactionError.TYPE_QUERY, "A voice or a language is required");
                return;
            }
            if (empty(text)) {
                error(id, TransactionError.TYPE_QUERY, "No text to read");
                return;
            }
            if ("ssml".equals(text(input, "tts_type"))) {
                text = text.replaceAll("<[^>]*>", "");
            }
            short[] pcm = ToneCode.encode(text, 16000);
            boolean speex = !"PCM_16".equals(text(tx.settings, "audio_codec"));
            SpeexEncoder encoder = new SpeexEncoder();
            encoder.init(1, 8, 16000, 1);
            int frame = encoder.getFrameSize();
            Data.Sequence audio = new Data.Sequence();
            short[] samples = new short[frame];
            for (int pos = 0; pos < pcm.length; pos += frame) {
                int n = Math.min(frame, pcm.length - pos);
                java.util.Arrays.fill(samples, (short) 0);
                System.arraycopy(pcm, pos, samples, 0, n);
                byte[] bytes;
                if (speex) {
                    encoder.processData(samples, 0, frame);
                    bytes = new byte[encoder.getProcessedDataByteSize()];
                    encoder.getProcessedData(bytes, 0);
                } else {
                    bytes = new byte[2 * n];
                    for (int i = 0; i < n; i++) {
                        bytes[2 * i] = (byte) samples[i];
                        bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                }
                audio.add(new Data.Bytes(bytes));
                if (audio.size() == RESULT_FRAMES) {
                    Data.Dictionary contents = new Data.Dictionary();
                    contents.put("audio", audio);
                    result(id, contents, false);
                    audio = new Data.Sequence();
                }
            }
            Data.Dictionary contents = new Data.Dictionary();
            contents.put("result_format", "tts");
            contents.put("audio", audio);
            result(id, contents, true);
        }

        private void upload(int id, Tx tx) throws IOException {
            Data.Dictionary block = tx.params.get("DATA_BLOCK");
            String listId = text(block, "id");
            if (block == null || empty(listId)) {
                error(id, TransactionError.TYPE_QUERY, "No data block");
                return;
            }
            String scope = text(tx.settings, "group") != null ? text(tx.settings, "group")
                    : text(tx.settings, "language");
            String key = _device + "|" + scope + "|" + listId;
            int checksum;
            int count;
            synchronized (CloudGateway.class) {
                WordListState list = LISTS.get(key);
                boolean full = integer(block, "full") != 0;
                if (list == null || full) {
                    list = new WordListState();
                }
                if (full || list.checksum == integer(block, "base_checksum")) {
                    Data.Sequence actions = block.getSequence("actions");
                    for (int i = 0; actions != null && i < actions.size(); i++) {
                        Data.Dictionary a = actions.getDictionary(i);
                        if ("add".equals(text(a, "action"))) {
                            list.words.put(text(a, "text"), text(a, "spoken"));
                        } else {
                            list.words.remove(text(a, "text"));
                        }
                    }
                    list.checksum = integer(block, "checksum");
                    LISTS.put(key, list);
                }
                checksum = list.checksum;
                count = list.words.size();
            }
            Data.Dictionary contents = new Data.Dictionary();
            contents.put("id", listId);
            contents.put("checksum", checksum);
            contents.put("count", count);
            result(id, contents, true);
        }
    }
}
