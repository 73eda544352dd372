package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploaderConfig;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.elvis.Grammar;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * This class provides access to Server
 * word lists for recognition.
 */

public class NcsGrammarDepot extends LanguageEvent implements JSONCompliant {

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_GRAMMARS = "grammars";
    private static final String KEY_SCENARIOS = "scenarios";
    private static final String KEY_ELVIS_GRAMMARS = "elvis_grammar";
    private static final String KEY_VOCON_GRAMMARS = "vocon_grammar";

    private final Map<String, ContentManager> _contentManagers;
    private final FileManager _fileManager;

    private final List<GrammarEntry> _grammarsInOrder;
    private final Map<String, GrammarEntry> _grammars;
    private GrammarEntry _currentGrammar;

    private final HashMap<String,WordList> _loadedElvisWordLists;
    private final HashMap<String,WordList> _loadedVoconWordLists;
    private final HashMap<String,WordList> _loadedServerWordLists;

    private final ArrayList<UploadWordListRequest> _uploadWordListRequests;
    private int _contentManagerInitCount;
    private boolean _canUploadWordLists;

    private static final String VERSION = "NMT version: 1.8.0-B018 REL";
    private static final String UNKNOWN = "unknown";

    private NcsCloudDataUploaderConfig _uploadConfig;
    private HashMap<String, NcsCloudDataUploader> _uploads;

    /**
     * This class allows the application to inspect the
     * status of a Server word list upload.
     */
    public static final class GrammarUploadStatus
    {
        /**
         * This field indicates success
         */
        public static final int SUCCESS = 0;
        /**
         * This field indicates there was nothing to upload
         */
        public static final int NOTHING_TO_UPLOAD = 1;
        /**
         * This field indicates the requested word list id is not a part of the current language
         */
        public static final int INVALID_WORD_LIST_ID = 2;        /**
         * This field indicates there was an error performing the upload
         */
        public static final int UPLOAD_ERROR = 3;
        /**
         * This field indicates an upload is already in progress
         */
        public static final int UPLOAD_IN_PROGRESS = 4;
        /**
         * This field indicates an unknown error occurred
         */
        public static final int UNKNOWN_ERROR = 5;
    };

    /**
     * This interface allows the application to monitor
     * the status of a word list upload request via
     * {@link NcsGrammarDepot#uploadServerWordList(String,CloudServices,boolean,GrammarUploadListener)} or
     * {@link NcsGrammarDepot#uploadServerWordLists(CloudServices, boolean, GrammarUploadListener)}
     */
    public static interface GrammarUploadListener
    {
        /**
         * This method is called when the word list upload request terminates
         * @param wordListId current word list ID upload
         * @param status upload status as defined by {@link GrammarUploadStatus}
         * @param bytesSent number of bytes uploaded
         */
        void onComplete(String wordListId, int status, long bytesSent);
    }

    /***
     * This class is used to define word list content manager entries.
     * A ContentManagerEntry associates a {@link ContentManager} to the name of the corresponding word list.
     */
    public static class ContentManagerEntry
    {
        private String _name;
        private ContentManager _contentManager;

        /**
         * Name and manager are both required; the name must match the word list ID the manager
         * serves.
         */
        public ContentManagerEntry(String name, ContentManager contentManager)
        {
            Checker.checkStringArgForNullOrEmpty("name", name);
            Checker.checkArgForNull("contentManager", contentManager);
            _name = name;
            _contentManager = contentManager;
        }
    }

    /**
     * A queued upload request; a null word list ID means "upload all lists".
     */
    private static class UploadWordListRequest
    {
        private String _wordListId;
        private CloudServices _cloudServices;
        private boolean _clearLists;
        private GrammarUploadListener _grammarUploadListener;

        public UploadWordListRequest(String wordListId, CloudServices cloudServices, boolean clearLists, GrammarUploadListener grammarUploadListener)
        {
            _wordListId = wordListId;
            _cloudServices = cloudServices;
            _clearLists = clearLists;
            _grammarUploadListener = grammarUploadListener;
        }
    }
    
    /***
     * This class holds, for one language, the Server {@link NcsScenario scenarios},
     * the {@link Grammar Elvis grammar} and the
     * {@link com.ixnotec.dragon.toolkit.vocon.Grammar Vocon grammar}.
     */
    public static class GrammarEntry
    {
        private final Language _language;
        private final Map<String, NcsScenario> _scenarios;
        private final Grammar _elvisGrammar;
        private final com.ixnotec.dragon.toolkit.vocon.Grammar _voconGrammar;
        
        /**
         * Scenarios are keyed by name; a later scenario with the same name replaces an earlier
         * one.
         */
        public GrammarEntry(Language language, List<NcsScenario> scenarios, Grammar elvisGrammar, com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar)
        {
            _language = language;
            _scenarios =  new HashMap<String, NcsScenario>();
            _elvisGrammar = elvisGrammar;
            _voconGrammar = voconGrammar;
            
            for(NcsScenario scenario : scenarios)
            {
                _scenarios.put(scenario.getName(), scenario);
            }
        }

        /**
         * This hashes the same four fields that equals compares, so equal entries have equal
         * hashes.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_elvisGrammar == null) ? 0 : _elvisGrammar.hashCode());
            result = prime * result + ((_language == null) ? 0 : _language.hashCode());
            result = prime * result + ((_scenarios == null) ? 0 : _scenarios.hashCode());
            result = prime * result + ((_voconGrammar == null) ? 0 : _voconGrammar.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GrammarEntry other = (GrammarEntry) obj;
            if (_elvisGrammar == null)
            {
                if (other._elvisGrammar != null)
                    return false;
            }
            else if (!_elvisGrammar.equals(other._elvisGrammar))
                return false;
            if (_language == null)
            {
                if (other._language != null)
                    return false;
            }
            else if (!_language.equals(other._language))
                return false;
            if (_scenarios == null)
            {
                if (other._scenarios != null)
                    return false;
            }
            else if (!_scenarios.equals(other._scenarios))
                return false;
            if (_voconGrammar == null)
            {
                if (other._voconGrammar != null)
                    return false;
            }
            else if (!_voconGrammar.equals(other._voconGrammar))
                return false;
            return true;
        }
        
    }

    /**
     * This constructor creates a grammar depot
     * without word list support.
     *
     * @param grammars the list of grammars
     * @throws IllegalArgumentException if the grammars list is null or empty
     *
     */
    public NcsGrammarDepot(List<GrammarEntry> grammars)
    {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
        _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        _grammarsInOrder.addAll(grammars);
        _grammars = new HashMap<String, GrammarEntry>();
        for(GrammarEntry grammar : grammars)
        {
            // Grammars are keyed by grammar language string. A duplicate language replaces the
            // earlier map entry, but both remain in _grammarsInOrder.
            _grammars.put(grammar._language.getGrammarLanguage(), grammar);
        }
        // The first entry is the initial language.
        _currentGrammar = grammars.get(0);
        // Without content managers or a file manager, word list lookups fail, so grammars and
        // scenarios come back with no lists attached.
        _contentManagers = null;
        _fileManager = null;
        _loadedElvisWordLists = null;
        _loadedVoconWordLists = null;
        _loadedServerWordLists = null;
        _uploadWordListRequests = new ArrayList<UploadWordListRequest>();
        _contentManagerInitCount = 0;
        _canUploadWordLists = false;
        _uploadConfig = new NcsCloudDataUploaderConfig();
    }

