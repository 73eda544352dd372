/*
 * Answers the NativeVocon calls in plain Java, so the toolkit runs without the native Vocon
 * library. Contexts, word classes and fuzzy-match tables live in this object's maps, and saved
 * state and adaptation go to files reached through the FileManager. startRecognizing pulls audio
 * through the listener on the calling thread and returns only when the run is over. The native
 * engine scores speech against the acoustic model it loads; this stub hears only tone code in the
 * audio, so a test must feed tone-coded audio to get any recognition result.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonecode.ToneCode;

/**
 * Stand-in: the Vocon engine, which can't be had. Its files go through the toolkit's FileManager.
 *
 * Models: an acoustic model and a clc data file, named as {@link LangSpecs} says, of the same language; their
 * contents are not read. Contexts: a context is the compiled file its id names ("x.fcf"; "x.bnf" or "x" mean
 * "x.fcf"), one phrase a line, where {@code <slot>} stands for any word of the slot's word class (or any phrase of
 * the context's sub-context for that slot); a context without a file uses its rules, phrases split by '|'.
 * {@link #compileFileToContext} makes the phrase file from a BNF file of statements ending in ';':
 * {@code <rule>: words <other_rule> <slot> | more words;} with an optional {@code !start <rule>;} (else the first
 * rule is the start). A ".zcf" context is a fuzzy-match table (JSON) written by the fuzzy-match table calls.
 *
 * Audio: 10 ms frames whose RMS reaches the speech threshold are loud. Speech starts after MINSPEECH ms of loud
 * frames; an utterance of a context ends after the context's TSILENCE_FX ms of silence (else FX TSILENCE, else
 * 300 ms). Its audio is decoded as the shared tone code; the result is the context's phrases that equal the decoded
 * text (word by word, ignoring case), as an n-best list, or no match; a wake-up context answers its phrase with a
 * confidence of how close the decoded text is to it (10000 when equal); a fuzzy-match context answers the rows whose
 * speakable values are close to it. Without AUTOMATIC_RESTART the recognition ends once every context has answered
 * (or the audio ends: the contexts that have not answered then do). Adaptation files keep the speech level (acoustic
 * model, speaker profile) and the noise level (front-end) heard: a quiet speaker's level lowers the speech
 * threshold, a noise level raises it.
 */
final class NativeVoconImpl implements NativeVocon {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int FRAME_MS = 10;
    private static final int SPEECH_RMS = 500;
    private static final int DEFAULT_SILENCE_MS = 300;
    private static final int FULL_CONFIDENCE = 10000;
    private static final int FUZZY_MIN_CONFIDENCE = 5000;
    private static final String GENERIC_SPEECH = "<...>";
    private static final Pattern SLOT = Pattern.compile("<([^<>\\s]+)>");

    private final FileManager _fileManager;
    private boolean _created;
    private boolean _verbose;
    private long _nextHandle = 1;
    private final Map<Long, LoadedContext> _contexts = new HashMap<Long, LoadedContext>();
    private final Map<String, WordClass> _wordClasses = new HashMap<String, WordClass>();
    private final Set<String> _resources = new HashSet<String>();
    private final Map<String, Table> _tables = new HashMap<String, Table>();
    private volatile boolean _cancelled;
    private volatile boolean _stopResults;

    // What adaptation learns: the mean RMS of speech frames and of silent frames heard
    private double _speechSum;
    private long _speechFrames;
    private double _noiseSum;
    private long _noiseFrames;
    private int _utterances;
    private int _speechThreshold = SPEECH_RMS;
    private int _noiseLevel;

    NativeVoconImpl(FileManager fileManager) {
        _fileManager = fileManager;
    }

    @Override
    public void enableVoconVerboseLogging(boolean enable) {
        _verbose = enable;
    }

    @Override
    public boolean listAvailableModels(List<NativeModelInfo> models) {
        Pattern pattern = Pattern.compile(LangSpecs.ACMOD_FILE_REGEX);
        for (String name : findFiles(pattern)) {
            Matcher m = pattern.matcher(name);
            if (m.matches()) {
                models.add(new NativeModelInfo(m.group(1), Integer.parseInt(m.group(2))));
            }
        }
        return true;
    }

    @Override
    public boolean listAvailableClcs(List<NativeClcInfo> clcs) {
        Pattern pattern = Pattern.compile(LangSpecs.CLC_FILE_REGEX);
        for (String name : findFiles(pattern)) {
            Matcher m = pattern.matcher(name);
            if (m.matches()) {
                clcs.add(new NativeClcInfo(m.group(1), m.group(2)));
            }
        }
        return true;
    }

    @Override
    public String getMatchedFileName(String regex) {
        List<String> names = findFiles(Pattern.compile(regex));
        return names.isEmpty() ? null : names.get(0);
    }

    private List<String> findFiles(Pattern pattern) {
        String[] names = _fileManager.findFiles(pattern);
        List<String> list = new ArrayList<String>();
        if (names != null) {
            Collections.addAll(list, names);
            Collections.sort(list);
        }
        return list;
    }

