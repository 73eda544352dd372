/*
 * Drives CloudServices and its helpers against a test gateway: building configs, queuing
 * transactions by priority, ending them on release, connection failures, account sessions,
 * streamed recognition, PDX data conversion and word list upload. Most tests share one flow: build
 * a Transaction whose listener is a Recorder, add it to a CloudServices, then block in await until
 * a condition callable turns true. Listener callbacks append to plain lists, and the assertions
 * read those lists once the awaited condition holds. Words is a WordList that tracks what was
 * accepted by word count and checksum, so uploads go out in full or as only the words added since.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.FeedSource;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NcsAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.recognition.CloudInterpreter;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.nmsp.client2.sdk.components.core.pdx.PdxMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import cloudgateway.CloudGateway;
import tonecode.ToneCode;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /** Records what a transaction's listener hears. */
    static final class Recorder implements Transaction.Listener {
        /**
         * Callback names in arrival order; onTransactionProcessingStarted adds nothing, so the
         * lists asserted below hold only started, id, result and error entries.
         */
        final List<String> events = new ArrayList<String>();
        TransactionResult result;
        TransactionError error;

        @Override
        public void onTransactionIdGenerated(String id) {
            events.add("id");
        }

        @Override
        public void onTransactionProcessingStarted(Transaction t) {
        }

        @Override
        public void onTransactionStarted(Transaction t) {
            events.add("started " + t.getCommand());
        }

        @Override
        public void onTransactionResult(Transaction t, TransactionResult r, boolean endOfInput) {
            result = r;
            events.add("result");
        }

        @Override
        public void onTransactionError(Transaction t, TransactionError e) {
            error = e;
            events.add("error " + e.getType());
        }

        /**
         * Condition for await: the transaction has ended once either a result or an error was
         * recorded.
         */
        Callable<Boolean> ended() {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result != null || error != null;
                }
            };
        }
    }

    /**
     * Builds an NDSP_APP_CMD transaction whose settings carry the given id as context_tag and
     * whose REQUEST_INFO holds empty text, and finishes it, unlike the transaction the cancel test
     * leaves unfinished.
     */
    private static Transaction service(String serviceId, Recorder recorder) {
        Data.Dictionary settings = new Data.Dictionary();
        settings.put("context_tag", serviceId);
        Transaction t = new Transaction("NDSP_APP_CMD", settings, recorder, 60000);
        Data.Dictionary info = new Data.Dictionary();
        info.put("text", "");
        t.addParam(new DictionaryParam("REQUEST_INFO", info));
        t.finish();
        return t;
    }

    private static String serviceTag(Recorder r) {
        // Reads the context_tag back from appserver_results in the result; each test sends a
        // distinct tag, so this tells which request a result answers.
        return r.result.getContents().getDictionary("appserver_results").getString("context_tag").value;
    }

    @Test
    public void builderFormsGiveTheValuesTheConnectionUses() throws Exception {
        List<NMTConfig> own = new ArrayList<NMTConfig>();
        own.add(new MdsMessageConfig(false));
        // Built from an app key: its own config list plus calllog must give mds_message then
        // calllog, and the caller's list must still hold one entry, so the builder must not append
        // into it.
        CloudConfig key = CloudTestSupport.appKeyConfig().setAppName("app").setConfigs(own).enableCalllog()
                .setSslSettings(true, "summary", "data").build();
        assertEquals(Arrays.asList("mds_message", "calllog"), names(key.configs));
        assertEquals(1, own.size());
        assertFalse(key.newCop);
        assertEquals("summary", key.certSummary);

        int port = CloudGateway.start();
        // Built from an id and password: allowSslSelfSigned must put an ssl config first with
        // self-signed certificates enabled, enableMdsMessages adds mds_message, and newCop is true
        // where the app key config has it false.
        CloudConfig password = new CloudConfig.Builder(CloudGateway.host(), port, CloudGateway.host(), port,
                "nmaid", "secret", AudioType.SPEEX_WB, AudioType.SPEEX_WB).allowSslSelfSigned().enableMdsMessages()
                .build();
        assertTrue(password.newCop);
        assertEquals(Arrays.asList("ssl", "mds_message"), names(password.configs));
        assertTrue(((SSLConfig) password.configs.get(0)).enableSelfSignedCert);

        // both connect: the app key directly, the password through an account session
        for (CloudConfig config : Arrays.asList(key, password)) {
            // Each config must reach the gateway, finish without error and yield a session id
            // prefixed gw-; release ends each round before the next.
            CloudServices cloud = CloudServices.createCloudServices(CloudTestSupport.context(), config);
            Recorder r = new Recorder();
            cloud.addTransaction(service("svc", r), 1);
            await(r.ended());
            assertNull(r.error);
            assertTrue(cloud.getSessionID().startsWith("gw-"));
            cloud.release();
        }
    }

    /**
     * Config names in list order, for comparing against the expected lists.
     */
    private static List<String> names(List<NMTConfig> configs) {
        List<String> names = new ArrayList<String>();
        for (NMTConfig c : configs) {
            names.add(c.getName());
        }
        return names;
    }

    @Test
    public void queuedTransactionsRunOneAfterTheOtherHighestPriorityFirst() throws Exception {
        CloudServices cloud = cloud();
        final Recorder low = new Recorder();
        final Recorder high = new Recorder();
        final Recorder first = new Recorder();
        // first starts as soon as it is added, so only low (priority 1) and high (priority 5) wait
        // in the queue; high is added last but must run before low.
        cloud.addTransaction(service("first", first), 1);
        cloud.addTransaction(service("low", low), 1);
        cloud.addTransaction(service("high", high), 5);
        // All three are counted while first is still running.
        assertEquals(3, cloud.getTransactionCount());
        // low runs last, so once it ends every other result is in and the count must be zero.
        await(low.ended());
        assertEquals("first", serviceTag(first));
        assertEquals("high", serviceTag(high));
        assertEquals("low", serviceTag(low));
        // low hears only its own start, its id and its result, in that order.
        assertEquals(Arrays.asList("started NDSP_APP_CMD", "id", "result"), low.events);
        // the high priority one overtook the queued low one, not the running first one
        assertTrue(first.result != null && high.result != null);
        assertEquals(0, cloud.getTransactionCount());
        cloud.release();
    }

    @Test
    public void cancelAndReleaseEndTransactionsWithACancelError() throws Exception {
        CloudServices cloud = cloud();
        Recorder running = new Recorder();
        Recorder queued = new Recorder();
        // Unlike service(), this transaction is never finished, and the test expects it to be
        // running still when release is called, with queued waiting behind it.
        Transaction open = new Transaction("NDSP_APP_CMD", new Data.Dictionary(), running, 60000);
        open.addParam(new DictionaryParam("REQUEST_INFO", new Data.Dictionary()));
        cloud.addTransaction(open, 1);
        cloud.addTransaction(service("queued", queued), 1);
        // Waiting for the id shows the open transaction has reached the gateway before release.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return running.events.contains("id");
            }
        });
        cloud.release();
        // release must end the running transaction with an error of type 0 as its last event, and
        // the queued one, never started, hears only that error.
        assertEquals("error 0", running.events.get(running.events.size() - 1));
        assertEquals(Collections.singletonList("error 0"), queued.events);
    }

    @Test
    public void aRefusedOrMissingGatewayFailsTheTransactionWithAConnectionError() throws Exception {
        // An empty key byte array: the expected outcome is a connection error with the text not
        // authorized.
        CloudConfig noKey = new CloudConfig.Builder(CloudGateway.host(), CloudGateway.start(), "nmaid", new byte[0],
                AudioType.SPEEX_WB, AudioType.SPEEX_WB).build();
        CloudServices cloud = CloudServices.createCloudServices(CloudTestSupport.context(), noKey);
        Recorder r = new Recorder();
        cloud.addTransaction(service("x", r), 1);
        await(r.ended());
        assertEquals(TransactionError.TYPE_CONNECTION, r.error.getType());
        assertEquals("not authorized", r.error.getErrorText());
        // the next transaction tries again
        Recorder again = new Recorder();
        cloud.addTransaction(service("x", again), 1);
        await(again.ended());
        assertEquals(TransactionError.TYPE_CONNECTION, again.error.getType());
        cloud.release();

        // Binding to port 0 picks a free port, and closing the socket at once leaves a port with
        // no listener, so the connection attempt fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        CloudServices nowhere = CloudServices.createCloudServices(CloudTestSupport.context(),
                new CloudConfig.Builder(CloudGateway.host(), port, "nmaid", new byte[]{1}, AudioType.SPEEX_WB,
                        AudioType.SPEEX_WB).build());
        Recorder lost = new Recorder();
        nowhere.addTransaction(service("x", lost), 1);
        await(lost.ended());
        assertEquals(TransactionError.TYPE_CONNECTION, lost.error.getType());
        nowhere.release();
    }

    @Test
    public void accountManagerRegistersOpensSessionsAndReleasesByReference() throws Exception {
        int port = CloudGateway.start();
        // No third-party login retriever is given here; the file manager is created under the name
        // acc.
        AccountManager accounts = new AccountManager("nmaid", "secret", CloudGateway.host(), port, "dev", "Android",
                null, false, Factory.createFileManager(CloudTestSupport.context(), null, null, "acc", null), false,
                null, null, CloudTestSupport.context(), Factory.createNMTHandler());
        final List<Object> got = new ArrayList<Object>();
        ASSession.SessionListener listener = new ASSession.SessionListener() {
            @Override
            public void onGetSessionSucceeded(ASSession session) {
                got.add(session.getSessionId());
            }

            @Override
            public void onGetSessionFailed(ASError error) {
                got.add(error);
            }
        };
        accounts.getSession(listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() == 1;
            }
        });
        // The first session id must start with as-, and registering must also give a client id and
        // a user id prefixed user-.
        assertTrue(String.valueOf(got), String.valueOf(got.get(0)).startsWith("as-"));
        String client = accounts.getClientId();
        assertTrue(accounts.getNuanceUserId().startsWith("user-"));
        // The acquire and release pair cancel out, so the next getSession still succeeds; the
        // unpaired release after it is what the third, failing request is checked against.
        accounts.acquire();
        accounts.release();
        accounts.getSession(listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() == 2;
            }
        });
        assertTrue(String.valueOf(got.get(1)).startsWith("as-"));
        accounts.release();
        // released: the registration is gone
        accounts.getSession(listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() == 3;
            }
        });
        assertTrue(got.get(2) instanceof ASError);
        assertNotNull(client);

        // a third-party login is needed when a retriever is set but gives none
        AccountManager noLogin = new AccountManager("nmaid", "secret", CloudGateway.host(), port, "dev", "Android",
                new CloudServices.ThirdPartyLoginRetriever() {
                    @Override
                    public ThirdPartyLogin fetchThirdPartyLogin() {
                        return null;
                    }
                }, true, null, false, null, null, CloudTestSupport.context(), Factory.createNMTHandler());
        // The failure arrives through onGetSessionFailed as the fourth entry of the shared list.
        noLogin.getSession(listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() == 4;
            }
        });
        assertEquals(ASError.NO_THIRD_PARTY_LOGIN, ((ASError) got.get(3)).getCode());
        noLogin.release();
    }

    @Test
    public void audioParamStreamsTheSourceToAnNcsRecognitionAndTheSpecRoundTrips() throws Exception {
        NcsAsrSpec spec = new NcsAsrSpec("menu", "eng-USA");
        spec.setDictationType("Dictation");
        spec.addRequiredCustomWordListIds(Collections.singleton("songs"));
        // Serialising the spec to JSON and back must give an equal spec, and the required list
        // songs reads back with grammar type custom_words.
        NcsAsrSpec back = NcsAsrSpec.createFromJSON(spec.toJSON());
        assertEquals(spec, back);
        assertEquals("custom_words", back.getGrammarType("songs"));

        final CloudServices cloud = cloud();
        CloudRecognizer recognizer = new CloudRecognizer(cloud);
        final List<Object> got = new ArrayList<Object>();
        CloudRecognizer.Listener listener = new CloudRecognizer.Listener() {
            @Override
            public void onTransactionIdGenerated(String id) {
            }

            @Override
            public void onResult(CloudRecognitionResult result) {
                got.add(result);
            }

            @Override
            public void onError(CloudRecognitionError error) {
                got.add(error);
            }
        };
        // a required word list not attached: the request can't be completed
        FeedSource mic = new FeedSource();
        SpeexEncoderPipe encoder = new SpeexEncoderPipe(0, 0, 50, 15, 7, 0, 50, 5, 35);
        encoder.connectAudioSource(mic);
        // The microphone is never fed or closed here; processResult alone must bring the invalid
        // request error as the first entry.
        recognizer.startRecognition(back.createRecogSpec(), encoder, listener);
        recognizer.processResult();
        assertEquals(CloudRecognitionError.TYPE_INVALID_REQUEST, ((CloudRecognitionError) got.get(0)).getType());

        // Attaching a word list under songs meets the requirement, so the same spec now starts a
        // recognition on a fresh microphone and encoder.
        back.attachWordList(new Words(), "songs");
        mic = new FeedSource();
        encoder = new SpeexEncoderPipe(0, 0, 50, 15, 7, 0, 50, 5, 35);
        encoder.connectAudioSource(mic);
        recognizer.startRecognition(back.createRecogSpec(), encoder, listener);
        short[] speech = ToneCode.encode("play jazz", 16000);
        for (int i = 0; i < speech.length; i += 1600) {
            // Chunks of 1600 samples, 100 ms at 16 kHz, stamped i / 16 ms, e.g. sample 3200 at 200
            // ms; Math.min cuts the last chunk short.
            mic.feed(Arrays.copyOfRange(speech, i, Math.min(speech.length, i + 1600)), i / 16);
        }
        mic.stopRecording();
        recognizer.processResult();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() == 2;
            }
        });
        CloudRecognitionResult result = (CloudRecognitionResult) got.get(1);
        assertTrue(result.isFinal());
        // The first choice must carry the transcription and two pieces; CloudInterpreter must turn
        // it into the same text with score 100 and two words, and survive a JSON round trip.
        Data.Dictionary choice = result.getDictionary().getSequence("choices").getDictionary(0);
        assertEquals("play jazz", choice.getString("trans").value);
        assertEquals(2, choice.getSequence("pieces").size());
        InterpretedRecognition interpreted = new CloudInterpreter(null).getInterpretedResult(result);
        assertEquals("play jazz", interpreted.toString());
        assertEquals(100, interpreted.getScore());
        assertEquals(2, interpreted.getPhrases().get(0).getWords().size());
        assertEquals(interpreted, InterpretedRecognition.createFromJSON(interpreted.toJSON()));
        cloud.release();
    }

    @Test
    public void theContactListIsListedOnceAmongTheGrammars() {
        NcsAsrSpec spec = new NcsAsrSpec("menu", "eng-USA");
        spec.setDictationType("Dictation");
        spec.setContactListId("people");
        spec.attachWordList(new Words(), "people");
        // The first delayed parameter holds grammar_list; the contact list id and the attached
        // list share the name people, and must appear as one contacts entry, not two.
        Data.Dictionary info = ((DictionaryParam) spec.createRecogSpec().getDelayedParams().get(0)).getValue();
        assertEquals(1, info.getSequence("grammar_list").size());
        assertEquals("contacts", info.getSequence("grammar_list").getDictionary(0).getString("type").value);
    }

    @Test
    public void pdxConverterKeepsEveryTypeThroughTheWire() throws Exception {
        Data.Dictionary d = new Data.Dictionary();
        // Each Data type appears: non-ASCII text, integer, double, boolean, raw bytes, a
        // dictionary nested in a sequence, and nulls both in the sequence and as a value.
        d.put("text", "你好");
        d.put("n", 42);
        d.put("x", new Data.Double(1.5));
        d.put("b", new Data.Boolean(true));
        d.put("bytes", new Data.Bytes(new byte[]{7, 8}));
        Data.Sequence seq = new Data.Sequence();
        seq.add(new Data.String("a"));
        seq.add(new Data.Null());
        Data.Dictionary inner = new Data.Dictionary();
        inner.put("k", "v");
        seq.add(inner);
        d.put("seq", seq);
        d.put("none", (Data) null);
        // Goes to PDX, through the wire encoding, back through decoding and to a dictionary, so a
        // loss at any of the four steps shows in the comparison.
        Data.Dictionary back = PdxConverter.dictionaryFromPdx(PdxMessage.decode(
                PdxMessage.encode(PdxConverter.dictionaryToPdx(d, PdxMessage.RESOURCE))));
        // nulls are dropped on the way out
        Data.Sequence expectedSeq = new Data.Sequence();
        expectedSeq.add(new Data.String("a"));
        expectedSeq.add(inner);
        Data.Dictionary expected = new Data.Dictionary();
        // Builds the expected dictionary from the input: seq is swapped for the same sequence
        // without its null, and null-typed values are left out.
        for (java.util.Map.Entry<String, Data> e : d.getEntries()) {
            if (e.getKey().equals("seq")) {
                expected.put("seq", expectedSeq);
            } else if (e.getValue().getType() != Data.TYPE_NULL) {
                expected.put(e.getKey(), e.getValue());
            }
        }
        assertEquals(expected, back);
    }

    @Test
    public void uploadedListsAreKeptWithTheirChecksumsAndDeleted() throws Exception {
        CloudServices cloud = cloud();
        CloudDataUploader uploader = new CloudDataUploader(cloud, null);
        final List<Object> got = new ArrayList<Object>();
        CloudDataUploader.UploadListener listener = new CloudDataUploader.UploadListener() {
            @Override
            public void onSuccess(CloudDataUploader u, TransactionResult result, String id, boolean nothing) {
                got.add(nothing ? "nothing" : result.getContents().getInt("count").value);
            }

            @Override
            public void onError(CloudDataUploader u, TransactionError error, String id) {
                got.add(error);
            }
        };
        // Nothing is accepted yet, so the full list goes out; the success handler must see a count
        // of 2 and the list's checksum recorded as accepted.
        Words words = new Words("jazz", "blues");
        uploader.uploadData("songs", "custom_words", "music", words, false, listener);
        awaitSize(got, 1);
        assertEquals(2, got.get(0));
        assertEquals(words.checksum(), words.accepted);
        // Uploading again with no change must answer nothing before uploadData returns, since it
        // is read without waiting.
        uploader.uploadData("songs", "custom_words", "music", words, false, listener);
        assertEquals("nothing", got.get(1));
        // After adding rock only that word is in the modified iterator, while the expected count 3
        // is the whole list after the change.
        words.add("rock");
        uploader.uploadData("songs", "custom_words", "music", words, false, listener);
        awaitSize(got, 3);
        assertEquals(3, got.get(2));
        // changes made from another state than the server keeps are refused
        Words stale = new Words("pop");
        stale.accepted = 12345;
        uploader.uploadData("songs", "custom_words", "music", stale, false, listener);
        awaitSize(got, 4);
        assertEquals(TransactionError.TYPE_QUERY, ((TransactionError) got.get(3)).getType());
        assertEquals(12345, stale.accepted);

        final List<Object> deleted = new ArrayList<Object>();
        // deleteAll must report one deleted item after the songs uploads above.
        uploader.deleteAll(new CloudDataUploader.DeleteListener() {
            @Override
            public void onSuccess(CloudDataUploader u, TransactionResult result) {
                deleted.add(result.getContents().getInt("deleted").value);
            }

            @Override
            public void onError(CloudDataUploader u, TransactionError error) {
                deleted.add(error);
            }
        });
        awaitSize(deleted, 1);
        assertEquals(1, deleted.get(0));
        cloud.release();
    }

    /**
     * Blocks until the list holds at least size entries; at least, not exactly, so extra callbacks
     * don't stall the wait.
     */
    private static void awaitSize(final List<?> list, final int size) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= size;
            }
        });
    }

    /** A word list whose changes since the accepted state are the words added since. */
    static final class Words extends WordList {
        /**
         * Every word in insertion order.
         */
        final List<String> all = new ArrayList<String>();
        /**
         * How many leading words were accepted; the modified iterator starts there.
         */
        int acceptedCount;
        /**
         * Checksum of the accepted state; 0 means nothing is accepted yet, which forces a full
         * update.
         */
        int accepted;

        Words(String... words) {
            all.addAll(Arrays.asList(words));
        }

        void add(String word) {
            all.add(word);
        }

        /**
         * The list's hashCode, which depends on the words and their order.
         */
        int checksum() {
            return all.hashCode();
        }

        @Override
        public boolean fullUpdateRequired() {
            return accepted == 0;
        }

        @Override
        public int getAcceptedChecksum() {
            return accepted;
        }

        @Override
        public WordIterator getFullIterator() {
            return iterator(0);
        }

        @Override
        public WordIterator getModifiedIterator() {
            return iterator(acceptedCount);
        }

        private WordIterator iterator(final int from) {
            // Copies the words from from onward and captures count and checksum now, so words
            // added later neither disturb this iteration nor get marked accepted by acceptChanges.
            final Iterator<String> it = new ArrayList<String>(all.subList(from, all.size())).iterator();
            final int count = all.size();
            final int sum = checksum();
            return new WordIterator() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public WordAction next() {
                    // Returns null rather than throwing once exhausted.
                    return it.hasNext() ? new WordAction(new Word(it.next(), null), true) : null;
                }

                public void remove() {
                }

                // Records the state as of this iterator's creation: built with three words, it
                // sets acceptedCount to 3 even if a fourth was added since.
                public void acceptChanges() {
                    accepted = sum;
                    acceptedCount = count;
                }

                public void discardChanges() {
                }

                public int getCount() {
                    // The number of words this iterator yields: all of them for the full iterator,
                    // only those past acceptedCount for the modified one.
                    return count - from;
                }

                public int getChecksum() {
                    return sum;
                }
            };
        }
    }
}