    /**
     * This constructor creates a grammar depot
     * with word list support.
     *
     * @param grammars the list of grammars
     * @param contentManagers a set of content managers for the word lists referenced by the grammars and scenarios
     * @param fileManager the file manager used to store the word lists
     * @throws IllegalArgumentException if grammars is null or empty, or contentManagers are null or empty, or the fileManager is null
     *
     */
    public NcsGrammarDepot(List<GrammarEntry> grammars, List<ContentManagerEntry> contentManagers, FileManager fileManager)
    {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
        Checker.checkArgForNull("contentManagers", contentManagers);
        Checker.checkArgForCondition("contentManagers", "non-empty", !contentManagers.isEmpty());
        Checker.checkArgForNull("fileManager", fileManager);
        Logger.info(this, VERSION);

        _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        _grammarsInOrder.addAll(grammars);
        _grammars = new HashMap<String, GrammarEntry>();
        for (GrammarEntry grammar : grammars)
        {
            // Grammars are keyed by grammar language string. A duplicate language replaces the
            // earlier map entry, but both remain in _grammarsInOrder.
            _grammars.put(grammar._language.getGrammarLanguage(), grammar);
        }
        // The first entry is the initial language.
        _currentGrammar = grammars.get(0);

        _contentManagers = new HashMap<String, ContentManager>();
        for (ContentManagerEntry contentManagerEntry : contentManagers)
        {
            // Entries are checked again here because the list is supplied by the caller. A
            // duplicate name throws before a listener is registered for that entry.
            if (contentManagerEntry._name == null || contentManagerEntry._name.length() == 0 || contentManagerEntry._contentManager == null)
            {
                throw new IllegalArgumentException("ContentManagerEntry cannot have an empty or null name or ContentManager.");
            }
            else if(_contentManagers.containsKey(contentManagerEntry._name))
            {
                throw new IllegalArgumentException("contentManagers must not contain 2 ContentManagerEntry with the same name.");
            }
            // The total is the same in every iteration: the full number of entries, which the
            // checks above have just validated.
            final int contentManagerInitTotal = contentManagers.size();
            final ContentManager.SyncListener initListener = new ContentManager.SyncListener(){
                @Override
                public void onDone(ContentManager contentManager)
                {
                    // This counts onDone calls, not distinct managers. The total equals the number
                    // of entries, so uploads unlock once that many init callbacks have arrived. A
                    // manager that reports twice counts twice.
                    _contentManagerInitCount++;
                    if(_contentManagerInitCount >= contentManagerInitTotal)
                    {
                        _canUploadWordLists = true;

                        // Queued requests replay in the order they were made. _canUploadWordLists
                        // is already true, so they start at once instead of queueing again. A
                        // queued batch that follows a queued upload still in flight gets
                        // UPLOAD_IN_PROGRESS.
                        for (UploadWordListRequest uploadWordListRequest : _uploadWordListRequests)
                        {
                            if(uploadWordListRequest._wordListId != null)
                            {
                                uploadServerWordList(uploadWordListRequest._wordListId, uploadWordListRequest._cloudServices, uploadWordListRequest._clearLists, uploadWordListRequest._grammarUploadListener);
                            }
                            else
                            {
                                uploadServerWordLists(uploadWordListRequest._cloudServices, uploadWordListRequest._clearLists, uploadWordListRequest._grammarUploadListener);
                            }
                        }
                        // The queue is cleared only after all replays have been started, so no
                        // request is replayed twice.
                        _uploadWordListRequests.clear();
                    }
                }
            };
            // Each manager reports init to this depot under the "GrammarDepot" key.
            contentManagerEntry._contentManager.setInitListener("GrammarDepot", initListener);
            _contentManagers.put(contentManagerEntry._name, contentManagerEntry._contentManager);
        }
        _fileManager = fileManager;
        _loadedElvisWordLists = new HashMap<String, WordList>();
        _loadedVoconWordLists = new HashMap<String, WordList>();
        _loadedServerWordLists = new HashMap<String, WordList>();
        _uploadWordListRequests = new ArrayList<UploadWordListRequest>();
        _contentManagerInitCount = 0;
        _canUploadWordLists = false;
        _uploadConfig = new NcsCloudDataUploaderConfig();
    }

    /**
     * This method returns the list of available languages.
     * This list reflects the list of languages that was passed to the constructor.
     *
     * @return the list of available languages
     */
    public List<Language> getAvailableLanguages()
    {
        List<Language> languages = new ArrayList<Language>(_grammarsInOrder.size());
        for (GrammarEntry grammarEntry : _grammarsInOrder)
        {
            languages.add(grammarEntry._language);
        }
        return languages;
    }

