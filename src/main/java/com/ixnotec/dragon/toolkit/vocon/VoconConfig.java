package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one of two configuration forms: acmod/clc file paths, or a language name with size and
 * domain. A null language selects the file-path form everywhere, including toJSON.
 */
public class VoconConfig implements JSONCompliant {
    final String acmodfile;
    final String clcfile;
    final String language;
    final int size;
    final String domain;

    private static final String KEY_ACMODFILE = "acmodfile";
    private static final String KEY_CLCFILE = "clcfile";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_SIZE = "size";
    private static final String KEY_DOMAIN = "domain";

    /**
     * Constructor with the path of acoustic model (acmod) and linguistic data file (clc).
     *
     * @param acmodfile - path to the acoustic model
     * @param clcfile - path to the linguistic data file
     */
    public VoconConfig(String acmodfile, String clcfile) {
        Checker.checkStringArgForNullOrEmpty("acmodfile", acmodfile);
        Checker.checkStringArgForNullOrEmpty("clcfile", clcfile);

        this.acmodfile = acmodfile;
        this.clcfile = clcfile;

        // The file-path form leaves language null. toJSON relies on this to write the file keys
        // instead of the language keys.
        this.language = null;
        this.size = 0;
        this.domain = null;
    }

    /**
     * Contructor with language only.
     * By default, size will be NOT SPECIFIED (-1), and domain will be set to
     * "unspecified".
     *
     *  @param language
     */
    public VoconConfig(VoconLanguage language){
        // A size of -1 means the size is not specified.
        this(language, -1, "unspecified");
    }

    /**
     * Contructor with language only.
     * By default, size will be NOT SPECIFIED (-1), and domain will be set to
     * "unspecified".
     *
     *  @param language
     */
    public VoconConfig(Language language){
        this(language, -1, "unspecified");
    }

    /**
     * Constructor with language, size and domain.
     */
    @Deprecated
    public VoconConfig(VoconLanguage language, int size, String domain){
        Checker.checkArgForNull("language", language);
        Checker.checkStringArgForNullOrEmpty("domain", domain);

        this.acmodfile = null;
        this.clcfile = null;

        this.language = language.name;
        this.size = size;
        this.domain = domain;
    }

    /**
     * Constructor with language, size and domain.
     */
    @Deprecated
    public VoconConfig(Language language, int size, String domain){
        Checker.checkArgForNull("language", language);
        Checker.checkStringArgForNullOrEmpty("domain", domain);

        this.acmodfile = null;
        this.clcfile = null;

        // Stores the same name string the VoconLanguage constructor would store, so both
        // constructors produce identical JSON.
        this.language = language.getVoconLanguage().name;
        this.size = size;
        this.domain = domain;
    }

    /**
     * Constructor with an already resolved language name, used when restoring from JSON.
     */
    private VoconConfig(String language, int size, String domain){
        // No argument checks here. createFromJSON reads these values with getString and getInt,
        // which throw JSONException when a key is absent.
        this.acmodfile = null;
        this.clcfile = null;

        this.language = language;
        this.size = size;
        this.domain = domain;
    }

    @Override
    public JSONObject toJSON() {
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json =
                new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        // Only one form is written, so a serialized config never holds both key sets.
        if (language != null) {
            json.tryPut(KEY_LANGUAGE, language);
            json.tryPut(KEY_SIZE, size);
            json.tryPut(KEY_DOMAIN, domain);
        }
        else {
            json.tryPut(KEY_ACMODFILE, acmodfile);
            json.tryPut(KEY_CLCFILE, clcfile);
        }

        return json;
    }

    public static VoconConfig createFromJSON(final JSONObject json) throws JSONException {
        // acmod and clc files take priority over the language settings
        final String acmodfile = json.optString(KEY_ACMODFILE, null);
        final String clcfile = json.optString(KEY_CLCFILE, null);
        if (acmodfile != null && clcfile != null) {
            return new VoconConfig(acmodfile, clcfile);
        }
        else {
            return new VoconConfig(json.getString(KEY_LANGUAGE),
                                   json.getInt(KEY_SIZE),
                                   json.getString(KEY_DOMAIN));
        }
    }
}
