package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.AsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/** A recognition scenario: a name together with Elvis constraints, Vocon contexts and a cloud ASR spec.
 */
public class Scenario
    implements JSONCompliant
{

    /**
     * These keys are shared by toJSON and createFromJSON; the two must stay in agreement.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_COMMAND = "cmd";
    private static final String KEY_CONTEXTS = "contexts";
    private static final String KEY_CONSTRAINTS = "constraints";

    protected final AsrSpec _asrSpec;
    protected final String _name;
    protected final ReadOnlyList<VoconContext> _voconContexts;
    protected final ReadOnlyList<String> _elvisConstraints;

    /**
     * Creates a non-null Scenario object (may have empty data)
     * 
     * @param name The name of this Scenario.
     * @param elvisConstraints The Elvis constraints for this Scenario (list of strings).
     * @param voconContexts The Vocon contexts for this Scenario.
     * @param cmd The {@link AsrSpec} object related to this Scenario.
     */
    public Scenario(String name, List<String> elvisConstraints, List<VoconContext> voconContexts, AsrSpec cmd)
    {
        // name is mandatory; the lists and the spec may each be null, as the branches below
        // handle.
        Checker.checkArgForNull("name", name);

        Checker.checkArgsForNull("elvisConstraints, voconContext and asrSpec", elvisConstraints, voconContexts, cmd);
        _name = name;
        // A null list becomes an empty ReadOnlyList, so getElvisConstraints and getVoconContexts
        // never return null.
        if (elvisConstraints == null)
        {
            _elvisConstraints = new ReadOnlyList<String>();
        }
        else
        {
            _elvisConstraints = new ReadOnlyList<String>(elvisConstraints);
        }

        if (voconContexts == null)
        {
            _voconContexts = new ReadOnlyList<VoconContext>();
        }
        else
        {
            _voconContexts = new ReadOnlyList<VoconContext>(voconContexts);
        }
        // _asrSpec is the only field that can stay null; every method that uses it has a fallback
        // for that case.
        _asrSpec = cmd;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_elvisConstraints == null) ? 0 : _elvisConstraints.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + ((_asrSpec == null) ? 0 : _asrSpec.hashCode());
        result = prime * result + ((_voconContexts == null) ? 0 : _voconContexts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance is never equal to a plain
        // Scenario.
        if (getClass() != obj.getClass())
            return false;
        Scenario other = (Scenario)obj;
        if (_elvisConstraints == null)
        {
            if (other._elvisConstraints != null)
                return false;
        }
        else if (!_elvisConstraints.equals(other._elvisConstraints))
            return false;
        if (_name == null)
        {
            if (other._name != null)
                return false;
        }
        else if (!_name.equals(other._name))
            return false;
        if (_asrSpec == null)
        {
            if (other._asrSpec != null)
                return false;
        }
        else if (!_asrSpec.equals(other._asrSpec))
            return false;
        if (_voconContexts == null)
        {
            if (other._voconContexts != null)
                return false;
        }
        else if (!_voconContexts.equals(other._voconContexts))
            return false;
        return true;
    }

    /**
     * @return The name of this scenario.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return The Elvis constraints for this scenario.
     */
    public List<String> getElvisConstraints()
    {
        return _elvisConstraints;
    }

    /**
     * @return The first Vocon context for this scenario, or null if no context is set.
     */
    public VoconContext getVoconContext()
    {
        // Only the first context is returned; the others are reachable through getVoconContexts.
        if(_voconContexts == null || _voconContexts.isEmpty())
            return null;
        else
            return _voconContexts.get(0);
    }

    /**
     * @return The Vocon contexts for this scenario.
     */
    public List<VoconContext> getVoconContexts()
    {
        return _voconContexts;
    }

    /**
     * @return The cloudRecogSpec for this scenario.
     */
    public RecogSpec getCloudRecogSpec()
    {
        if (_asrSpec != null)
        {
            return _asrSpec.createRecogSpec();
        }
        else
        {
            return null;
        }
    }

    /**
     * Register a word list as being part of this context. Once this list is registered the data for it
     * will be embedded in recognition requests. See {@link #getRequiredWordListIds} method.
     * @param wordList , shouldn't be null
     * @param id, shouldn't be empty
     * @return true if attached successfully.
     */
    public boolean attachWordList(WordList wordList, String id)
    {
        // Arguments are checked even when there is no spec; without a spec, the list is not
        // attached and false is returned.
        Checker.checkStringArgForEmpty("id", id);
        Checker.checkArgForNull("wordList", wordList);

        if (_asrSpec != null)
        {
            return _asrSpec.attachWordList(wordList, id);
        }
        return false;
    }

    /**
     * Method to return the ID for a Contact List if it is required in the grammar.
     */
    public String getRequiredContactListId(){
        if (_asrSpec !=null){
            return _asrSpec.getContactListId();
        }
        return null;
    }

    /**
     * Method to return a list of Custom WordList IDs that have to be then loaded by the engine to be active as part
     * of...
     * a) Filtering the experiences being used for Intents
     * b) Injecting Custom Words into the underlying grammar
     *
     * @return The set of Custom WordList IDs.
     */
    public Set<String> getRequiredWordListIds(){
        if (_asrSpec !=null){
            // Custom word list ids and structured content ids are merged into the single set that
            // is returned.
            Set<String> cwlRequiredIds = _asrSpec.getRequiredCustomWordListIds();
            cwlRequiredIds.addAll(_asrSpec.getStructuredContentIds());
            return cwlRequiredIds;
        } else {
            // Without a spec, an empty, modifiable set is returned rather than null.
            return new HashSet<String>();
        }
    }

    /**
     * Returns the Grammar Type tag for the passed in ID.
     *
     * @param id
     *            as defined in getRequiredWordListIds or getRequiredContactListId
     *
     * @return Grammar Type mapped to the supplied ID
     *
     */
    public String getWordListType(String id){
        if (_asrSpec !=null){
            return _asrSpec.getGrammarType(id);
        }
        // Without a spec, a fixed text is returned instead of null, so callers cannot detect a
        // missing spec by testing for null.
        return "Invalid NVC ASR Spec";
    }

    /**
     * Returns the Grammar Category tag for the passed in ID.
     *
     * @param id
     *            as defined in getRequiredWordListIds or getRequiredContactListId
     *
     * @return Grammar Category mapped to the supplied ID
     *
     */
    public String getWordListCategory(String id){
        if (_asrSpec !=null){
            return _asrSpec.getGrammarCategory(id);
        }
        // Uses the same fallback text as getWordListType.
        return "Invalid NVC ASR Spec";
    }

    /**
     * Attaches the ASR settings coming from as a sub-dictionary of the Application settings to be attached
     * to the recognition request.
     * @param settings Application settings to be attached to the recognize request.
     */
    public void attachSettings(Data.Dictionary settings) {
        // Without a spec, the settings are dropped without notice.
        if (_asrSpec != null) {
            _asrSpec.attachSettings(settings);
        }
    }

    @Override
    public org.json.JSONObject toJSON()
    {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject contextDict = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        contextDict.tryPut(KEY_NAME, _name);
        contextDict.tryPut(KEY_COMMAND, AsrSpec.toJSON(_asrSpec));

        contextDict.tryPutList(KEY_CONTEXTS, _voconContexts);
        contextDict.tryPutStringList(KEY_CONSTRAINTS, _elvisConstraints);

        return contextDict;
    }

    public static Scenario createFromJSON(final org.json.JSONObject json) throws JSONException
    {
        // name is required; getString throws JSONException if it is missing.
        final String name = json.getString(KEY_NAME);

        // cmd is optional; when it is absent, the spec stays null.
        final org.json.JSONObject jsonCmd = json.optJSONObject(KEY_COMMAND);
        final AsrSpec asrSpec = (jsonCmd == null) ? null : AsrSpec.createFromJSON(jsonCmd);

        final org.json.JSONArray voconContextArray = json.optJSONArray(KEY_CONTEXTS);
        // Left null rather than empty when the key is absent, so the check below can tell a
        // missing key from an empty array.
        List<VoconContext> voconContexts = null;
        if (voconContextArray != null)
        {
            voconContexts = new ArrayList<VoconContext>(voconContextArray.length());
            for(int i = 0 ; i < voconContextArray.length() ; ++i)
            {
                voconContexts.add(VoconContext.createFromJSON(voconContextArray.getJSONObject(i)));
            }
        }

        final org.json.JSONArray elvisConstraintArray = json.optJSONArray(KEY_CONSTRAINTS);
        List<String> elvisConstraints = null;
        if (elvisConstraintArray != null)
        {
            elvisConstraints = new ArrayList<String>(elvisConstraintArray.length());
            for(int i = 0 ; i < elvisConstraintArray.length() ; ++i)
            {
                elvisConstraints.add(elvisConstraintArray.getString(i));
            }
        }

        // At least one of cmd, contexts or constraints must be present; an empty contexts or
        // constraints array counts as present. The constructor then turns any missing list into an
        // empty one.
        if (asrSpec == null && voconContexts == null && elvisConstraints == null) {
            throw new JSONException("Must have a cmd or contexts or constraints key");
        }
        return new Scenario(name, elvisConstraints, voconContexts, asrSpec);
    }
}