    /**
     * Upload state and the word list caches are included, so the hash changes while uploads run
     * and as lists are loaded. Content managers and the uploader config are left out, as in
     * equals.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_currentGrammar == null) ? 0 : _currentGrammar.hashCode());
        result = prime * result + ((_fileManager == null) ? 0 : _fileManager.hashCode());
        result = prime * result + ((_grammars == null) ? 0 : _grammars.hashCode());
        result = prime * result + ((_grammarsInOrder == null) ? 0 : _grammarsInOrder.hashCode());
        result = prime * result + ((_loadedElvisWordLists == null) ? 0 : _loadedElvisWordLists.hashCode());
        result = prime * result + ((_loadedVoconWordLists == null) ? 0 : _loadedVoconWordLists.hashCode());
        result = prime * result + ((_loadedServerWordLists == null) ? 0 : _loadedServerWordLists.hashCode());
        result = prime * result + ((_uploads == null) ? 0 : _uploads.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof is used, so subclasses can compare equal to a depot.
        if (!(obj instanceof NcsGrammarDepot))
            return false;
        NcsGrammarDepot other = (NcsGrammarDepot) obj;
        if (_currentGrammar == null)
        {
            if (other._currentGrammar != null)
                return false;
        }
        else if (!_currentGrammar.equals(other._currentGrammar))
            return false;
        if (_fileManager == null)
        {
            if (other._fileManager != null)
                return false;
        }
        else if (!_fileManager.equals(other._fileManager))
            return false;
        if (_grammars == null)
        {
            if (other._grammars != null)
                return false;
        }
        else if (!_grammars.equals(other._grammars))
            return false;
        if (_grammarsInOrder == null)
        {
            if (other._grammarsInOrder != null)
                return false;
        }
        else if (!_grammarsInOrder.equals(other._grammarsInOrder))
            return false;
        if (_loadedElvisWordLists == null)
        {
            if (other._loadedElvisWordLists != null)
                return false;
        }
        else if (!_loadedElvisWordLists.equals(other._loadedElvisWordLists))
            return false;
        if (_loadedVoconWordLists == null)
        {
            if (other._loadedVoconWordLists != null)
                return false;
        }
        else if (!_loadedVoconWordLists.equals(other._loadedVoconWordLists))
            return false;
        if (_loadedServerWordLists == null)
        {
            if (other._loadedServerWordLists != null)
                return false;
        }
        else if (!_loadedServerWordLists.equals(other._loadedServerWordLists))
            return false;
        if (_uploads == null)
        {
            if (other._uploads != null)
                return false;
        }
        else if (!_uploads.equals(other._uploads))
            return false;
        return true;
    }

    /**
     * The config is read when each uploader is created, so a change affects only uploads started
     * afterwards.
     */
    public void setCloudDataUploaderConfig(NcsCloudDataUploaderConfig config)
    {
        Checker.checkArgForNull("config", config);
        _uploadConfig = config;
    }

    /**
     * This method sets the current language for the depot. The language
     * of the grammar returned by {@link NcsGrammarDepot#getElvisGrammar()} and the grammars
     * returned by {@link NcsGrammarDepot#getScenario(String)} are affected by this.
     *
     * @param language the language to set. Must be one of the languages passed to this object's constructor.
     * @throws IllegalArgumentException if language is not one of the configured languages.
     *
     */
    public void setLanguage(Language language)
    {
        // Matching is by grammar language string, so any Language with the same grammar language
        // selects this entry.
        GrammarEntry grammar = _grammars.get(language.getGrammarLanguage());
        Checker.checkArgForCondition("language", "a configured language", grammar != null);
        _currentGrammar = grammar;
    }

    /**
     * This method returns the current language set by
     * {@link NcsGrammarDepot#setLanguage(Language)}
     *
     * @return the current language
     *
     */
    public Language getLanguage()
    {
        return _currentGrammar._language;
    }

    /**
     * This method resets Server-side in-memory word lists and contact lists.
     * This is different from clearing word lists.
     *
     * @param wordListIds the list of word lists to reset
     * @return a list of IDs that were NOT reset
     *
     */
    public List<String> resetServerWordLists(List<String> wordListIds)
    {
        ArrayList<String> failedIds = new ArrayList<String>();

        // Null or empty input resets nothing and returns an empty list.
        if(wordListIds != null && !wordListIds.isEmpty())
        {
            // Deduplication makes each ID reset at most once and reported at most once in the
            // failure list.
            HashSet<String> dedupedRequestedWordListIds = new HashSet<String>(wordListIds.size());
            dedupedRequestedWordListIds.addAll(wordListIds);

            // "contacts" is an alias for the scenario contact list. Its real ID is the first
            // non-null one found among the current language's scenarios, in HashMap order.
            String contactListId = null;
            HashSet<String> dedupedApplicableWordListIds = new HashSet<String>();
            for(Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet())
            {
                NcsScenario scenario = scenarioEntry.getValue();
                if(contactListId == null)
                {
                    contactListId = scenario.getRequiredContactListId();
                }
                dedupedApplicableWordListIds.addAll(scenario.getRequiredWordListIds());
            }

            for (String requestedWordListId : dedupedRequestedWordListIds)
            {
                // Only IDs required by a scenario of the current language can be reset; all others
                // are reported as failed.
                if (dedupedApplicableWordListIds.contains(requestedWordListId))
                {
                    WordList wordList = createOrGetServerWordList(requestedWordListId, true);
                    if(wordList == null)
                    {
                        Logger.error(this,  "Unable to reset custom word list: " + requestedWordListId);
                        failedIds.add(requestedWordListId);
                    }
                }
                else if (requestedWordListId.equals("contacts") && contactListId != null)
                {
                    WordList wordList = createOrGetServerWordList(contactListId, true);
                    if(wordList == null)
                    {
                        Logger.error(this,  "Unable to reset contact list: " + contactListId);
                        // The alias "contacts" is reported, not the resolved contact list ID, so
                        // callers see the ID they passed.
                        failedIds.add(requestedWordListId);
                    }
                }
                else
                {
                    Logger.error(this,  "Word list not found in grammar depot: " + requestedWordListId);
                    failedIds.add(requestedWordListId);
                }
            }
        }
        return failedIds;
    }

