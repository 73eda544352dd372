/*
 * Holds one grammar set per language, made of scenarios plus Elvis and Vocon grammars, keeps one
 * set current, and supplies it with the word lists it requires. Those lists are built through
 * content managers and a file manager and cached per language. Lists that scenarios need are also
 * sent to a cloud service through CloudDataUploader, one at a time or as a batch, and all server
 * data is deleted and reloaded on an application language change. The shared _uploads map marks
 * what is in flight and lets stale callbacks recognise themselves. Upload calls made before every
 * content manager has initialised are queued and replayed when the last one reports done. Depots
 * are built directly or from the JSON that toJSON writes, and that path checks that word-list ids
 * and content-manager names match in both directions.
 */
package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader.DeleteListener;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader.UploadListener;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploaderConfig;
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
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GrammarDepot extends LanguageEvent implements JSONCompliant {

    /**
     * Callback for upload and clear operations; id is the word-list id concerned, or UNKNOWN when
     * the operation covers several lists or none, and status is one of the GrammarUploadStatus
     * codes.
     */
    public interface GrammarUploadListener {
        public void onComplete(String id, int status);
    }

    /**
     * Status codes passed to GrammarUploadListener.onComplete; they are plain ints, so callers
     * compare them with ==, as onApplicationLanguageChange does against SUCCESS.
     */
    public final static class GrammarUploadStatus {
        public final static int SUCCESS = 0;
        public final static int NOTHING_TO_UPLOAD = 1;
        public final static int INVALID_WORD_LIST_ID = 2;
        public final static int UPLOAD_ERROR = 3;
        public final static int UPLOAD_IN_PROGRESS = 4;
        public final static int UNKNOWN_ERROR = 5;
    }
    
    /**
     * Pairs a content manager with the name under which the depot finds it; that name is the
     * word-list id used by grammars and scenarios, because every lookup into the manager map uses
     * the word-list id directly.
     */
    public static class ContentManagerEntry {
        private String _name;
        private ContentManager _contentManager;
        
        public ContentManagerEntry(String name, ContentManager contentManager) {
            Checker.checkStringArgForNullOrEmpty("name", name);
            Checker.checkArgForNull("contentManager", contentManager);

            _name = name;
            _contentManager = contentManager;
        }
    }

    /**
     * One language's grammar set: its scenarios indexed by name, plus the Elvis and Vocon grammars
     * whose word lists the depot attaches on request.
     */
    public static class GrammarEntry {

        private final Language _language;
        private final Map<String, Scenario> _scenarios;
        private final Grammar _elvisGrammar;
        private final com.ixnotec.dragon.toolkit.vocon.Grammar _voconGrammar;

        public GrammarEntry(Language language, List<Scenario> scenarios, Grammar elvisGrammar, com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar) {
            _language = language;
            _scenarios = new HashMap<String, Scenario>();
            _elvisGrammar = elvisGrammar;
            _voconGrammar = voconGrammar;
            // Scenarios are keyed by getName(), so two scenarios with the same name leave only the
            // later one in the map.
            for (Scenario scenario : scenarios) {
                _scenarios.put(scenario.getName(), scenario);
            }
        }

        /**
         * Combines the four fields with the usual multiply-by-31 scheme, field for field with
         * equals, so equal entries share a hash.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_elvisGrammar == null) ? 0 : _elvisGrammar.hashCode());
            result = prime * result + ((_language == null) ? 0 : _language.hashCode());
            result = prime * result + ((_scenarios == null) ? 0 : _scenarios.hashCode());
            result = prime * result + ((_voconGrammar == null) ? 0 : _voconGrammar.hashCode());
            return result;
        }

        /**
         * Requires exactly the same class rather than a subclass, then compares the four fields
         * with null equal only to null; scenarios compare as maps, so the order of the
         * constructor's list does not matter.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GrammarEntry other = (GrammarEntry) obj;
            if (_elvisGrammar == null) {
                if (other._elvisGrammar != null)
                    return false;
            } else if (!_elvisGrammar.equals(other._elvisGrammar))
                return false;
            if (_language == null) {
                if (other._language != null)
                    return false;
            } else if (!_language.equals(other._language))
                return false;
            if (_scenarios == null) {
                if (other._scenarios != null)
                    return false;
            } else if (!_scenarios.equals(other._scenarios))
                return false;
            if (_voconGrammar == null) {
                if (other._voconGrammar != null)
                    return false;
            } else if (!_voconGrammar.equals(other._voconGrammar))
                return false;
            return true;
        }

    }
    
    /**
     * A deferred upload call held until all content managers are initialised; a null _wordListId
     * stands for "upload every required list" and is replayed through uploadServerWordLists rather
     * than uploadServerWordList.
     */
    private static class UploadWordListRequest {
        private String _wordListId;
        private CloudServices _cloudServices;
        private boolean _clearLists;
        private GrammarUploadListener _grammarUploadListener;
        
        public UploadWordListRequest(String wordListId, 
                                     CloudServices cloudServices, 
                                     boolean clearLists, 
                                     GrammarUploadListener grammarUploadListener) {
            super();
            this._wordListId = wordListId;
            this._cloudServices = cloudServices;
            this._clearLists = clearLists;
            this._grammarUploadListener = grammarUploadListener;
        }
    }

    /**
     * JSON keys shared by toJSON and createFromJSON; renaming one stops createFromJSON from
     * reading data written under the old key.
     */
    private static final String      KEY_GRAMMARS    = "grammars";
    private static final String      KEY_LANGUAGE    = "language";
    private static final String      KEY_SCENARIOS   = "scenarios";
    private static final String      KEY_ELVIS_GRAMMARS = "elvis_grammar";
    private static final String      KEY_VOCON_GRAMMARS = "vocon_grammar";
    /**
     * Logged once by the full constructor.
     */
    private static final String      VERSION         = "NMT version: 1.8.0-B018 REL";

    /**
     * Grammar entries keyed by Language.getGrammarLanguage(); setLanguage looks up here, so a
     * language whose grammar-language string has no entry is rejected.
     */
    private        final Map<String, GrammarEntry> _grammars;
    /**
     * The entries in the order given, which fixes the order of getAvailableLanguages and of the
     * JSON array; with two entries for one language both stay here, while _grammars keeps only the
     * later one.
     */
    private        final List<GrammarEntry>        _grammarsInOrder;
    /**
     * Caches of loaded word lists, keyed by a prefix ("elvis", "vocon" or "server"), the current
     * language and the word-list id; all three are null in a depot built without content managers.
     */
    private        final HashMap<String, WordList> _loadedElvisWordLists;
    private        final HashMap<String, WordList> _loadedVoconWordLists;
    private        final HashMap<String, WordList> _loadedServerWordLists;
    /**
     * Content managers by name, null in the grammar-only constructor; a word list's id selects its
     * manager.
     */
    private        final Map<String, ContentManager> _contentManagers;
    private        final FileManager               _fileManager;
    /**
     * Upload calls received before _canUploadWordLists became true; the init listener replays them
     * in arrival order and then clears the list.
     */
    private        final ArrayList<UploadWordListRequest> _uploadWordListRequests;
    
    /**
     * Counts onDone calls from content managers; it counts calls, not distinct managers, and
     * uploads are released once the count reaches the number of managers.
     */
    private        int _contentManagerInitCount;
    /**
     * Becomes true once every content manager has reported; until then upload calls are queued
     * instead of started. The grammar-only constructor never sets it, so in such a depot every
     * upload call is queued.
     */
    private        boolean _canUploadWordLists;
    
    /**
     * In-flight uploaders by word-list id, or null when idle. A batch upload or a clear installs
     * its own map here, and its callbacks act only while that same map is still installed, so
     * replacing or nulling the field quiets their callbacks. Single uploads add into whatever map
     * is present.
     */
    private        HashMap<String, CloudDataUploader> _uploads;
    /**
     * The grammar entry read by every getter and upload; it is the first entry passed to a
     * constructor until setLanguage changes it.
     */
    private        GrammarEntry                    _currentGrammar;
    private        CloudDataUploaderConfig         _uploadConfig;

    /**
     * Id reported to listeners when an operation covers several word lists or none.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Grammar-only depot: with no content or file manager, the word-list caches stay null,
     * word-list lookups return null and upload calls are only queued.
     */
    public GrammarDepot(List<GrammarEntry> grammars) {
        super();
        Checker.checkArgForNull("grammars", grammars);
        // The list must be non-empty because its first entry becomes current and every getter
        // reads _currentGrammar.
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());

        _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        _grammarsInOrder.addAll(grammars);

        _grammars              = new HashMap<String, GrammarEntry>();
        for (GrammarEntry entry : grammars) {
            _grammars.put(entry._language.getGrammarLanguage(), entry);
        }
        _currentGrammar        = grammars.get(0);

        _contentManagers       = null;
        _fileManager           = null;
        _loadedElvisWordLists  = null;
        _loadedVoconWordLists  = null;
        _loadedServerWordLists = null;
        _uploadWordListRequests = new ArrayList<GrammarDepot.UploadWordListRequest>();
        _contentManagerInitCount = 0;
        _canUploadWordLists    = false;

        _uploadConfig          = new CloudDataUploaderConfig();
    }
    
    /**
     * Full depot: checks its arguments, indexes the grammars as the grammar-only constructor does,
     * registers an init listener on each content manager and creates the word-list caches.
     */
    public GrammarDepot(List<GrammarEntry> grammars,
                        List<ContentManagerEntry> contentManagers,
                        FileManager fileManager) {
        super();
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
        Checker.checkArgForNull("contentManagers", contentManagers);
        Checker.checkArgForCondition("contentManagers", "non-empty", !contentManagers.isEmpty());
        Checker.checkArgForNull("fileManager", fileManager);          

        Logger.info(this, VERSION);

        _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        _grammarsInOrder.addAll(grammars);
        
        _grammars              = new HashMap<String, GrammarEntry>();
        for (GrammarEntry entry : grammars) {
            _grammars.put(entry._language.getGrammarLanguage(), entry);
        }
        _currentGrammar        = grammars.get(0);

        _contentManagers       = new HashMap<String, ContentManager>();

        for (ContentManagerEntry contentManagerEntry : contentManagers) {
            // Each entry is checked again here, because lookups by word-list id need a non-empty
            // name and a manager, and a repeated name would let one manager replace another in the
            // map.
            if ((contentManagerEntry._name == null) || (contentManagerEntry._name.length() == 0) || (contentManagerEntry._contentManager == null)) {
                throw new IllegalArgumentException("ContentManagerEntry cannot have an empty or null name or ContentManager.");
            }
            else if (_contentManagers.containsKey(contentManagerEntry._name)) {
                throw new IllegalArgumentException("contentManagers must not contain 2 ContentManagerEntry with the same name.");
            }
            else {
                // The target is the size of the whole list; any bad entry throws, so a constructed
                // depot always has exactly that many managers.
                final int contentManagerInitTotal = contentManagers.size();
                
                ContentManager.SyncListener initListener = new ContentManager.SyncListener() {

                    @Override
                    public void onDone(ContentManager contentManager) {
                                            
                        // Wait till all content managers are initialized before uploading
                        //   word lists to the server.
                        ++_contentManagerInitCount;
                        // With three managers, the third onDone makes the count 3 and triggers the
                        // replay; any later onDone finds an empty queue and replays nothing.
                        if (_contentManagerInitCount >= contentManagerInitTotal) {
                            // The flag is set before the replay so that each replayed call starts
                            // its upload instead of queueing itself again into the list being
                            // iterated.
                            _canUploadWordLists = true;
                            for (UploadWordListRequest uploadWordListRequest : _uploadWordListRequests) {
                                // A null id marks a request that came from uploadServerWordLists,
                                // so it is replayed as a batch.
                                if (uploadWordListRequest._wordListId != null) {
                                    uploadServerWordList(uploadWordListRequest._wordListId, 
                                                         uploadWordListRequest._cloudServices, 
                                                         uploadWordListRequest._clearLists, 
                                                         uploadWordListRequest._grammarUploadListener);
                                }
                                else {
                                    uploadServerWordLists(uploadWordListRequest._cloudServices, 
                                                          uploadWordListRequest._clearLists, 
                                                          uploadWordListRequest._grammarUploadListener);
                                }
                            }
                            // Clearing after the loop stops a later onDone from replaying the same
                            // requests a second time.
                            _uploadWordListRequests.clear();
                        }
                    }
                };
                // Uploads start only after this listener has been called for every manager in the
                // list.
                contentManagerEntry._contentManager.setInitListener("GrammarDepot", initListener);
                _contentManagers.put(contentManagerEntry._name, contentManagerEntry._contentManager);
            }
        }

        _fileManager           = fileManager;
        _loadedElvisWordLists  = new HashMap<String, WordList>();
        _loadedVoconWordLists  = new HashMap<String, WordList>();
        _loadedServerWordLists = new HashMap<String, WordList>();
        _uploadWordListRequests = new ArrayList<GrammarDepot.UploadWordListRequest>();
        _contentManagerInitCount = 0;
        _canUploadWordLists    = false;

        _uploadConfig          = new CloudDataUploaderConfig();
    }

    /**
     * Returns the languages in constructor order in a new list, so changing the result does not
     * affect the depot.
     */
    public List<Language> getAvailableLanguages() {
        List<Language> result = new ArrayList<Language>(_grammarsInOrder.size());
        for (GrammarEntry entry : _grammarsInOrder) {
            result.add(entry._language);
        }

        return result;
    }

    /**
     * Covers the current grammar, the file manager, both grammar indexes, the three word-list
     * caches and _uploads, so the hash changes as lists load and uploads start or end; the content
     * managers, the queue, the flags and the config are left out.
     */
    @SuppressWarnings("nls")
    @Override
    public int hashCode() {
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

    /**
     * Accepts subclasses through instanceof and compares the same fields as hashCode, each null
     * equal only to null, so two depots are equal only while their caches and in-flight uploads
     * match as well.
     */
    @SuppressWarnings("nls")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof GrammarDepot))
            return false;
        
        GrammarDepot other = (GrammarDepot) obj;

        if (this._currentGrammar == null) {
            if (other._currentGrammar != null)
                return false;
        } else if (!_currentGrammar.equals(other._currentGrammar))
            return false;

        if (_fileManager == null) {
            if (other._fileManager != null)
                return false;
        } else if (!_fileManager.equals(other._fileManager))
            return false;

        if (_grammars == null) {
            if (other._grammars != null)
                return false;
        } else if (!_grammars.equals(other._grammars))
            return false;
        
        if (_grammarsInOrder == null) {
            if (other._grammarsInOrder != null)
                return false;
        } else if (!_grammarsInOrder.equals(other._grammarsInOrder))
            return false;

        if (_loadedElvisWordLists == null) {
            if (other._loadedElvisWordLists != null)
                return false;
        } else if (!_loadedElvisWordLists.equals(other._loadedElvisWordLists))
            return false;

        if (_loadedVoconWordLists == null) {
            if (other._loadedVoconWordLists != null)
                return false;
        } else if (!_loadedVoconWordLists.equals(other._loadedVoconWordLists))
            return false;

        if (_loadedServerWordLists == null) {
            if (other._loadedServerWordLists != null)
                return false;
        } else if (!_loadedServerWordLists.equals(other._loadedServerWordLists))
            return false;

        if (this._uploads == null) {
            if (other._uploads != null)
                return false;
        } else if (!_uploads.equals(other._uploads))
            return false;

        return true;
    }

    /**
     * Replaces the config given to every CloudDataUploader created afterwards; uploaders already
     * created keep the object they were given.
     */
    public void setCloudDataUploaderConfig(CloudDataUploaderConfig uploadConfig) {
        Checker.checkArgForNull("config", uploadConfig);
        _uploadConfig = uploadConfig;
    }

    /**
     * Switches the current entry by grammar-language string; a language with no configured entry
     * is rejected and the current entry stays. Caches are keyed by language, so lists loaded for
     * the previous language remain cached.
     */
    public void setLanguage(Language language) {
        GrammarEntry entry = _grammars.get(language.getGrammarLanguage());
        Checker.checkArgForCondition("language", "a configured language", entry != null);
        _currentGrammar = entry;
    }

    public Language getLanguage() {
        return _currentGrammar._language;
    }


    /**
     * Reloads the local copies of the named server word lists for the current language and returns
     * the ids that could not be reset; an empty result means every id succeeded, and a null or
     * empty input does nothing.
     */
    public List<String> resetServerWordLists(List<String> wordlistIds) {
        ArrayList<String> errors = new ArrayList<String>();
        if (wordlistIds != null && !wordlistIds.isEmpty()) {
            // Copying into a set drops duplicate ids, so each id is reset and reported at most
            // once.
            HashSet<String> wordlistCopy = new HashSet<String>(wordlistIds.size());
            wordlistCopy.addAll(wordlistIds);   // make a copy
            HashSet<String> wordLists = new HashSet<String>();
            
            String requiredContactListId = null;
            
            // The contact-list id comes from the first scenario, in the map's iteration order,
            // that has one; the word-list ids are the union over all scenarios.
            for (Entry<String, Scenario> curScenarioEntry : _currentGrammar._scenarios.entrySet()) {
                Scenario         curScenario         = curScenarioEntry.getValue();
                if (requiredContactListId == null) {
                    requiredContactListId = curScenario.getRequiredContactListId();
                }
                Set<String>      requiredWordListIds = curScenario.getRequiredWordListIds();
                wordLists.addAll(requiredWordListIds);
            }

            // Each id is resolved in turn: a required word-list id first, then the literal
            // "contacts" as an alias for the contact list, otherwise an error. With required ids
            // {"songs"} and contact list "c1", input ["songs", "contacts", "c1"] resets songs and
            // c1 and reports "c1" as not found, because the contact list's own id is accepted only
            // through the alias.
            for (String wl : wordlistCopy) {
                if (wordLists.contains(wl)) {
                    // forceReload bypasses the cache, is passed on to the content manager, and the
                    // result replaces the cached copy.
                    WordList wordList = createOrGetServerWordList(wl, true);
                    if (wordList == null) {
                        Logger.error(this, "Unable to reset custom word list: " + wl);
                        errors.add(wl);
                    }
                }
                else if (wl.equals("contacts") 
                        && requiredContactListId != null) {
                    WordList wordList = createOrGetServerWordList(requiredContactListId, true);
                    if (wordList == null) {
                        Logger.error(this, "Unable to reset contact list: " + requiredContactListId);
                        // A failure on the alias is reported under "contacts", not under the
                        // contact-list id.
                        errors.add(wl);
                    }
                    
                }
                else {
                    Logger.error(this, "Word list not found in grammar depot: " + wl);
                    errors.add(wl);
                }
            }
            
        }
        return errors;
    }

    /**
     * Uploads one word list of the current language. It is declined with UPLOAD_IN_PROGRESS if the
     * same id is already in _uploads, queued while content managers are still initialising, and
     * otherwise started and tracked in _uploads until its callback removes it.
     */
    public void uploadServerWordList(final String wordListId, final CloudServices cloudServices,
            final boolean clearLists, final GrammarUploadListener grammarUploadListener) {
        
        // Only a repeat of the same id is blocked; a single upload can run alongside other single
        // uploads or a batch, adding to the same map.
        if (_uploads != null && _uploads.containsKey(wordListId)) {
            Logger.warn(this, "Upload (\"" + wordListId + ("\") is already in progress. Not starting new upload."));
            if (grammarUploadListener != null) {
                grammarUploadListener.onComplete(wordListId,
                        GrammarUploadStatus.UPLOAD_IN_PROGRESS);
            }
            return;
        }
        
        boolean wordListUploading = false;

        if (_canUploadWordLists) {
            // These callbacks check only that some map is installed, not which one; once a cancel
            // has set _uploads to null they return without notifying the listener.
            UploadListener uploadListener = new UploadListener() {

                @Override
                public void onSuccess(CloudDataUploader uploader, TransactionResult result, String uploadId, boolean uploaded) {
                    if (_uploads == null) {
                        return;
                    }
                    // Removing the last entry resets _uploads to null, so that
                    // uploadServerWordLists and clearServerWordLists, which refuse while the map
                    // is non-null, can run again.
                    _uploads.remove(uploadId);
                    if (_uploads.isEmpty()) {
                        _uploads = null;
                    }

                    // A true uploaded flag is reported as NOTHING_TO_UPLOAD; otherwise a non-null
                    // result gives SUCCESS and a null result gives UNKNOWN_ERROR.
                    if (uploaded) {
                        if (grammarUploadListener != null) {
                            grammarUploadListener.onComplete(uploadId, GrammarUploadStatus.NOTHING_TO_UPLOAD);
                        }
                    }
                    else {
                        if (result != null) {
                            if (grammarUploadListener != null) {
                                grammarUploadListener.onComplete(uploadId, GrammarUploadStatus.SUCCESS);
                            }
                        }
                        else {
                            if (grammarUploadListener != null) {
                                grammarUploadListener.onComplete(uploadId, GrammarUploadStatus.UNKNOWN_ERROR);
                            }
                        }
                    }
                }

                @Override
                public void onError(CloudDataUploader uploader, TransactionError error, String uploadId) {
                    if (_uploads == null) {
                        return;
                    }
                    Logger.error(this, "Failed to upload word list.");
                    _uploads.remove(uploadId);
                    if (_uploads.isEmpty()) {
                        _uploads = null;
                    }
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(uploadId,
                                GrammarUploadStatus.UPLOAD_ERROR);
                    }
                }

            };

            // Created before the scenario scan so the new entry has a map to go into; if nothing
            // is started, the map is dropped again below.
            if (_uploads == null) {
                _uploads = new HashMap<String, CloudDataUploader>();
            }
            
            String wordListType = null;
            String wordListGroup = null;

            // Finds the label the list is uploaded with. A match on a scenario's contact-list id
            // gives type "contacts" and ends the scan, while a required-list match takes that
            // scenario's type and category. The inner break leaves only the inner loop, so a later
            // scenario listing the same id overrides them. If no scenario lists the id, both stay
            // null and the upload still goes ahead when the list loads.
            for (Entry<String, Scenario> curScenarioEntry : _currentGrammar._scenarios.entrySet()) {
                Scenario         curScenario         = curScenarioEntry.getValue();
                String contactListId = curScenario.getRequiredContactListId();
                if (contactListId != null && contactListId.equals(wordListId)) {
                    wordListType = "contacts";
                    break;
                }
                Set<String>      requiredWordListIds = curScenario.getRequiredWordListIds();
                for (String wl : requiredWordListIds) {
                    if (wl.equals(wordListId)) {
                        wordListType = curScenario.getWordListType(wl);
                        wordListGroup = curScenario.getWordListCategory(wl);
                        break;
                    }
                }
            }
            
            // A null id skips the upload; only a direct call reaches this, because queued requests
            // with a null id are replayed as batch uploads.
            if (wordListId != null) {
                WordList wordList = createOrGetServerWordList(wordListId,
                        false);
                if (wordList == null) {
                    Logger.error(this, "Upload failed. Cannot load word list");
                    // The failed load cancels every uploader in _uploads, including unrelated
                    // single uploads, and leaves _uploads null.
                    cancelServerWordListsUpload();
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(wordListId,
                                GrammarUploadStatus.INVALID_WORD_LIST_ID);
                    }
                    return;
                }
                CloudDataUploader uploader = new CloudDataUploader(cloudServices,
                        _uploadConfig);
                
                // The uploader is stored before uploadData, so that a callback arriving during
                // that call finds and removes its entry.
                _uploads.put(wordListId, uploader);
                uploader.uploadData(wordListId, wordListType, wordListGroup,
                        wordList, clearLists, uploadListener);
                wordListUploading = true;
            }

            // Reached only for a null wordListId: the empty map is dropped and the listener hears
            // NOTHING_TO_UPLOAD with id UNKNOWN.
            if (!wordListUploading) {
                if (_uploads.isEmpty()) {
                    _uploads = null;
                }
                if (grammarUploadListener != null) {
                    grammarUploadListener.onComplete(UNKNOWN,
                            GrammarUploadStatus.NOTHING_TO_UPLOAD);
                }
            }
        }
        else {
            // Queued requests are replayed by the init listener through this same method, so the
            // in-progress check and the label scan run at replay time, against the language that
            // is current then.
            _uploadWordListRequests.add(new UploadWordListRequest(wordListId, 
                                                                  cloudServices, 
                                                                  clearLists, 
                                                                  grammarUploadListener));
        }
    }
    
    /**
     * Same as the three-argument form with clearLists false.
     */
    public void uploadServerWordLists(final CloudServices cloudServices,
                                      final GrammarUploadListener grammarUploadListener) {
        uploadServerWordLists(cloudServices, false, grammarUploadListener);
    }
    
    /**
     * Uploads the current language's contact list and every required word list as one batch, and
     * the listener gets one final status for the whole batch. The call is refused with
     * UPLOAD_IN_PROGRESS while any upload or clear holds _uploads, and queued while content
     * managers initialise.
     */
    public void uploadServerWordLists(final CloudServices cloudServices,
                                      final boolean clearLists,
                                      final GrammarUploadListener grammarUploadListener) {
        if (_uploads != null) {
            Logger.warn(this, "Upload is already in progress. Not starting new upload.");
            if (grammarUploadListener != null) {
                grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_IN_PROGRESS);
            }
            return;
        }
        
        if (_canUploadWordLists) {
            // This map identifies the batch: callbacks act only while _uploads is this same
            // object, so after a cancel, an error or a newer operation they return without a word.
            final HashMap<String, CloudDataUploader> uploadList = new HashMap<String, CloudDataUploader>();
            

            UploadListener uploadListener = new UploadListener() {

                @Override
                public void onSuccess(CloudDataUploader uploader, TransactionResult result, String uploadId, boolean didUpload) {
                    if (_uploads != uploadList) {
                        return;
                    }

                    // A non-null result or a true didUpload counts as finished, and SUCCESS is
                    // reported once, when the last entry is removed. With two lists, the first
                    // success leaves one entry and reports nothing; the second empties the map and
                    // reports SUCCESS.
                    if (result != null || didUpload) {
                        uploadList.remove(uploadId);

                        if (uploadList.isEmpty()) {
                            _uploads = null;
                            if (grammarUploadListener != null) {
                                grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.SUCCESS);
                            }
                        }
                    }
                    else {
                        // A success with neither a result nor an upload is handled as a failure of
                        // this uploader.
                        Logger.error(this, "Upload command has not been constructed properly");
                        onError(uploader, null, uploadId);
                    }
                }

                @Override
                public void onError(CloudDataUploader uploader, TransactionError error, String uploadId) {
                    if (_uploads != uploadList) {
                        return;
                    }
                    Logger.error(this, "Failed to upload word list.");
                    // _uploads is cleared before the rest are cancelled, so callbacks from the
                    // cancelled uploaders fail the identity check and the listener receives only
                    // this one UPLOAD_ERROR.
                    _uploads = null;
                    uploadList.remove(uploadId);
                    for (Entry<String, CloudDataUploader> toCancel : uploadList.entrySet()) {
                        toCancel.getValue().cancel();
                    }
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_ERROR);
                    }
                }
            };

            List<String> wordLists = new ArrayList<String>();
            List<String> wordListTypes = new ArrayList<String>();
            List<String> wordListGroups = new ArrayList<String>();
            String requiredContactListId = null;
            
            // Lists are gathered in scenario iteration order: the contact-list id is the first
            // non-null one found, and each required id is kept once, with the type and category
            // from the first scenario that lists it. The three lists stay index-aligned, which the
            // upload loop below relies on.
            for (Entry<String, Scenario> curScenarioEntry : _currentGrammar._scenarios.entrySet()) {
                Scenario         curScenario         = curScenarioEntry.getValue();
                if (requiredContactListId == null) {
                    requiredContactListId = curScenario.getRequiredContactListId();
                }
                else {
                    String requiredContactListId2 = curScenario.getRequiredContactListId();
                    if (requiredContactListId2 != null && !requiredContactListId2.equals(requiredContactListId)) {
                        // Always take the first contact list id encountered; differing ids are not an error.
                    }
                }
                Set<String>      requiredWordListIds = curScenario.getRequiredWordListIds();
                for (String wl : requiredWordListIds) {
                    if (!wordLists.contains(wl)) {
                        wordLists.add(wl);
                        wordListTypes.add(curScenario.getWordListType(wl));
                        wordListGroups.add(curScenario.getWordListCategory(wl));
                    }
                }
            }
            
            boolean wordListUploading = false;
            
            // Installed before any uploader starts, so that a callback fired from inside
            // uploadData already matches uploadList.
            _uploads = uploadList;

            // The contact list goes first, with type "contacts" and no category.
            if (requiredContactListId != null) {
                WordList wordList = createOrGetServerWordList(requiredContactListId, false);
                if (wordList == null) {
                    Logger.error(this, "Upload failed.  Cannot load contact list");
                    // A list that cannot be loaded aborts the whole batch: uploads already started
                    // are cancelled and their callbacks ignored, and the listener gets
                    // INVALID_WORD_LIST_ID with the failing id instead of UNKNOWN.
                    cancelServerWordListsUpload();
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(requiredContactListId,
                                GrammarUploadStatus.INVALID_WORD_LIST_ID);
                    }
                    return;
                }
                CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);
                uploadList.put(requiredContactListId, uploader);
                uploader.uploadData(requiredContactListId,
                        "contacts", null, wordList, clearLists, uploadListener);
                wordListUploading = true;
            }

            for (int index = 0; index < wordLists.size(); ++index) {
                String wl = wordLists.get(index);
                String wordListType = wordListTypes.get(index);
                String wordListGroup = wordListGroups.get(index);

                WordList wordList = createOrGetServerWordList(wl, false);
                if (wordList == null) {
                    Logger.error(this, "Upload failed.  Cannot load word list:" + wl);
                    cancelServerWordListsUpload();
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(wl, GrammarUploadStatus.INVALID_WORD_LIST_ID);
                    }
                    return;
                }
                CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);
                // Stored before uploadData, as the contact-list entry is, so that an immediate
                // callback can remove it.
                uploadList.put(wl, uploader);
                uploader.uploadData(wl, wordListType, wordListGroup, wordList, clearLists, uploadListener);

                wordListUploading = true;
            }

            // With no contact list and no required word lists, the map is uninstalled and the
            // listener hears NOTHING_TO_UPLOAD.
            if (!wordListUploading) {
                _uploads = null;
                if (grammarUploadListener != null) {
                    grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD);
                }
            }
        }
        else {
            // The null id marks this request as a batch for the replay in the init listener.
            _uploadWordListRequests.add(new UploadWordListRequest(null, 
                                             cloudServices, 
                                             clearLists, 
                                             grammarUploadListener));
        }
    }

    /**
     * Deletes all server data through one uploader, then reloads the current language's contact
     * list and required word lists locally and reports SUCCESS; a failed delete reports
     * UPLOAD_ERROR. While another upload or clear is in flight it only logs and returns, without
     * calling the listener.
     */
    public void clearServerWordLists(final CloudServices cloudServices,
            final GrammarUploadListener grammarUploadListener) {
        if (_uploads != null) {
            Logger.warn(this, "Upload is already in progress.  Cannot clear Word List.");
            return;
        }

        // The empty map is installed only to block other uploads and to mark this clear. The
        // uploader is not in it, so cancelServerWordListsUpload cancels nothing here, but the null
        // it leaves makes both callbacks below return without notifying.
        final HashMap<String, CloudDataUploader> uploadList = new HashMap<String, CloudDataUploader>(1);
        _uploads = uploadList;

        CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);

        DeleteListener deleteListener = new DeleteListener() {

            @Override
            public void onSuccess(CloudDataUploader uploader, TransactionResult result) {
                if (_uploads != uploadList) {
                    return;
                }
                HashSet<String> wordLists = new HashSet<String>();
                String requiredContactListId = null;

                // The reload uses the grammar that is current when the delete succeeds, not when
                // the clear began; the contact list is chosen as in uploadServerWordLists.
                for (Entry<String, Scenario> curScenarioEntry : _currentGrammar._scenarios.entrySet()) {
                    Scenario         curScenario         = curScenarioEntry.getValue();
                    if (requiredContactListId == null) {
                        requiredContactListId = curScenario.getRequiredContactListId();
                    }
                    else {
                        String requiredContactListId2 = curScenario.getRequiredContactListId();
                        if (requiredContactListId2 != null && !requiredContactListId2.equals(requiredContactListId)) {
                            // Always take the first contact list id encountered; differing ids are not an error.
                        }
                    }
                    Set<String>      requiredWordListIds = curScenario.getRequiredWordListIds();
                    wordLists.addAll(requiredWordListIds);
                }

                if (requiredContactListId != null) {
                    // Return values are ignored, so a list that fails to reload does not change
                    // the SUCCESS status.
                    createOrGetServerWordList(requiredContactListId, true);
                }
                for (String wl : wordLists) {
                    createOrGetServerWordList(wl, true); // force reload of data
                }
                
                // _uploads is released before the listener is notified, so the listener can start
                // a new upload from onComplete.
                _uploads = null;
                if (grammarUploadListener != null) {
                    grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.SUCCESS);
                }

            }

            @Override
            public void onError(CloudDataUploader uploader, TransactionError error) {
                if (_uploads != uploadList) {
                    return;
                }

                _uploads = null;

                if (grammarUploadListener != null) {
                    grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_ERROR);
                }

            }

        };

        uploader.deleteAll(deleteListener);
    }

    /**
     * Copies the field before nulling it, so the uploaders can still be reached for cancel().
     * Nulling first means that callbacks triggered by cancel() find a different or missing map and
     * return without calling their listeners. Does nothing when idle.
     */
    public void cancelServerWordListsUpload() {
        final Map<String, CloudDataUploader> uploadList = _uploads;
        if (_uploads != null) {
            _uploads = null;
            for (Entry<String, CloudDataUploader> toCancel : uploadList.entrySet()) {
                toCancel.getValue().cancel();
            }
        }
    }
    
    /**
     * Returns the named scenario of the current language with its contact list and required word
     * lists attached, or null at the first list that cannot be loaded or attached. The name must
     * belong to the current language: for an unknown name the map returns null and the next line
     * throws NullPointerException. Lists come from the server cache, so repeated calls reuse lists
     * already loaded.
     */
    public Scenario getScenario(String scenarioName) {
        Scenario scenario     = _currentGrammar._scenarios.get(scenarioName);

        String contactListId = scenario.getRequiredContactListId();
        if (contactListId != null) {
            WordList cwl = createOrGetServerWordList(contactListId, false);
            if (cwl == null) {
                Logger.error(this, "Missing required Server contact list: " + contactListId);
                return null;
            }
            if (!(scenario.attachWordList(cwl, contactListId))) {
                Logger.error(this, "Failed to attach required Server contact list: " + contactListId);
                return null;                
            }
        }
        Set<String> requiredWordListIds = scenario.getRequiredWordListIds();

        for (String requiredWordListId : requiredWordListIds) {
            WordList wl = createOrGetServerWordList(requiredWordListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Server wordlist: " + requiredWordListId);
                return null;
            }
            else if (!(scenario.attachWordList(wl, requiredWordListId))) {
                Logger.error(this, "Failed to attach required Server wordlist: " + requiredWordListId);
                return null;
            }
        }

        return scenario;
    }

    /**
     * Attaches the Elvis grammar's required lists, loaded through the Elvis cache, and returns the
     * current entry's grammar object, or null at the first list that cannot be loaded or attached;
     * the failure is logged here because createOrGetElvisWordList logs nothing.
     */
    public Grammar getElvisGrammar() {
        Grammar elvisGrammar = _currentGrammar._elvisGrammar;

        Set<String> requestedWordListIds = elvisGrammar.getRequiredWordListIds();

        for (String wordListId : requestedWordListIds) {
            WordList wl = createOrGetElvisWordList(wordListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Elvis wordlist: " + wordListId);
                return null;
            }
            if (!(elvisGrammar.attachWordList(wl, wordListId))) {
                Logger.error(this, "Failed to attach required Elvis wordlist: " + wordListId);
                return null;
            }
        }
        return elvisGrammar;
    }
    
    /**
     * Vocon counterpart of getElvisGrammar with its own cache, so an id used by both grammars is
     * loaded once per engine, under different keys and file names.
     */
    public com.ixnotec.dragon.toolkit.vocon.Grammar getVoconGrammar() {
        com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = _currentGrammar._voconGrammar;
        
        Set<String> requestedWordListIds = voconGrammar.getRequiredWordListIds();
        
        for (String wordListId : requestedWordListIds) {
            WordList wl = createOrGetVoconWordList(wordListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Vocon wordlist: " + wordListId);
                return null;
            }
            if (!(voconGrammar.attachWordList(wl, wordListId))) {
                Logger.error(this, "Failed to attach required Vocon wordlist: " + wordListId);
                return null;
            }
        }
        return voconGrammar;        
    }
    
    /**
     * Reads the accepted checksum from the server copy of the list, loading it if needed; a list
     * that cannot be loaded comes back null and the call throws NullPointerException, so the id
     * must have a content manager.
     */
    public int getAcceptedWordListChecksum(String wordListId) {
        WordList wl = createOrGetServerWordList(wordListId, false);
        return wl.getAcceptedChecksum();
    }
    
    /**
     * Runs on a language change: cancels any upload, then deletes all server data and reloads
     * lists for the current entry, reporting true to the listener only on SUCCESS. It does not
     * change _currentGrammar itself. The argument must be a CloudServices instance.
     */
    @SuppressWarnings("nls")
    @Override
    public void onApplicationLanguageChange(Object cloudbase, final Listener listener) {
        Checker.checkArgForNull("cloudServices", cloudbase);
        Checker.checkArgForCondition(
                "cloudServices",
                "instance of CloudServices",
                cloudbase instanceof CloudServices);
        
        // Cancelling first frees _uploads; otherwise clearServerWordLists would see an upload in
        // flight and return without ever calling the listener.
        cancelServerWordListsUpload();
        final CloudServices cs = (CloudServices) cloudbase;
        clearServerWordLists(cs, new GrammarUploadListener() {

            @Override
            public void onComplete(String id, int status) {
                if (listener != null) {
                    listener.onComplete(status == GrammarUploadStatus.SUCCESS);
                }
            }

        });
    }

    /**
     * Writes one object per entry in constructor order, each with its grammar-language string, its
     * scenarios keyed by name and both grammars, under the keys that createFromJSON reads back.
     * Content managers, the file manager, caches and the current language are not written, so a
     * depot rebuilt from this JSON starts on the first entry.
     */
    @SuppressWarnings("nls")
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jroot = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        JSONArray jgrammars = new JSONArray();

        for (GrammarEntry entry : _grammarsInOrder) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jgrammar = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jscenarios = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            for (Scenario scenario : entry._scenarios.values()) {
                jscenarios.tryPut(scenario.getName(), scenario);
            }

            jgrammar.tryPut(KEY_LANGUAGE, entry._language.getGrammarLanguage());
            jgrammar.tryPut(KEY_SCENARIOS, jscenarios);
            jgrammar.tryPut(KEY_ELVIS_GRAMMARS, entry._elvisGrammar);
            jgrammar.tryPut(KEY_VOCON_GRAMMARS, entry._voconGrammar);

            jgrammars.tryPut(jgrammar);
        }

        jroot.tryPut(KEY_GRAMMARS, jgrammars);
        return jroot;
    }

    /**
     * Builds a grammar-only depot; any grammar or scenario in the JSON that requires a word list
     * makes the build throw, because there is no content manager it could name.
     */
    public static GrammarDepot createFromJSON(org.json.JSONObject jroot) throws JSONException {
        return GrammarDepot.createFromJSON(jroot, (FileManager) null, (List<ContentManagerEntry>) null);
    }
    
    /**
     * Varargs form that copies the managers into a list for the list overload. Passing no managers
     * gives an empty, non-null list, which goes to the full constructor and meets its non-empty
     * check.
     */
    @SuppressWarnings("nls")
    public static GrammarDepot createFromJSON(org.json.JSONObject jroot, 
                                              FileManager fileManager, 
                                              ContentManagerEntry... contentManagers) throws JSONException {
        List<ContentManagerEntry> contentManagerList = new ArrayList<GrammarDepot.ContentManagerEntry>(contentManagers.length);
        for (ContentManagerEntry cme : contentManagers) {
            contentManagerList.add(cme);
        }
        return GrammarDepot.createFromJSON(jroot, fileManager, contentManagerList);
    }
    
    /**
     * Parses each grammar entry and checks that every word-list id required by its Elvis grammar,
     * Vocon grammar and scenarios names a supplied content manager, then checks the reverse: every
     * supplied manager must be named by some entry.
     */
    public static GrammarDepot createFromJSON(org.json.JSONObject jroot, 
                                              FileManager fileManager, 
                                              List<ContentManagerEntry> contentManagers) throws JSONException {
        List<GrammarEntry> entries = new ArrayList<GrammarEntry>();
        Map<String, ContentManager> contentManagerMap = null;
        if (contentManagers != null) {
            contentManagerMap = new HashMap<String, ContentManager>(contentManagers.size());
            for (ContentManagerEntry contentManagerEntry : contentManagers) {
                // The same entry checks as in the full constructor, done here too because the map
                // is needed to validate ids before the depot exists.
                if ((contentManagerEntry._name == null) || (contentManagerEntry._name.length() == 0) || (contentManagerEntry._contentManager == null)) {
                    throw new IllegalArgumentException("ContentManagerEntry cannot have an empty or null name or ContentManager.");
                }
                else if (contentManagerMap.containsKey(contentManagerEntry._name)) {
                    throw new IllegalArgumentException("contentManagers must not contain 2 ContentManagerEntry with the same name.");
                }
                else {
                    contentManagerMap.put(contentManagerEntry._name, contentManagerEntry._contentManager);
                }
            }
        }
        else {
            contentManagerMap = new HashMap<String, ContentManager>();
        }

        org.json.JSONArray jgrammars = jroot.getJSONArray(KEY_GRAMMARS);

        // Managers used by any language's grammar; each supplied manager must be used by one.
        HashSet<String> consumedContentManagers = new HashSet<String>();
        for (int i = 0; i < jgrammars.length(); ++i) {
            JSONObject jgrammar = jgrammars.getJSONObject(i);

            // Missing keys make the org.json getters throw JSONException, and an unknown language
            // string is turned into a JSONException too.
            String languageName = jgrammar.getString(KEY_LANGUAGE);
            Language language = Languages.lookupFromGrammarLanguage(languageName);
            if (language == null) {
                throw new JSONException("Undefined grammar language: " + languageName);
            }
            JSONObject jscenarios = jgrammar.getJSONObject(KEY_SCENARIOS);
            Grammar elvisGrammar  = Grammar.createFromJSON(jgrammar.getJSONObject(KEY_ELVIS_GRAMMARS));
            Set<String> elvisWordListIds = elvisGrammar.getRequiredWordListIds();
            
            if ((elvisWordListIds != null) && (!elvisWordListIds.isEmpty())) {
                for (String elvisWordListId : elvisWordListIds) {
                    if (!contentManagerMap.containsKey(elvisWordListId)) {
                        throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + elvisWordListId);
                    }
                }
                consumedContentManagers.addAll(elvisWordListIds);
            }
            

            com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = com.ixnotec.dragon.toolkit.vocon.Grammar.createFromJSON(jgrammar.getJSONObject(KEY_VOCON_GRAMMARS));
            Set<String> voconWordListIds = voconGrammar.getRequiredWordListIds();
            
            if ((voconWordListIds != null) && (!voconWordListIds.isEmpty())) {
                for (String voconWordListId : voconWordListIds) {
                    if (!contentManagerMap.containsKey(voconWordListId)) {
                        throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + voconWordListId);
                    }
                }
                consumedContentManagers.addAll(voconWordListIds);
            }
            
            List<Scenario> scenarios = new ArrayList<Scenario>();
            // Scenarios are read in the JSON object's key order; GrammarEntry indexes them again
            // by getName(), not by the key they were stored under.
            for (Iterator<?> j = jscenarios.keys(); j.hasNext(); ) {
                JSONObject jscenario = jscenarios.getJSONObject(j.next().toString());
                Scenario scenario    = Scenario.createFromJSON(jscenario);
                // Only getRequiredWordListIds is checked; a scenario's contact-list id is not
                // matched against the managers here.
                Set<String> scenarioWordListIds = scenario.getRequiredWordListIds();
                
                if ((scenarioWordListIds != null) && (!scenarioWordListIds.isEmpty())) {
                    for (String scenarioWordListId : scenarioWordListIds) {
                        if (!contentManagerMap.containsKey(scenarioWordListId)) {
                            throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + scenarioWordListId);
                        }
                    }
                    consumedContentManagers.addAll(scenarioWordListIds);
                }
                
                scenarios.add(scenario);
            }
            

            
            GrammarEntry entry = new GrammarEntry(language,
                    scenarios,
                    elvisGrammar,
                    voconGrammar);

            entries.add(entry);
        }

        // The consumed set spans all grammar entries, so a content manager referenced by any one
        // language passes. For example, with managers {a, b} and entries that use only a, this
        // throws naming b.
        String unconsumedContentManagersString = "";
        for (Entry<String, ContentManager> entry : contentManagerMap.entrySet()) {
            String name = entry.getKey();
            if (!consumedContentManagers.contains(name)) {
                if (unconsumedContentManagersString.length() > 0) {
                    unconsumedContentManagersString += ", ";
                }
                unconsumedContentManagersString += name;
            }
        }
        if (unconsumedContentManagersString.length() > 0) {
            throw new IllegalArgumentException("The following entries in contentManagers are not referenced by this GrammarDepot: " + unconsumedContentManagersString);
        }

        // Both null selects the grammar-only constructor; any other combination goes to the full
        // constructor, so contentManagers must then be a non-empty list and fileManager non-null.
        if ((fileManager == null) && (contentManagers == null)) {
            return new GrammarDepot(entries);
        }
        else {
            return new GrammarDepot(entries, contentManagers, fileManager);
        }

    }

    /**
     * Returns the cached server copy of a list for the current language unless forceReload is set;
     * otherwise it asks the manager named by the id to build the list in a file named after the
     * key. For id "songs" and a language whose string form is L, the key is "serverLsongs" and the
     * file "serverLsongs.lst". Each reload replaces the cache entry. Without managers, as in a
     * grammar-only depot, it logs and returns null.
     */
    private WordList createOrGetServerWordList(String wordListId, boolean forceReload) {
        String storeKey = "server" + _currentGrammar._language + wordListId;

        if (_loadedServerWordLists != null && _loadedServerWordLists.containsKey(storeKey) && !forceReload) {
            return _loadedServerWordLists.get(storeKey);
        }
        else if (_contentManagers != null && _fileManager != null) {
            ContentManager contentManager = _contentManagers.get(wordListId);
            
            if (contentManager == null) {
                Logger.error(this, "Cannot find content manager for word list: " + wordListId);
                return null;
            }
            else {
                WordList wl = contentManager.createWordList(_fileManager, storeKey + ".lst", forceReload);
                // The key includes the language, so the same id loaded under another language is a
                // separate cache entry and file.
                _loadedServerWordLists.put(storeKey, wl);
                return wl;
            }
        }
        else {
            Logger.error(this, "Missing content manager or file manager.");
            return null;
        }
    }

    /**
     * Same lookup as the server variant with the "elvis" prefix, but it logs nothing: a missing
     * manager returns null and the message is left to getElvisGrammar.
     */
    private WordList createOrGetElvisWordList(String wordListId, boolean forceReload) {
        String key = "elvis" + _currentGrammar._language + wordListId; //$NON-NLS-1$

        if (_loadedElvisWordLists != null && _loadedElvisWordLists.containsKey(key) && !forceReload) {
            return _loadedElvisWordLists.get(key);
        }
        else if (_contentManagers != null && _fileManager != null) {
            ContentManager contentManager = _contentManagers.get(wordListId);
            
            if (contentManager == null) {
                return null;
            }
            
            WordList wl = contentManager.createWordList(_fileManager, key + ".lst", forceReload);
            _loadedElvisWordLists.put(key, wl);
            return wl;
        }
        else {
            return null;
        }
    }
    
    /**
     * Vocon counterpart with the "vocon" prefix and its own cache, likewise returning null without
     * logging.
     */
    private WordList createOrGetVoconWordList(String wordListId, boolean forceReload) {
        String key = "vocon" + _currentGrammar._language + wordListId; //$NON-NLS-1$
        
        if (_loadedVoconWordLists != null && _loadedVoconWordLists.containsKey(key) && !forceReload) {
            return _loadedVoconWordLists.get(key);
        }
        else if (_contentManagers != null && _fileManager != null) {
            ContentManager contentManager = _contentManagers.get(wordListId);
            
            if (contentManager == null) {
                return null;
            }
            
            WordList wl = contentManager.createWordList(_fileManager, key + ".lst", forceReload);
            _loadedVoconWordLists.put(key, wl);
            return wl;
        }
        else {
            return null;
        }
    }
}