    @Override
    public boolean createVocon(String acmodFile, String clcFile) {
        // Only the names are judged here: both files must exist, and their names must match the
        // model patterns with the same first group. An empty or corrupt model file therefore still
        // gives true, where the native engine has to load the models to create itself.
        if (acmodFile == null || clcFile == null || !_fileManager.exists(acmodFile) || !_fileManager.exists(clcFile)) {
            Logger.error(this, "Missing model files: " + acmodFile + ", " + clcFile);
            return false;
        }
        Matcher acmod = Pattern.compile(LangSpecs.ACMOD_FILE_REGEX).matcher(acmodFile);
        Matcher clc = Pattern.compile(LangSpecs.CLC_FILE_REGEX).matcher(clcFile);
        if (!acmod.matches() || !clc.matches() || !acmod.group(1).equals(clc.group(1))) {
            Logger.error(this, "Model files of different languages: " + acmodFile + ", " + clcFile);
            return false;
        }
        _created = true;
        return true;
    }

    @Override
    public void destroyVocon() {
        _created = false;
        _contexts.clear();
        _wordClasses.clear();
        _resources.clear();
        _tables.clear();
    }

    // Contexts

    @Override
    public ContextError createWuwContext(VoconContext context, long[] quality) {
        String phrase = context.getWakeupPhrase();
        if (!_created || phrase == null || phrase.trim().length() == 0) {
            return ContextError.FATAL;
        }
        // Each byte is two tones: the more tones, the less easily the phrase is heard by mistake
        quality[0] = Math.min(100, phrase.trim().getBytes(UTF8).length * 2 * 100 / 24);
        LoadedContext loaded = new LoadedContext(context);
        loaded.phrases.add(tokens(phrase));
        register(loaded);
        return ContextError.NONE;
    }

    @Override
    public ContextError createAsrContext(VoconContext context) {
        if (!_created) {
            return ContextError.FATAL;
        }
        LoadedContext loaded = load(context, 0);
        if (loaded == null) {
            return ContextError.FATAL;
        }
        register(loaded);
        return loaded.complete ? ContextError.NONE : ContextError.WARNING;
    }

    private void register(LoadedContext loaded) {
        long handle = _nextHandle++;
        loaded.context.setJniHandle(handle);
        _contexts.put(handle, loaded);
    }