    /**
     * This method uploads accepted in-memory word list and contact list to generate the differences for the
     * current language. The upload occurs asynchronously.
     * Upload will not begin until all content managers have been initialized.
     *
     * @param wordListId the wordlist to upload
     * @param cloudServices the {@link CloudServices} instance to use for sending requests and data to the Server
     * @param clearLists whether to clear the accepted word list after a successful upload
     * @param uploadListener the object interface used to alert the client as to the status of the upload
     *
     */
    public void uploadServerWordList(String wordListId, CloudServices cloudServices, boolean clearLists, GrammarUploadListener uploadListener)
    {
        // Only a second upload of the same ID is refused here. Different IDs may run side by side
        // in the shared _uploads map, while uploadServerWordLists refuses to start whenever that
        // map is non-null.
        if(_uploads != null && _uploads.containsKey(wordListId))
        {
            Logger.warn(this,  "Upload (\""+wordListId+"\") is already in progress. Not starting new upload.");

            if(uploadListener != null)
            {
                uploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
            }
            return;
        }

        if(_canUploadWordLists)
        {
            NcsCloudDataUploader.UploadListener ncsCloudDataUploaderListener = new NcsCloudDataUploader.UploadListener()
            {
                @Override
                public void onDone(NcsCloudDataUploader uploader, NcsCloudDataUploader.Status status, String wordListId, long bytesSent)
                {
                    Logger.debug(this, "Upload done for " + wordListId + ": " + status.name());

                    // A null map, or another uploader under this ID, means the upload was cancelled, so
                    // the listener is not notified.
                    if(_uploads == null || _uploads.get(wordListId) != uploader)
                    {
                        return;
                    }

                    // When the last single upload finishes, the map is set back to null. Batch
                    // uploads and clears test only for null, so they can start again.
                    _uploads.remove(wordListId);

                    if (_uploads.isEmpty())
                    {
                        _uploads = null;
                    }

                    if (status == NcsCloudDataUploader.Status.SUCCESS_NOTHING_TO_UPLOAD)
                    {
                        if(uploadListener != null)
                        {
                            uploadListener.onComplete(wordListId, GrammarUploadStatus.NOTHING_TO_UPLOAD, bytesSent);
                        }
                    }
                    else if (status == NcsCloudDataUploader.Status.SUCCESS)
                    {
                        if(uploadListener != null)
                        {
                            uploadListener.onComplete(wordListId, GrammarUploadStatus.SUCCESS, bytesSent);
                        }
                    }
                    else
                    {
                        if(uploadListener != null)
                        {
                            uploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_ERROR, bytesSent);
                        }
                    }
                }

                @Override
                public void onServerResult(NcsCloudDataUploader uploader, String wordListId, TransactionResult result)
                {
                    Logger.debug(this, "Server result for " + wordListId + ": " + result.getContents());
                }

                @Override
                public void onServerError(NcsCloudDataUploader uploader, String wordListId, TransactionError error)
                {
                    Logger.error(this, "Server error for " + wordListId + ": " + error.getErrorCode());
                }
            };

            if(_uploads == null)
            {
                _uploads = new HashMap<String, NcsCloudDataUploader>();
            }

            int uploadCount = 0;

            // The type is "contacts" when the ID matches a scenario's contact list, otherwise the
            // type the scenario declares for it. It stays null if no scenario of the current
            // language lists the ID.
            String wordListType = null;
            for(Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet())
            {
                NcsScenario scenario = scenarioEntry.getValue();
                String contactListId = scenario.getRequiredContactListId();

                if(contactListId != null && contactListId.equals(wordListId))
                {
                    wordListType = "contacts";
                    break;
                }
                for(String currentWordListId : scenario.getRequiredWordListIds())
                {
                    if(currentWordListId.equals(wordListId))
                    {
                        wordListType = scenario.getWordListType(currentWordListId);
                        break;
                    }
                }
            }

            // A null ID starts nothing and ends below as NOTHING_TO_UPLOAD with the UNKNOWN ID.
            if (wordListId != null)
            {
                WordList wordList = createOrGetServerWordList(wordListId, false);
                if (wordList == null)
                {
                    Logger.error(this, "Upload failed. Cannot load word list");
                    // This cancels every upload in _uploads, including other IDs started earlier,
                    // not only this one.
                    cancelServerWordListsUpload();

                    if(uploadListener != null)
                    {
                        uploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
                    }
                    return;
                }
                else
                {
                    NcsCloudDataUploader ncsCloudDataUploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);

                    _uploads.put(wordListId, ncsCloudDataUploader);

                    ncsCloudDataUploader.uploadData(
                        wordListId,
                        wordListType,
                        _currentGrammar._language.getCloudLanguage(),
                        wordList,
                        clearLists,
                        ncsCloudDataUploaderListener);
                    uploadCount++;
                }
            }

