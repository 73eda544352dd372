/*
 * Holds a word's user id, written form and optional spoken form, with value equality over all
 * three and a JSON form under the keys surface, spoken and userid. createFromJSON reads back what
 * toJSON writes, taking a missing userid as 0 and a missing spoken key as no spoken form.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A word of a word list: the form it is written in, optionally how it is spoken, and an id chosen by the user of the
 * list (0 when none).
 */
public class Word implements JSONCompliant {
    private static final String KEY_SURFACE = "surface";
    private static final String KEY_SPOKEN = "spoken";
    private static final String KEY_USER_ID = "userid";

    private final int _userId;
    private final String _surfaceForm;
    private final String _spokenForm;

    public Word(String surfaceForm, String spokenForm) {
        this(0, surfaceForm, spokenForm);
    }

    public Word(int userId, String surfaceForm, String spokenForm) {
        _userId = userId;
        _surfaceForm = surfaceForm;
        _spokenForm = spokenForm;
    }

    public String getSurfaceForm() {
        return _surfaceForm;
    }

    /** @return the spoken form, or null if it is the surface form */
    public String getSpokenForm() {
        return _spokenForm;
    }

    public int getUserId() {
        return _userId;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_SURFACE, _surfaceForm);
        json.tryPut(KEY_SPOKEN, _spokenForm);
        json.tryPut(KEY_USER_ID, _userId);
        return json;
    }

    public static Word createFromJSON(JSONObject json) throws JSONException {
        // getString throws a JSONException when surface is absent, so a word read from JSON has
        // its written form.
        return new Word(json.optInt(KEY_USER_ID, 0), json.getString(KEY_SURFACE),
                json.has(KEY_SPOKEN) ? json.getString(KEY_SPOKEN) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Word)) {
            return false;
        }
        Word other = (Word) o;
        return _userId == other._userId && ObjectUtils.compareObjects(_surfaceForm, other._surfaceForm)
                && ObjectUtils.compareObjects(_spokenForm, other._spokenForm);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with a null form counting as 0; for
        // example Word(0, "a", null) hashes to 31 × 97 = 3007.
        int result = _userId;
        result = 31 * result + (_surfaceForm == null ? 0 : _surfaceForm.hashCode());
        result = 31 * result + (_spokenForm == null ? 0 : _spokenForm.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints "surface (spoken)", or the written form alone when there is no spoken form.
        return _spokenForm == null ? _surfaceForm : _surfaceForm + " (" + _spokenForm + ")";
    }
}
