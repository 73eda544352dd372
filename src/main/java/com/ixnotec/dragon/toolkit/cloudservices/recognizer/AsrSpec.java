package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Describes a cloud speech recognition request: its grammars (word lists and contact lists kept on the server),
 * settings and dictation type. {@link #createRecogSpec()} makes the request.
 */
public abstract class AsrSpec implements JSONCompliant {

    public abstract String getGrammarCategory(String wordListOrContactListId);

    public abstract String getGrammarType(String wordListOrContactListId);

    public abstract void setContactListId(String id);

    public abstract String getContactListId();

    public abstract void addRequiredCustomWordListIds(Set<String> idSet);

    public abstract Set<String> getRequiredCustomWordListIds();

    public abstract boolean attachWordList(WordList wordList, String id);

    public abstract Set<String> getStructuredContentIds();

    public abstract void addStructuredContent(String id, String value);

    public abstract void attachSettings(Data.Dictionary settings);

    public abstract void setDictationType(String dictationType);

    public abstract RecogSpec createRecogSpec();

    /** The JSON of the spec, or null for none. */
    public static JSONObject toJSON(AsrSpec spec) {
        return spec == null ? null : spec.toJSON();
    }

    /** Reads a spec written by {@link #toJSON(AsrSpec)}. */
    public static AsrSpec createFromJSON(JSONObject json) throws JSONException {
        return NcsAsrSpec.createFromJSON(json);
    }
}