    /** Reads the context's phrases (or table) and its sub-contexts; null if it has none. */
    private LoadedContext load(VoconContext context, int depth) {
        LoadedContext loaded = new LoadedContext(context);
        String id = context.getId();
        if (id.endsWith(".zcf")) {
            loaded.table = readTable(id);
            return loaded.table == null ? null : loaded;
        }
        List<String> lines = readLines(compiledName(id));
        if (lines == null) {
            lines = new ArrayList<String>();
            for (String rule : context.getRules()) {
                Collections.addAll(lines, rule.split("\\|"));
            }
        }
        for (String line : lines) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                loaded.phrases.add(tokens(line));
            }
        }
        if (loaded.phrases.isEmpty() || depth > 5) {
            return null;
        }
        for (Map.Entry<String, VoconContext> sub : context.getSubContexts().entrySet()) {
            LoadedContext subLoaded = load(sub.getValue(), depth + 1);
            if (subLoaded != null) {
                loaded.subContexts.put(sub.getKey(), subLoaded);
            }
        }
        // Every slot a phrase names must have words, from a word class or a sub-context
        for (List<String> phrase : loaded.phrases) {
            for (String token : phrase) {
                String slot = slotOf(token);
                if (slot != null && !loaded.subContexts.containsKey(slot)
                        && !(context.getSlotIds().contains(slot) && _wordClasses.containsKey(slot))) {
                    loaded.complete = false;
                }
            }
        }
        return loaded;
    }

    @Override
    public void destroyContext(VoconContext context) {
        if (_contexts.remove(context.getJniHandle()) != null) {
            context.setJniHandle(0);
        }
    }

    @Override
    public void updateComputedParam(VoconContext context, long paramId) {
        // The stand-in's matching has no accuracy setting to compute.
    }

    // Word classes

    @Override
    public boolean hasWordClass(String slotId) {
        return _wordClasses.containsKey(slotId);
    }

    @Override
    public boolean createWordClass(String slotId) {
        if (!_created || _wordClasses.containsKey(slotId)) {
            return false;
        }
        _wordClasses.put(slotId, new WordClass());
        return true;
    }

    @Override
    public void destroyWordClass(String slotId) {
        _wordClasses.remove(slotId);
    }

    @Override
    public void destroyDynamicWordContext(String slotId) {
        // Words compiled online live in the word class, which goes with it.
        _wordClasses.remove(slotId);
    }

    @Override
    public boolean addWordClassBatchMembers(String slotId, int[] userIds, String[] surfaceForms, String domain,
                                            String delimiters) {
        WordClass wordClass = _wordClasses.get(slotId);
        if (wordClass == null || userIds.length != surfaceForms.length) {
            return false;
        }
        for (int i = 0; i < surfaceForms.length; i++) {
            if (surfaceForms[i] != null) {
                wordClass.staged.add(new Member(userIds[i], surfaceForms[i], split(surfaceForms[i], delimiters)));
            }
        }
        return true;
    }

    @Override
    public boolean removeWordClassMemeberInUTF8(String slotId, int userId, String surfaceForm, int count,
                                                String delimiters) {
        WordClass wordClass = _wordClasses.get(slotId);
        if (wordClass == null) {
            return false;
        }
        for (int i = 0; i < wordClass.staged.size() && count > 0; i++) {
            Member m = wordClass.staged.get(i);
            if (m.userId == userId && m.surfaceForm.equals(surfaceForm)) {
                wordClass.staged.remove(i--);
                count--;
            }
        }
        return true;
    }

    @Override
    public boolean compileWordsToContext(List<String> words, String slotId) {
        WordClass wordClass = _wordClasses.get(slotId);
        if (wordClass == null) {
            return false;
        }
        for (String word : words) {
            wordClass.staged.add(new Member(0, word, split(word, null)));
        }
        return true;
    }

    @Override
    public boolean commitWordClass(String slotId) {
        WordClass wordClass = _wordClasses.get(slotId);
        if (wordClass == null) {
            return false;
        }
        wordClass.active = new ArrayList<Member>(wordClass.staged);
        return true;
    }

    // State

    @Override
    public boolean saveVocon(String stateFile, Grammar grammar) {
        if (!_created || stateFile == null || stateFile.length() == 0 || grammar == null) {
            return false;
        }
        try {
            JSONObject classes = new JSONObject();
            for (Map.Entry<String, WordClass> e : new TreeMap<String, WordClass>(_wordClasses).entrySet()) {
                JSONArray members = new JSONArray();
                for (Member m : e.getValue().active) {
                    members.put(new JSONArray().put(m.userId).put(m.surfaceForm));
                }
                classes.put(e.getKey(), members);
            }
            JSONObject state = new JSONObject();
            state.put("grammar", grammar.toJSON());
            state.put("wordclasses", classes);
            return write(stateFile, state.toString().getBytes(UTF8));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public Grammar loadVocon(String stateFile) {
        byte[] data = _created && stateFile != null ? read(stateFile) : null;
        if (data == null) {
            return null;
        }
        try {
            JSONObject state = new JSONObject(new String(data, UTF8));
            Grammar grammar = Grammar.createFromJSON(state.getJSONObject("grammar"));
            JSONObject classes = state.getJSONObject("wordclasses");
            _wordClasses.clear();
            for (java.util.Iterator<String> it = classes.keys(); it.hasNext(); ) {
                String slot = it.next();
                WordClass wordClass = new WordClass();
                JSONArray members = classes.getJSONArray(slot);
                for (int i = 0; i < members.length(); i++) {
                    String surface = members.getJSONArray(i).getString(1);
                    wordClass.staged.add(new Member(members.getJSONArray(i).getInt(0), surface, split(surface, null)));
                }
                wordClass.active = new ArrayList<Member>(wordClass.staged);
                _wordClasses.put(slot, wordClass);
            }
            return grammar;
        } catch (JSONException e) {
            Logger.error(this, "Bad state file " + stateFile, e);
            return null;
        }
    }

    @Override
    public boolean loadResource(String fileName) {
        if (!_created || !_fileManager.exists(fileName)) {
            return false;
        }
        // Only the file's existence is checked and its name remembered; nothing is read from it,
        // and recognition never looks at _resources. A loaded resource therefore changes no result
        // here, unlike the native engine, where a resource is data the recognizer uses.
        _resources.add(fileName);
        return true;
    }

    @Override
    public void releaseResource(String fileName) {
        _resources.remove(fileName);
    }

    // Compilation

    @Override
    public void deleteCompiledContext(String fileName) {
        _fileManager.delete(compiledName(fileName));
    }

    @Override
    public boolean compileFileToContext(String fileName) {
        List<String> source = readLines(fileName);
        if (!_created || source == null) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (String line : source) {
            int comment = line.indexOf("//");
            text.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
        }
        Map<String, List<List<String>>> rules = new LinkedHashMap<String, List<List<String>>>();
        String start = null;
        for (String statement : text.toString().split(";")) {
            statement = statement.trim();
            if (statement.length() == 0) {
                continue;
            }
            if (statement.startsWith("!start")) {
                start = statement.substring("!start".length()).trim();
                continue;
            }
            int colon = statement.indexOf(':');
            if (colon < 0 || slotOf(statement.substring(0, colon).trim()) == null) {
                Logger.error(this, "BNF syntax error in " + fileName + ": " + statement);
                return false;
            }
            List<List<String>> alternatives = new ArrayList<List<String>>();
            for (String alternative : statement.substring(colon + 1).split("\\|")) {
                alternatives.add(tokens(alternative));
            }
            rules.put(statement.substring(0, colon).trim(), alternatives);
        }
        if (rules.isEmpty() || (start != null && !rules.containsKey(start))) {
            return false;
        }
        List<List<String>> phrases = expand(rules, start != null ? start : rules.keySet().iterator().next(), 0);
        if (phrases == null || phrases.isEmpty()) {
            return false;
        }
        StringBuilder out = new StringBuilder();
        for (List<String> phrase : phrases) {
            out.append(join(phrase)).append('\n');
        }
        return write(compiledName(fileName), out.toString().getBytes(UTF8));
    }

    /** The phrases of a rule, its rule references expanded (slots stay); null on a recursion. */
    private List<List<String>> expand(Map<String, List<List<String>>> rules, String rule, int depth) {
        if (depth > 10) {
            return null;
        }
        List<List<String>> result = new ArrayList<List<String>>();
        for (List<String> alternative : rules.get(rule)) {
            List<List<String>> partial = new ArrayList<List<String>>();
            partial.add(new ArrayList<String>());
            for (String token : alternative) {
                List<List<String>> parts;
                if (rules.containsKey(token)) {
                    parts = expand(rules, token, depth + 1);
                    if (parts == null) {
                        return null;
                    }
                } else {
                    parts = Collections.singletonList(Collections.singletonList(token));
                }
                List<List<String>> next = new ArrayList<List<String>>();
                for (List<String> head : partial) {
                    for (List<String> tail : parts) {
                        List<String> joined = new ArrayList<String>(head);
                        joined.addAll(tail);
                        next.add(joined);
                    }
                }
                partial = next;
            }
            result.addAll(partial);
        }
        return result;
    }

    @Override
    public boolean createFuzzyMatchTable(String fileName, String tableName) {
        if (!_created || fileName == null || _tables.containsKey(tableName)) {
            return false;
        }
        _tables.put(tableName, new Table(fileName));
        return true;
    }

    @Override
    public int createFuzzyMatchColumn(String tableName, String key, int flags) {
        Table table = _tables.get(tableName);
        if (table == null || table.headerCommitted || key == null) {
            return -1;
        }
        table.columns.add(key);
        table.types.add(null);
        return table.columns.size() - 1;
    }

    @Override
    public boolean addIntegerToColumn(String tableName, Integer column, Integer value) {
        return addToColumn(tableName, column, FuzzyMatchData.Type.INTEGER, value);
    }

    @Override
    public boolean addStringToColumn(String tableName, Integer column, String value) {
        return addToColumn(tableName, column, FuzzyMatchData.Type.STRING, value);
    }

    @Override
    public boolean addSpeakableToColumn(String tableName, Integer column, String value) {
        return addToColumn(tableName, column, FuzzyMatchData.Type.SPEAKABLE, value);
    }

    private boolean addToColumn(String tableName, Integer column, FuzzyMatchData.Type type, Object value) {
        Table table = _tables.get(tableName);
        if (table == null || !table.headerCommitted || column == null || column < 0
                || column >= table.columns.size() || value == null) {
            return false;
        }
        // The first value of a column sets its type
        if (table.types.get(column) == null) {
            table.types.set(column, type);
        } else if (table.types.get(column) != type) {
            return false;
        }
        try {
            table.row.put(table.columns.get(column), value);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean commitFuzzyMatchRow(String tableName) {
        Table table = _tables.get(tableName);
        if (table == null) {
            return false;
        }
        if (!table.headerCommitted) {
            table.headerCommitted = true;
            return !table.columns.isEmpty();
        }
        if (table.row.length() == 0) {
            return false;
        }
        table.rows.put(table.row);
        table.row = new JSONObject();
        return true;
    }

    @Override
    public boolean destroyFuzzyMatchTable(String tableName) {
        Table table = _tables.remove(tableName);
        if (table == null || table.rows.length() == 0) {
            return false;
        }
        try {
            JSONArray speakable = new JSONArray();
            for (int i = 0; i < table.columns.size(); i++) {
                if (table.types.get(i) == FuzzyMatchData.Type.SPEAKABLE) {
                    speakable.put(table.columns.get(i));
                }
            }
            JSONObject json = new JSONObject();
            json.put("speakable", speakable);
            json.put("rows", table.rows);
            return speakable.length() > 0 && write(table.fileName, json.toString().getBytes(UTF8));
        } catch (JSONException e) {
            return false;
        }
    }

    private Table readTable(String fileName) {
        byte[] data = read(fileName);
        if (data == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(data, UTF8));
            Table table = new Table(fileName);
            table.rows = json.getJSONArray("rows");
            JSONArray speakable = json.getJSONArray("speakable");
            for (int i = 0; i < speakable.length(); i++) {
                table.columns.add(speakable.getString(i));
            }
            return table;
        } catch (JSONException e) {
            Logger.error(this, "Bad fuzzy-match table " + fileName, e);
            return null;
        }
    }

    // Adaptation

    @Override
    public boolean saveAcModAdaptData(String fileName) {
        return saveLevels(fileName, "acmod", meanSpeech(), -1);
    }

    @Override
    public boolean loadAcModAdaptData(String fileName) {
        return loadLevels(fileName, "acmod");
    }

    @Override
    public boolean saveFxAdaptData(String fileName) {
        return saveLevels(fileName, "fx", -1, _noiseFrames > 0 ? (int) (_noiseSum / _noiseFrames) : 0);
    }

    @Override
    public boolean loadFxAdaptData(String fileName) {
        return loadLevels(fileName, "fx");
    }

    @Override
    public boolean saveSpeakerProfile(String fileName) {
        return saveLevels(fileName, "speaker", meanSpeech(), -1);
    }

    @Override
    public boolean loadSpeakerProfile(String fileName) {
        return loadLevels(fileName, "speaker");
    }

    private int meanSpeech() {
        return _speechFrames > 0 ? (int) (_speechSum / _speechFrames) : 0;
    }

    private boolean saveLevels(String fileName, String kind, int speech, int noise) {
        if (!_created || fileName == null || fileName.length() == 0) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("kind", kind);
            json.put("speech", speech);
            json.put("noise", noise);
            json.put("utterances", _utterances);
            return write(fileName, json.toString().getBytes(UTF8));
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean loadLevels(String fileName, String kind) {
        byte[] data = _created && fileName != null ? read(fileName) : null;
        if (data == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(new String(data, UTF8));
            if (!kind.equals(json.getString("kind"))) {
                return false;
            }
            int speech = json.getInt("speech");
            int noise = json.getInt("noise");
            if (speech > 0) {
                // a quiet speaker: speech from a quarter of the level counts
                _speechThreshold = Math.min(SPEECH_RMS, Math.max(speech / 4, 50));
            }
            if (noise >= 0) {
                _noiseLevel = noise;
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private int threshold() {
        return Math.max(_speechThreshold, _noiseLevel * 3);
    }

    // Recognition

    @Override
    public void resetCancelAsr() {
        _cancelled = false;
        _stopResults = false;
    }

    @Override
    public void cancelAsr() {
        _cancelled = true;
    }

    @Override
    public void stopRecognitionResults() {
        _stopResults = true;
    }

    @Override
    public boolean startRecognizing(Map<VoconParam, Integer> fxParams, List<VoconContext> contexts,
                                    AudioType audioType, boolean resetChannel, RecognitionListener listener) {
        if (!_created || contexts.isEmpty()) {
            return false;
        }
        List<LoadedContext> loaded = new ArrayList<LoadedContext>();
        for (VoconContext context : contexts) {
            LoadedContext l = _contexts.get(context.getJniHandle());
            if (l == null) {
                return false;
            }
            loaded.add(l);
        }
        return new Run(fxParams, loaded, audioType, listener).run();
    }

    @Override
    public boolean startEndpointing(Map<VoconParam, Integer> fxParams, AudioType audioType, boolean resetChannel,
                                    RecognitionListener listener) {
        return _created && new Run(fxParams, new ArrayList<LoadedContext>(), audioType, listener).run();
    }

    private static int param(Map<VoconParam, Integer> params, VoconParam param, int defaultValue) {
        Integer value = params != null ? params.get(param) : null;
        return value != null ? value : defaultValue;
    }

    /** One recognition (or endpointing, when there are no contexts): pulls and hears the audio. */
    private class Run {
        private final RecognitionListener _listener;
        private final int _rate;
        private final int _frame;
        private final int _minSpeechMs;
        private final int _endSilenceMs;
        private final int _leadTimeoutMs;
        private final int _speechTimeoutMs;
        private final int _eventMs;
        private final boolean _restart;
        private final boolean _endpointing;
        private final List<Group> _groups = new ArrayList<Group>();

        private short[] _audio = new short[16000];
        private int _length;
        private final List<Boolean> _loud = new ArrayList<Boolean>();
        private final List<Double> _rms = new ArrayList<Double>();
        private boolean _inSpeech;
        private boolean _heardSpeech;
        private int _candidate = -1;
        private int _loudMs;
        private int _silentFrames;
        private int _speechStart;
        private boolean _done;
        private boolean _clipped;

        Run(Map<VoconParam, Integer> fx, List<LoadedContext> contexts, AudioType audioType,
            RecognitionListener listener) {
            _listener = listener;
            _rate = audioType.frequency;
            _frame = _rate * FRAME_MS / 1000;
            _minSpeechMs = param(fx, ParamSpecs.Fx.MINSPEECH, 60);
            _leadTimeoutMs = param(fx, ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
            _speechTimeoutMs = param(fx, ParamSpecs.Fx.TIMEOUT_SPEECH, 0);
            _eventMs = Math.max(FRAME_MS, param(fx, ParamSpecs.Fx.EVENT_TIMER, 100));
            _restart = param(fx, ParamSpecs.Fx.AUTOMATIC_RESTART, 0) == 1;
            _endpointing = contexts.isEmpty();
            int fxSilence = param(fx, ParamSpecs.Fx.TSILENCE, DEFAULT_SILENCE_MS);
            // Contexts that end their utterance after the same silence answer together, the quickest first
            Map<Integer, Group> bySilence = new TreeMap<Integer, Group>();
            for (LoadedContext context : contexts) {
                int silence = param(context.context.getParams(), ParamSpecs.Ctx.TSILENCE_FX, 0);
                silence = silence > 0 ? silence : fxSilence;
                Group group = bySilence.get(silence);
                if (group == null) {
                    group = new Group(silence);
                    bySilence.put(silence, group);
                }
                group.contexts.add(context);
            }
            _groups.addAll(bySilence.values());
            int longest = fxSilence;
            for (Group group : _groups) {
                longest = Math.max(longest, group.silenceMs);
            }
            _endSilenceMs = _endpointing ? fxSilence : longest;
        }

        boolean run() {
            if (_frame <= 0) {
                return false;
            }
            _listener.onStartAudioPull();
            int processed = 0;
            while (!_done) {
                if (_cancelled) {
                    _listener.onCanceled();
                    _listener.onStopAudioPull();
                    return true;
                }
                if (_stopResults) {
                    finish();
                    break;
                }
                AudioChunk chunk = _listener.onGetAudioChunk(_rate / 10);
                if (_cancelled) {
                    continue;
                }
                if (chunk == null) {
                    finish();
                    break;
                }
                append(chunk.audioShorts);
                while (!_done && _length - processed >= _frame) {
                    frame(processed / _frame, processed);
                    processed += _frame;
                }
            }
            _listener.onStopAudioPull();
            return true;
        }

        private void append(short[] samples) {
            if (_length + samples.length > _audio.length) {
                short[] bigger = new short[Math.max(_audio.length * 2, _length + samples.length)];
                System.arraycopy(_audio, 0, bigger, 0, _length);
                _audio = bigger;
            }
            System.arraycopy(samples, 0, _audio, _length, samples.length);
            _length += samples.length;
        }

        private void frame(int index, int offset) {
            double sum = 0;
            int peak = 0;
            for (int i = offset; i < offset + _frame; i++) {
                sum += (double) _audio[i] * _audio[i];
                peak = Math.max(peak, Math.abs(_audio[i]));
            }
            double rms = Math.sqrt(sum / _frame);
            boolean loud = rms >= threshold();
            _loud.add(loud);
            _rms.add(rms);
            if (loud) {
                _speechSum += rms;
                _speechFrames++;
            } else {
                _noiseSum += rms;
                _noiseFrames++;
            }
            if ((index + 1) * FRAME_MS % _eventMs == 0) {
                signal(index);
            }
            if (peak >= Short.MAX_VALUE && !_clipped) {
                _clipped = true;
                _listener.onSignalWarning(VoconWarning.TOO_LOUD);
            }

            if (loud) {
                _silentFrames = 0;
                if (_candidate < 0) {
                    _candidate = index;
                    _loudMs = 0;
                }
                _loudMs += FRAME_MS;
                if (!_inSpeech && _loudMs >= _minSpeechMs) {
                    _inSpeech = true;
                    _heardSpeech = true;
                    _speechStart = _candidate;
                    _listener.onStartOfSpeech();
                }
                if (_inSpeech) {
                    for (Group group : _groups) {
                        if (group.start < 0 && !group.answered) {
                            group.start = Math.max(_speechStart, group.after);
                        }
                        group.lastLoud = index;
                    }
                    if (_speechTimeoutMs > 0 && (index - _speechStart + 1) * FRAME_MS >= _speechTimeoutMs) {
                        endOfSpeech(index);
                    }
                }
                return;
            }

            _silentFrames++;
            int silenceMs = _silentFrames * FRAME_MS;
            for (Group group : _groups) {
                if (group.start >= 0 && silenceMs >= group.silenceMs) {
                    answer(group, index + 1);
                }
            }
            if (_inSpeech && silenceMs >= _endSilenceMs) {
                endOfSpeech(index);
            } else if (!_inSpeech && _candidate >= 0 && silenceMs >= _endSilenceMs) {
                // a click, not speech
                _candidate = -1;
            }
            if (!_heardSpeech && _leadTimeoutMs > 0 && (index + 1) * FRAME_MS >= _leadTimeoutMs) {
                finish();
            }
            roundOver();
        }

        private void signal(int index) {
            double energy = 20 * Math.log10(Math.max(1, _rms.get(index)));
            double noise = 20 * Math.log10(Math.max(1, _noiseFrames > 0 ? _noiseSum / _noiseFrames : 1));
            _listener.onSignalUpdate((int) Math.round((energy - noise) * 100), (int) Math.round(energy * 100));
        }

        private void endOfSpeech(int index) {
            for (Group group : _groups) {
                if (group.start >= 0) {
                    answer(group, index + 1);
                }
            }
            _inSpeech = false;
            _candidate = -1;
            _utterances++;
            _listener.onEndOfSpeech();
            if (_endpointing) {
                _done = true;
            }
            roundOver();
        }

        /** Without restart the run is over once every context has answered; with it, the next round starts. */
        private void roundOver() {
            if (_groups.isEmpty() || _done) {
                return;
            }
            for (Group group : _groups) {
                if (!group.answered) {
                    return;
                }
            }
            if (_restart) {
                for (Group group : _groups) {
                    group.answered = false;
                }
            } else {
                _done = true;
            }
        }

        /** The audio ended (or results were stopped): the contexts that have not answered do. */
        private void finish() {
            int end = _loud.size();
            for (Group group : _groups) {
                if (!group.answered || group.start >= 0) {
                    answer(group, end);
                }
            }
            if (_inSpeech) {
                _inSpeech = false;
                _listener.onEndOfSpeech();
            }
            _done = true;
        }

        private void answer(Group group, int endFrame) {
            Utterance u = null;
            if (group.start >= 0) {
                u = new Utterance(group.start, group.lastLoud + 1, endFrame);
            }
            group.start = -1;
            group.after = endFrame;
            group.answered = true;
            for (LoadedContext context : group.contexts) {
                String json = result(context, u).toString();
                if (_verbose) {
                    Logger.verbose(NativeVoconImpl.this, "Result: " + json);
                }
                _listener.onRecognitionResult(json);
            }
        }

        private JSONObject result(LoadedContext context, Utterance u) {
            try {
                if (context.table != null) {
                    return tableResult(context, u);
                }
                JSONArray hypotheses = new JSONArray();
                if (u != null && u.text.length() > 0) {
                    if (context.context.getWakeupPhrase() != null) {
                        hypotheses.put(wakeupHypothesis(context, u));
                    } else {
                        int max = param(context.context.getParams(), ParamSpecs.Ctx.MAX_COLLAPSED_LISTSIZE, 10);
                        for (List<JSONObject> items : matches(context, u.words())) {
                            if (hypotheses.length() >= max) {
                                break;
                            }
                            // Every grammar match gets the full 10000 here, and a phrase that
                            // differs from the decoded words by even one word gives no hypothesis
                            // at all. The native engine's n-best entries instead carry graded
                            // scores, including for close but unequal hypotheses.
                            hypotheses.put(hypothesis(context, FULL_CONFIDENCE, u, timed(items, u)));
                        }
                    }
                }
                JSONObject json = new JSONObject();
                json.put("_resultType", "NBest");
                json.put("_isSpeech", u != null ? "yes" : "no");
                json.put("_isInGrammar", hypotheses.length() > 0 ? "yes" : "no");
                json.put("_hypotheses", hypotheses);
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject hypothesis(LoadedContext context, int confidence, Utterance u, JSONArray items)
                throws JSONException {
            JSONObject h = new JSONObject();
            h.put("_conf", confidence);
            h.put("_startRule", context.context.getId());
            h.put("_beginTimeMs", u.begin * FRAME_MS);
            h.put("_endTimeMs", u.end * FRAME_MS);
            h.put("_items", items);
            return h;
        }

        /** The phrase as a "wuw_X" tag over its words, then (seamless) the open speech after it. */
        private JSONObject wakeupHypothesis(LoadedContext context, Utterance u) throws JSONException {
            String phrase = context.context.getWakeupPhrase().trim();
            boolean seamless = context.context.getWakeupMode() == 1;
            String heard = seamless && u.text.length() > phrase.length() ? u.text.substring(0, phrase.length()) : u.text;
            int confidence = similarity(phrase, heard);
            int phraseBytes = heard.getBytes(UTF8).length;
            JSONArray words = new JSONArray();
            for (String word : phrase.split("\\s+")) {
                words.put(item("terminal", word, confidence));
            }
            JSONObject tag = item("tag", "wuw_X", confidence);
            tag.put("_items", words);
            long[] span = u.span(0, phraseBytes);
            tag.put("_beginTimeMs", span[0]);
            tag.put("_endTimeMs", span[1]);
            JSONArray items = new JSONArray().put(tag);
            if (seamless) {
                // Open speech from the end of the phrase to the end of the pause after the utterance
                boolean more = u.text.length() > heard.length();
                JSONObject open = item("terminal", GENERIC_SPEECH, more ? FULL_CONFIDENCE / 2 : 0);
                open.put("_beginTimeMs", span[1]);
                open.put("_endTimeMs", u.until * FRAME_MS);
                items.put(open);
            }
            return hypothesis(context, confidence, u, items);
        }

        private JSONObject tableResult(LoadedContext context, Utterance u) throws JSONException {
            List<JSONObject> found = new ArrayList<JSONObject>();
            if (u != null && u.text.length() > 0) {
                for (int i = 0; i < context.table.rows.length(); i++) {
                    JSONObject row = context.table.rows.getJSONObject(i);
                    int best = 0;
                    for (String column : context.table.columns) {
                        best = Math.max(best, similarity(row.optString(column), u.text));
                    }
                    if (best >= FUZZY_MIN_CONFIDENCE) {
                        JSONObject interpretation = new JSONObject(row.toString());
                        interpretation.put("_conf", best);
                        interpretation.put("_startRule", context.context.getId());
                        found.add(interpretation);
                    }
                }
            }
            Collections.sort(found, new java.util.Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return b.optInt("_conf") - a.optInt("_conf");
                }
            });
            int max = param(context.context.getParams(), ParamSpecs.Ctx.MAX_COLLAPSED_LISTSIZE, 10);
            JSONArray interpretations = new JSONArray();
            for (JSONObject interpretation : found) {
                if (interpretations.length() < max) {
                    interpretations.put(interpretation);
                }
            }
            JSONObject json = new JSONObject();
            json.put("_resultType", "Table");
            json.put("_interpretations", interpretations);
            return json;
        }

        /** Gives each item of a phrase the time of its words in the utterance. */
        private JSONArray timed(List<JSONObject> items, Utterance u) throws JSONException {
            JSONArray result = new JSONArray();
            int bytes = 0;
            for (JSONObject item : items) {
                int length = 0;
                JSONArray words = item.optJSONArray("_items");
                String text = item.getString("_orthography");
                if (words != null) {
                    StringBuilder all = new StringBuilder();
                    for (int i = 0; i < words.length(); i++) {
                        all.append(i > 0 ? " " : "").append(words.getJSONObject(i).getString("_orthography"));
                    }
                    text = all.toString();
                }
                length = text.getBytes(UTF8).length;
                long[] span = u.span(bytes, bytes + length);
                item.put("_beginTimeMs", span[0]);
                item.put("_endTimeMs", span[1]);
                bytes += length + 1;
                result.put(item);
            }
            return result;
        }
        /** What a context heard: frames begin..end of speech (then silence until), its tone-code text and bursts. */
        private class Utterance {
            final int begin;
            final int end;
            final int until;
            final String text;
            private final List<int[]> _bursts = new ArrayList<int[]>();

            Utterance(int begin, int end, int until) {
                this.begin = begin;
                this.end = end;
                this.until = until;
                text = ToneCode.decode(Arrays.copyOfRange(_audio, begin * _frame, end * _frame), _rate).trim();
                for (int i = begin; i < end; i++) {
                    if (_loud.get(i) && (i == begin || !_loud.get(i - 1))) {
                        _bursts.add(new int[] {i, i + 1});
                    } else if (_loud.get(i)) {
                        _bursts.get(_bursts.size() - 1)[1] = i + 1;
                    }
                }
            }

            List<String> words() {
                return tokens(text);
            }

            /** The time (ms) of the bytes from..to of the text: two tone bursts a byte. */
            long[] span(int from, int to) {
                if (to > from && 2 * to <= _bursts.size()) {
                    return new long[] {_bursts.get(2 * from)[0] * FRAME_MS, _bursts.get(2 * to - 1)[1] * FRAME_MS};
                }
                return new long[] {begin * FRAME_MS, end * FRAME_MS};
            }
        }
    }


    /** The ways the words match the context's phrases: each a list of items (terminals and slot tags). */
    private List<List<JSONObject>> matches(LoadedContext context, List<String> words) throws JSONException {
        List<List<JSONObject>> result = new ArrayList<List<JSONObject>>();
        for (List<String> phrase : context.phrases) {
            match(context, phrase, 0, words, 0, new ArrayList<JSONObject>(), result, 0);
        }
        return result;
    }

    private void match(LoadedContext context, List<String> phrase, int p, List<String> words, int w,
                       List<JSONObject> items, List<List<JSONObject>> result, int depth) throws JSONException {
        if (p == phrase.size()) {
            if (w == words.size()) {
                result.add(new ArrayList<JSONObject>(items));
            }
            return;
        }
        String token = phrase.get(p);
        String slot = slotOf(token);
        if (slot == null) {
            if (w < words.size() && words.get(w).equalsIgnoreCase(token)) {
                items.add(item("terminal", token, FULL_CONFIDENCE));
                match(context, phrase, p + 1, words, w + 1, items, result, depth);
                items.remove(items.size() - 1);
            }
            return;
        }
        LoadedContext sub = context.subContexts.get(slot);
        if (sub != null && depth < 5) {
            // the sub-context's phrases stand in the slot's place
            for (List<String> subPhrase : sub.phrases) {
                List<String> inlined = new ArrayList<String>(subPhrase);
                inlined.addAll(phrase.subList(p + 1, phrase.size()));
                match(sub, inlined, 0, words, w, items, result, depth + 1);
            }
            return;
        }
        WordClass wordClass = context.context.getSlotIds().contains(slot) ? _wordClasses.get(slot) : null;
        if (wordClass == null) {
            return;
        }
        for (Member member : wordClass.active) {
            int n = member.tokens.size();
            if (n > 0 && w + n <= words.size() && equalsIgnoreCase(member.tokens, words.subList(w, w + n))) {
                JSONObject word = item("terminal", member.surfaceForm, FULL_CONFIDENCE);
                word.put("_userID.lo32", member.userId);
                JSONObject tag = item("tag", token, FULL_CONFIDENCE);
                tag.put("_items", new JSONArray().put(word));
                items.add(tag);
                match(context, phrase, p + 1, words, w + n, items, result, depth);
                items.remove(items.size() - 1);
            }
        }
    }

    private static JSONObject item(String type, String orthography, int confidence) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("_type", type);
        item.put("_orthography", orthography);
        item.put("_conf", confidence);
        return item;
    }

    private static boolean equalsIgnoreCase(List<String> a, List<String> b) {
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equalsIgnoreCase(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** 10000 when equal (ignoring case and spacing), less the more edits it takes from one to the other. */
    static int similarity(String a, String b) {
        a = join(tokens(a)).toLowerCase(Locale.ROOT);
        b = join(tokens(b)).toLowerCase(Locale.ROOT);
        int longest = Math.max(a.length(), b.length());
        if (longest == 0) {
            return 0;
        }
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return FULL_CONFIDENCE * (longest - previous[b.length()]) / longest;
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<String>();
        for (String token : text.trim().split("\\s+")) {
            if (token.length() > 0) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    private static List<String> split(String surfaceForm, String delimiters) {
        if (delimiters == null || delimiters.length() == 0) {
            return tokens(surfaceForm);
        }
        return tokens(surfaceForm.replaceAll("[" + Pattern.quote(delimiters) + "]", " "));
    }

    private static String join(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append(sb.length() > 0 ? " " : "").append(token);
        }
        return sb.toString();
    }

    private static String slotOf(String token) {
        Matcher m = SLOT.matcher(token);
        return m.matches() ? m.group(1) : null;
    }

    /** The compiled context of a name: "x.fcf" and "x.zcf" are themselves, "x.bnf" and "x" are "x.fcf". */
    private static String compiledName(String name) {
        if (name.endsWith(".fcf") || name.endsWith(".zcf")) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return (dot > slash ? name.substring(0, dot) : name) + ".fcf";
    }

    private byte[] read(String fileName) {
        InputStream in = _fileManager.exists(fileName) ? _fileManager.openFileForReading(fileName) : null;
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private List<String> readLines(String fileName) {
        byte[] data = read(fileName);
        if (data == null) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        Collections.addAll(lines, new String(data, UTF8).split("\r?\n"));
        return lines;
    }

    private boolean write(String fileName, byte[] data) {
        OutputStream out = _fileManager.openFileForWriting(fileName);
        if (out == null) {
            return false;
        }
        try {
            out.write(data);
            out.close();
            return true;
        } catch (IOException e) {
            Logger.error(this, "Can't write " + fileName, e);
            return false;
        }
    }

    private static class LoadedContext {
        final VoconContext context;
        final List<List<String>> phrases = new ArrayList<List<String>>();
        final Map<String, LoadedContext> subContexts = new HashMap<String, LoadedContext>();
        Table table;
        boolean complete = true;

        LoadedContext(VoconContext context) {
            this.context = context;
        }
    }

    private static class Group {
        final int silenceMs;
        final List<LoadedContext> contexts = new ArrayList<LoadedContext>();
        int start = -1;
        int after;
        int lastLoud;
        boolean answered;

        Group(int silenceMs) {
            this.silenceMs = silenceMs;
        }
    }

    private static class WordClass {
        final List<Member> staged = new ArrayList<Member>();
        List<Member> active = new ArrayList<Member>();
    }

    private static class Member {
        final int userId;
        final String surfaceForm;
        final List<String> tokens;

        Member(int userId, String surfaceForm, List<String> tokens) {
            this.userId = userId;
            this.surfaceForm = surfaceForm;
            this.tokens = tokens;
        }
    }

    private static class Table {
        final String fileName;
        final List<String> columns = new ArrayList<String>();
        final List<FuzzyMatchData.Type> types = new ArrayList<FuzzyMatchData.Type>();
        JSONArray rows = new JSONArray();
        JSONObject row = new JSONObject();
        boolean headerCommitted;

        Table(String fileName) {
            this.fileName = fileName;
        }
    }
}