            if (uploadCount == 0)
            {
                if (_uploads.isEmpty())
                {
                    _uploads = null;
                }
                if (uploadListener != null)
                    uploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD, 0);
            }
        }
        else
        {
            // The upload is deferred until every content manager has reported init; the init
            // listener replays it.
            _uploadWordListRequests.add(new UploadWordListRequest(wordListId, cloudServices, clearLists, uploadListener));
        }
    }

    /**
     * This method uploads all in-memory accepted word lists and contact list to generate the differences for the
     * current language. The upload occurs asynchronously.
     * Upload will not begin until all content managers have been initialized.
     *
     * @param cloudServices the {@link CloudServices} instance to use for sending requests and data to the Server
     * @param uploadListener the object interface used to alert the client as to the status of the upload
     *
     */
    public void uploadServerWordLists(CloudServices cloudServices, GrammarUploadListener uploadListener)
    {
        uploadServerWordLists(cloudServices, false, uploadListener);
    }

    /**
     * This method uploads all in-memory accepted word lists and contact list to generate the differences for the
     * current language. The upload occurs asynchronously.
     * Upload will not begin until all content managers have been initialized.
     *
     * @param cloudServices the {@link CloudServices} instance to use for sending requests and data to the Server
     * @param clearLists whether to clear the accepted word list after a successful upload
     * @param uploadListener the object interface used to alert the client as to the status of the upload
     *
     */
    public void uploadServerWordLists(CloudServices cloudServices, boolean clearLists, GrammarUploadListener uploadListener)
    {
        if(_uploads != null)
        {
            Logger.warn(this,  "Upload is already in progress. Not starting new upload.");

            if(uploadListener != null)
            {
                uploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
            }
            return;
        }

        if(_canUploadWordLists)
        {
            final HashMap<String, NcsCloudDataUploader> uploadList = new HashMap<String, NcsCloudDataUploader>();

            NcsCloudDataUploader.UploadListener ncsCloudDataUploaderListener = new NcsCloudDataUploader.UploadListener()
            {
                @Override
                public void onDone(NcsCloudDataUploader uploader, NcsCloudDataUploader.Status status, String wordListId, long bytesSent)
                {
                    Logger.debug(this, "Upload done for " + wordListId + ": " + status.name());

                    // The identity check drops callbacks from a batch that was cancelled or
                    // replaced. cancelServerWordListsUpload and a failure both null _uploads, so
                    // every later onDone from that batch returns here without notifying the
                    // listener.
                    if(_uploads != uploadList)
                    {
                        return;
                    }

                    // The first failed list ends the whole batch. _uploads is nulled before the
                    // others are cancelled, so their onDone calls fail the identity check above.
                    // The listener is then told UPLOAD_ERROR only once, with the UNKNOWN ID.
                    if (status != NcsCloudDataUploader.Status.SUCCESS && status != NcsCloudDataUploader.Status.SUCCESS_NOTHING_TO_UPLOAD)
                    {
                        _uploads = null;
                        uploadList.remove(wordListId);

                        for (Map.Entry<String, NcsCloudDataUploader> uploaderEntry : uploadList.entrySet())
                        {
                            uploaderEntry.getValue().cancel();
                        }

                        if(uploadListener != null)
                        {
                           uploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_ERROR, bytesSent);
                        }
                    }
                    else
                    {
                        // SUCCESS is reported only when the last uploader in the batch finishes.
                        // bytesSent is that last upload's count, not a sum over the batch.
                        uploadList.remove(wordListId);

                        if (uploadList.isEmpty())
                        {
                            _uploads = null;

                            if(uploadListener != null)
                            {
                                uploadListener.onComplete(UNKNOWN, GrammarUploadStatus.SUCCESS, bytesSent);
                            }
                        }
                    }
                }

                @Override
                public void onServerResult(NcsCloudDataUploader uploader, String wordListId, TransactionResult result)
                {
                    Logger.debug(this, "Server result for " + wordListId + ": " + result.getContents());
                }

                @Override
                public void onServerError(NcsCloudDataUploader uploader, String wordListId, TransactionError error)
                {
                    Logger.error(this, "Server error for " + wordListId + ": " + error.getErrorCode());
                }
            };

            ArrayList<String> wordListIds = new ArrayList<String>();
            ArrayList<String> wordListTypes = new ArrayList<String>();

            // The contact list ID comes from the first scenario, in HashMap order, that returns a
            // non-null one. It is uploaded first, with type "contacts".
            String contactListId = null;
            for(Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet())
            {
                NcsScenario scenario = scenarioEntry.getValue();
                if(contactListId == null)
                {
                    contactListId = scenario.getRequiredContactListId();
                }
                else
                {
                    String thisContactListId = scenario.getRequiredContactListId();
                    if(thisContactListId != null)
                    {
                        thisContactListId.equals(contactListId);
                    }
                }
                // IDs are deduplicated in first-seen order. The parallel wordListTypes entry takes
                // its type from the first scenario that lists the ID.
                for(String wordListId : scenario.getRequiredWordListIds())
                {
                    if(!wordListIds.contains(wordListId))
                    {
                        wordListIds.add(wordListId);
                        wordListTypes.add(scenario.getWordListType(wordListId));
                    }
                }
            }

            int uploadCount = 0;

            // _uploads is published before any uploadData call. Callbacks that arrive during those
            // calls then pass the identity check, and the in-progress guard blocks new requests.
            _uploads = uploadList;

            if (contactListId != null)
            {
                WordList wordList = createOrGetServerWordList(contactListId, false);
                if (wordList == null)
                {
                    Logger.error(this, "Upload failed.  Cannot load contact list");
                    // This cancels the uploaders already started in this batch and clears
                    // _uploads. Their later onDone calls are ignored, and only the
                    // INVALID_WORD_LIST_ID notice below reaches the listener.
                    cancelServerWordListsUpload();

                    if(uploadListener != null)
                    {
                        uploadListener.onComplete(contactListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
                    }
                    return;
                }
                else
                {
                    NcsCloudDataUploader ncsCloudDataUploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
                    uploadList.put(contactListId, ncsCloudDataUploader);

                    ncsCloudDataUploader.uploadData(
                        contactListId,
                        "contacts",
                        _currentGrammar._language.getCloudLanguage(),
                        wordList,
                        clearLists,
                        ncsCloudDataUploaderListener);
                    uploadCount++;
                }
            }
            for(int i = 0; i < wordListIds.size(); i++)
            {
                String wordListId = wordListIds.get(i);
                String wordListType = wordListTypes.get(i);
                String language = _currentGrammar._language.getCloudLanguage();

                WordList wordList = createOrGetServerWordList(wordListId, false);
                if (wordList == null)
                {
                    Logger.error(this, "Upload failed.  Cannot load word list:"+wordListId);
                    cancelServerWordListsUpload();

                    if(uploadListener != null)
                    {
                        uploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
                    }
                    return;
                }
                else
                {
                    NcsCloudDataUploader ncsCloudDataUploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
                    uploadList.put(wordListId, ncsCloudDataUploader);

                    ncsCloudDataUploader.uploadData(
                        wordListId,
                        wordListType,
                        language,
                        wordList,
                        clearLists,
                        ncsCloudDataUploaderListener);
                    uploadCount++;
                }
            }

            // Nothing was started, so _uploads is cleared; otherwise an empty map would keep
            // blocking later uploads and clears.
            if (uploadCount == 0)
            {
                _uploads = null;

                if (uploadListener != null)
                {
                    uploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD, 0);
                }
            }
        }
        else
        {
            // A null word list ID marks a queued request for all lists when the queue is replayed.
            _uploadWordListRequests.add(new UploadWordListRequest(null, cloudServices, clearLists, uploadListener));
        }
    }

    /**
     * This method clears all in-memory Server word lists and contact lists as well as the accepted ones
     * for the current language. The clearing operation
     * occurs asynchronously.
     *
     * @param cloudServices the {@link CloudServices} instance to use for sending requests and data to the Server
     * @param uploadListener the object interface used to alert the client as to the status of the upload
     *
     */
    public void clearServerWordLists(CloudServices cloudServices, GrammarUploadListener uploadListener)
    {
        // When busy, this returns without calling the listener.
        if(_uploads != null)
        {
            Logger.warn(this,  "Upload is already in progress.  Cannot clear Word List.");
            return;
        }

        // The empty map acts as a busy marker, so uploads and other clears are refused until the
        // delete completes. No uploader is put in it, so it is also the identity token for the
        // callback below.
        final HashMap<String, NcsCloudDataUploader> uploadMap = _uploads = new HashMap<String, NcsCloudDataUploader>(1);
        NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
        NcsCloudDataUploader.DeleteListener deleteListener = new NcsCloudDataUploader.DeleteListener()
        {
            @Override
            public void onDone(NcsCloudDataUploader uploader, NcsCloudDataUploader.Status status )
            {
                if(_uploads != uploadMap)
                {
                    return;
                }
            
                boolean success = false;
                if (status == NcsCloudDataUploader.Status.SUCCESS)
                {
                    success = true;
                    HashSet<String> wordListIds = new HashSet<String>();

                    String contactListId = null;
                    for(Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet())
                    {
                        NcsScenario scenario = scenarioEntry.getValue();
                        if(contactListId == null)
                        {
                            contactListId = scenario.getRequiredContactListId();
                        }
                        else
                        {
                            String currentContactListId = scenario.getRequiredContactListId();
                            if(currentContactListId != null)
                            {
                                currentContactListId.equals(contactListId);
                            }
                        }
                        wordListIds.addAll(scenario.getRequiredWordListIds());
                    }

                    // After the server-side delete succeeds, each list is recreated with
                    // resetInMemory set. This replaces the cached entries so local state matches
                    // the now-empty server lists; the returned lists are not needed.
                    if(contactListId != null)
                    {
                        createOrGetServerWordList(contactListId, true);
                    }
                    for(String wordListId : wordListIds)
                    {
                        createOrGetServerWordList(wordListId, true);
                    }
                }

                // The busy marker is cleared whether or not the delete succeeded; the listener
                // always receives 0 bytes.
                _uploads = null;

                if(uploadListener != null)
                {
                    uploadListener.onComplete(UNKNOWN, success ? GrammarUploadStatus.SUCCESS : GrammarUploadStatus.UPLOAD_ERROR, 0);
                }
            }

            @Override
            public void onServerResult(NcsCloudDataUploader uploader, TransactionResult result)
            {
                Logger.debug(this, "Server result: " + result.getContents());
            }

            @Override
            public void onServerError(NcsCloudDataUploader uploader, TransactionError error)
            {
                Logger.error(this, "Server error: " + error.getErrorCode());
            }
        };
        uploader.deleteAll(deleteListener);
    }

    /**
     * This method can be used by the application to cancel
     * an upload started by {@link NcsGrammarDepot#uploadServerWordList(String, CloudServices, boolean, GrammarUploadListener)} 
     * or {@link NcsGrammarDepot#uploadServerWordLists(CloudServices, boolean, GrammarUploadListener)}  
     *
     */
    public void cancelServerWordListsUpload()
    {
        if(_uploads != null)
        {
            // _uploads is nulled before cancel() is called. Any onDone fired by a cancel then sees
            // a null or different map and returns, so a cancel never reaches the upload listeners.
            Map<String, NcsCloudDataUploader> tempUploads = _uploads;
            _uploads = null;

            for (Map.Entry<String, NcsCloudDataUploader> uploaderEntry : tempUploads.entrySet())
            {
                uploaderEntry.getValue().cancel();
            }
        }
    }

    /**
     * This method returns a {@link NcsScenario} for the current language and
     * with the specified name. Word lists
     * are connected to the scenario.
     *
     * @param scenarioName the name of the scenario to return
     * @return the scenario with the specified name for the current language
     *
     */
    public NcsScenario getScenario(String scenarioName)
    {
        // Scenarios come only from the current language. The contact list is attached before the
        // word lists, and any failure returns null while keeping lists already attached. Because
        // of the cache, the same WordList instance is attached on every call.
        NcsScenario scenario = _currentGrammar._scenarios.get(scenarioName);
        
        String contactListId = scenario.getRequiredContactListId();
        if(contactListId != null)
        {
            WordList wordList = createOrGetServerWordList(contactListId, false);
            if(wordList == null)
            {
                Logger.error(this, "Missing required Server contact list: "  + contactListId);
                return null;
            }
            if(!scenario.attachWordList(wordList, contactListId))
            {
                Logger.error(this, "Failed to attach required Server contact list: "  + contactListId);
                return null;
            }
        }
        for(String wordListId : scenario.getRequiredWordListIds())
        {
            WordList wordList = createOrGetServerWordList(wordListId, false);
            if(wordList == null)
            {
                Logger.error(this, "Missing required Server wordlist: "  + wordListId);
                return null;
            }
            if(!scenario.attachWordList(wordList, wordListId))
            {
                Logger.error(this, "Failed to attach required Server wordlist: "  + wordListId);
                return null;
            }
        }
        return scenario;
    }

    /**
     * This method returns the {@link Grammar Elvis grammar} for the current language
     *
     * @return the Elvis grammar for the current language
     *
     */
    public Grammar getElvisGrammar()
    {
        // Each required list is fetched from the Elvis cache and attached. The first missing or
        // failed list returns null, and lists attached before it stay attached.
        Grammar elvisGrammar = _currentGrammar._elvisGrammar;
        Set<String> wordlistIds = elvisGrammar.getRequiredWordListIds();

        for(String wordListId : wordlistIds)
        {
            WordList wordList = createOrGetElvisWordList(wordListId, false);
            if(wordList == null)
            {
                Logger.error(this, "Missing required Elvis wordlist: "  + wordListId);
                return null;
            }
            if(!elvisGrammar.attachWordList(wordList, wordListId))
            {
                Logger.error(this, "Failed to attach required Elvis wordlist: "  + wordListId);
                return null;
            }
        }
        return elvisGrammar;
    }

    /**
     * This method returns the {@link com.ixnotec.dragon.toolkit.vocon.Grammar} for the current language
     *
     * @return the Vocon grammar for the current language
     *
     */
    public com.ixnotec.dragon.toolkit.vocon.Grammar getVoconGrammar()
    {
        // Each required list is fetched from the Vocon cache and attached. The first missing or
        // failed list returns null, and lists attached before it stay attached.
        com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = _currentGrammar._voconGrammar;
        Set<String> wordlistIds = voconGrammar.getRequiredWordListIds();

        for(String wordListId : wordlistIds)
        {
            WordList wordList = createOrGetVoconWordList(wordListId, false);
            if(wordList == null)
            {
                Logger.error(this, "Missing required Vocon wordlist: "  + wordListId);
                return null;
            }
            if(!voconGrammar.attachWordList(wordList, wordListId))
            {
                Logger.error(this, "Failed to attach required Vocon wordlist: "  + wordListId);
                return null;
            }
        }
        return voconGrammar;
    }

    public int getAcceptedWordListChecksum(String logicalName)
    {
        // Server cache keys depend on the current language, so this checksum is for the current
        // language's copy of the list.
        return createOrGetServerWordList(logicalName, false).getAcceptedChecksum();
    }

    // ------------------------------------
    // LanguageEvent implementation -------
    // ------------------------------------
    @Override
    public void onApplicationLanguageChange(Object cloudServices, final Listener listener)
    {
        // The LanguageEvent parameter is typed Object; it must be a CloudServices instance.
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForCondition("cloudServices", "instance of CloudServices", cloudServices instanceof CloudServices);
        // cancel upload, if any
        cancelServerWordListsUpload();

        clearServerWordLists((CloudServices)cloudServices, new NcsGrammarDepot.GrammarUploadListener()
        {
            @Override
            public void onComplete(String logicalWordListId, int status, long bytesSent)
            {
                // 0 => success => language change success

                if (listener != null)
                {
                    // Only SUCCESS counts as a completed language change; UPLOAD_ERROR reports
                    // false.
                    listener.onComplete(status == GrammarUploadStatus.SUCCESS);
                }
            }
        });
    }

    // ----------------------------------
    // JSONCompliant implementation ------
    // ----------------------------------

    /**
     * Produce a {@link JSONObject} from the grammars in this depot to allow later use with
     * {@link #createFromJSON(JSONObject)} or {@link #createFromJSON(JSONObject, FileManager, ContentManagerEntry...)}
     *
     * @return an object capable of recreating a NcsGrammarDepot
     */
    public JSONObject toJSON()
    {
        // Grammar entries keep their constructor order; scenarios follow HashMap order under their
        // names. Content managers and the file manager are not written, so they must be given
        // again to createFromJSON.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject grammars = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        JSONArray grammarsArray = new JSONArray();
        for (GrammarEntry grammar : _grammarsInOrder)
        {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject grammarJSON = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject scenarios = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            for (NcsScenario scenario : grammar._scenarios.values())
            {
                scenarios.tryPut(scenario.getName(), scenario);
            }

            grammarJSON.tryPut(KEY_LANGUAGE, grammar._language.getGrammarLanguage());
            grammarJSON.tryPut(KEY_SCENARIOS, scenarios);

            grammarJSON.tryPut(KEY_ELVIS_GRAMMARS, grammar._elvisGrammar);
            grammarJSON.tryPut(KEY_VOCON_GRAMMARS, grammar._voconGrammar);

            grammarsArray.tryPut(grammarJSON);
        }
        grammars.tryPut(KEY_GRAMMARS, grammarsArray);
        return grammars;
    }

    /**
     * Recreate a NcsGrammarDepot that doesn't need to use {@link ContentManager}s.
     * @param serialized a JSONObject from {@link #toJSON()}
     *
     * @return a valid NcsGrammarDepot
     * @throws JSONException if serialized is malformed
     */
    public static NcsGrammarDepot createFromJSON(JSONObject serialized) throws JSONException
    {
        // The cast picks the List overload. A bare null would go to the varargs overload, and
        // reading its array length would throw.
        return createFromJSON(serialized, (FileManager)null, (List<ContentManagerEntry>) null);
    }

    /**
     * Recreate a NcsGrammarDepot
     *
     * @param serialized a JSONObject from {@link #toJSON()}
     * @param fileManager a non-null FileManager if necessary
     * @param contentManagers a list of content manager entries
     *
     * @return a valid NcsGrammarDepot
     * @throws IllegalArgumentException if contentManagers contains null/empty String names or null ContentManagers, or contains the same name twice
     * @throws JSONException if serialized is malformed
     */
    public static NcsGrammarDepot createFromJSON(JSONObject serialized, FileManager fileManager, ContentManagerEntry... contentManagers) throws JSONException
    {
        // The varargs array is copied into a list; an empty array gives an empty, non-null list.
        ArrayList<ContentManagerEntry> contentManagersList = new ArrayList<ContentManagerEntry>(contentManagers.length);
        for (ContentManagerEntry contentManager : contentManagers)
        {
            contentManagersList.add(contentManager);
        }
        return createFromJSON(serialized, fileManager, contentManagersList);
    }

    /**
     * Recreate a NcsGrammarDepot
     *
     * @param serialized a JSONObject from {@link #toJSON()}
     * @param fileManager a non-null FileManager if necessary
     * @param contentManagers a list of content manager entries
     *
     * @return a valid NcsGrammarDepot
     * @throws IllegalArgumentException if contentManagers contains null/empty String names or null ContentManagers, or contains the same name twice
     * @throws JSONException if serialized is malformed
     */
    public static NcsGrammarDepot createFromJSON(JSONObject serialized, FileManager fileManager, List<ContentManagerEntry> contentManagers) throws JSONException
    {
        List<GrammarEntry> entries = new ArrayList<GrammarEntry>();
        Map<String, ContentManager> contentManagersMap = null;

        if (contentManagers != null)
        {
            contentManagersMap = new HashMap<String, ContentManager>(contentManagers.size());
            for (ContentManagerEntry contentManagerEntry : contentManagers)
            {
                if (contentManagerEntry._name == null || contentManagerEntry._name.length() == 0 || contentManagerEntry._contentManager == null)
                {
                    throw new IllegalArgumentException("ContentManagerEntry cannot have an empty or null name or ContentManager.");
                }
                else if(contentManagersMap.containsKey(contentManagerEntry._name))
                {
                    throw new IllegalArgumentException("contentManagers must not contain 2 ContentManagerEntry with the same name.");
                }
                contentManagersMap.put(contentManagerEntry._name, contentManagerEntry._contentManager);
            }
        }
        else
        {
            contentManagersMap = new HashMap<String, ContentManager>();
        }

        org.json.JSONArray grammars = serialized.getJSONArray(KEY_GRAMMARS);

        // The set of managers that must be used is built over all grammar entries, from the
        // Elvis, Vocon and scenario word list IDs.
        HashSet<String> usedContentManagers = new HashSet<String>();
        for (int n = 0; n < grammars.length(); n++)
        {
            JSONObject grammar = grammars.getJSONObject(n);

            String languageString = grammar.getString(KEY_LANGUAGE);
            // An unknown grammar language is reported as malformed JSON rather than as a null
            // language.
            Language language = Languages.lookupFromGrammarLanguage(languageString);
            if (language == null)
            {
                throw new JSONException("Undefined grammar language: " + languageString);
            }
            JSONObject scenariosJSON = grammar.getJSONObject(KEY_SCENARIOS);

            JSONObject elvisGrammarJSON = grammar.getJSONObject(KEY_ELVIS_GRAMMARS);
            Grammar elvisGrammar = Grammar.createFromJSON(elvisGrammarJSON);
            Set<String> requiredElvisWordList = elvisGrammar.getRequiredWordListIds();
            if(requiredElvisWordList != null && !requiredElvisWordList.isEmpty())
            {
                for(String requiredManager : requiredElvisWordList)
                {
                    if(!contentManagersMap.containsKey(requiredManager))
                    {
                        throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + requiredManager);
                    }
                }
                usedContentManagers.addAll(requiredElvisWordList);
            }

            JSONObject voconGrammarJSON = grammar.getJSONObject(KEY_VOCON_GRAMMARS);
            com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = com.ixnotec.dragon.toolkit.vocon.Grammar.createFromJSON(voconGrammarJSON);
            Set<String> requiredVoconWordList = voconGrammar.getRequiredWordListIds();
            if(requiredVoconWordList != null && !requiredVoconWordList.isEmpty())
            {
                for(String requiredManager : requiredVoconWordList)
                {
                    if(!contentManagersMap.containsKey(requiredManager))
                    {
                        throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + requiredManager);
                    }
                }
                usedContentManagers.addAll(requiredVoconWordList);
            }
            
            List<NcsScenario> scenarios = new ArrayList<NcsScenario>();

            // Scenarios are rebuilt from the keys of the "scenarios" object; the key itself is
            // used only to fetch the value.
            Iterator<?> it = scenariosJSON.keys();
            while (it.hasNext())
            {
                NcsScenario scenario = NcsScenario.createFromJSON(scenariosJSON.getJSONObject(it.next().toString()));
                Set<String>requiredServerWordList = scenario.getRequiredWordListIds();
                if(requiredServerWordList != null && !requiredServerWordList.isEmpty())
                {
                    for(String requiredManager : requiredServerWordList)
                    {
                        if(!contentManagersMap.containsKey(requiredManager))
                        {
                            throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + requiredManager);
                        }
                    }
                    usedContentManagers.addAll(requiredServerWordList);
                }
                scenarios.add(scenario);
            }

            entries.add(new GrammarEntry(language, scenarios, elvisGrammar, voconGrammar));
        }

        String uncheckedEntries = "";
        
        // Every content manager passed in must be referenced by the Elvis grammar, Vocon grammar
        // or scenario word lists of at least one language. Scenario contact list IDs are not
        // counted as uses here.
        for (Map.Entry<String, ContentManager> entry : contentManagersMap.entrySet())
        {
            String key = entry.getKey();
            if (!usedContentManagers.contains(key))
            {
                if (uncheckedEntries.length() > 0)
                {
                    uncheckedEntries += ", ";
                }
                uncheckedEntries += key;
            }
        }
        
        if(uncheckedEntries.length() > 0)
        {
            throw new IllegalArgumentException("The following entries in contentManagers are not referenced by this GrammarDepot: " + uncheckedEntries);
        }

        // The depot has no word list support only when both the file manager and the list are
        // null. Otherwise the three-argument constructor runs, and it throws if either one is null
        // or the list is empty. The varargs overload always passes a non-null list, so it always
        // takes the second branch, even when called with no entries.
        if (fileManager == null && contentManagers == null)
        {
            // shortcut: no java-side cache needed, so no WordList support needed
            return new NcsGrammarDepot(entries);
        }
        else
        {
            // aggressive depot: it has a list of WordList-creating factories + a file manager: will cache locally
            return new NcsGrammarDepot(entries, contentManagers, fileManager);
        }
    }

    // ------------------------------------
    // Word list creation and caching -----
    // ------------------------------------

    private WordList createOrGetServerWordList(String wordListId, boolean resetInMemory)
    {
        // The cache key and file name combine a back-end prefix, the language and the ID. The same
        // ID therefore gets a separate file per language and per back-end, with ".lst" added for
        // the file. resetInMemory skips the cache and overwrites its entry.
        String filename = "server" + _currentGrammar._language  + wordListId;
        if (_loadedServerWordLists != null && _loadedServerWordLists.containsKey(filename) && !resetInMemory)
            return _loadedServerWordLists.get(filename);

        if (_contentManagers == null || _fileManager == null)
        {
            Logger.error(this, "Missing content manager or file manager.");
            return null;
        }

        // Content managers are looked up by word list ID, so each ContentManagerEntry name must
        // equal the word list ID it serves.
        ContentManager contentManager = _contentManagers.get(wordListId);
        if(contentManager == null)
        {
            Logger.error(this, "Cannot find content manager for word list: "+wordListId);
            return null;
        }

        WordList wordList = contentManager.createWordList(_fileManager, filename + ".lst", resetInMemory);
        // A null from createWordList is cached as well. Later non-reset calls then return null
        // from the cache without asking the content manager again.
        _loadedServerWordLists.put(filename, wordList);

        return wordList ;
    }

    private WordList createOrGetElvisWordList(String wordListId, boolean resetInMemory)
    {
        // The key scheme matches the server lists, with an "elvis" prefix. Failures return null
        // without logging; the caller logs the missing list.
        String filename = "elvis" + _currentGrammar._language + wordListId;
        if (_loadedElvisWordLists != null && _loadedElvisWordLists.containsKey(filename) && !resetInMemory)
            return _loadedElvisWordLists.get(filename);

        if (_contentManagers == null || _fileManager == null)
            return null;

        final ContentManager contentManager = _contentManagers.get(wordListId);
        if (contentManager == null)
            return null;

        final WordList wordList = contentManager.createWordList(_fileManager, filename + ".lst", resetInMemory);
        _loadedElvisWordLists.put(filename, wordList);

        return wordList;
    }

    private WordList createOrGetVoconWordList(String wordListId, boolean resetInMemory)
    {
        // The key scheme matches the server lists, with a "vocon" prefix. Failures return null
        // without logging; the caller logs the missing list.
        String filename = "vocon" + _currentGrammar._language + wordListId;
        if (_loadedVoconWordLists != null && _loadedVoconWordLists.containsKey(filename) && !resetInMemory)
            return _loadedVoconWordLists.get(filename);

        if (_contentManagers == null || _fileManager == null)
            return null;

        final ContentManager contentManager = _contentManagers.get(wordListId);
        if (contentManager == null)
            return null;

        final WordList wordList = contentManager.createWordList(_fileManager, filename + ".lst", resetInMemory);
        _loadedVoconWordLists.put(filename, wordList);

        return wordList;
    }
}
