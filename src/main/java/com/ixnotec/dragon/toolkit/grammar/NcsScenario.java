package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.AsrSpec;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import java.util.List;

import org.json.JSONException;

/**
 * A recognition scenario of the NCS cloud services ({@link NcsGrammarDepot}): a name together with Elvis
 * constraints, Vocon contexts and an NCS ASR spec.
 */
public class NcsScenario extends Scenario {

    /**
     * @see Scenario#Scenario(String, List, List, AsrSpec)
     */
    public NcsScenario(String name, List<String> elvisConstraints, List<VoconContext> voconContexts, AsrSpec cmd) {
        super(name, elvisConstraints, voconContexts, cmd);
    }

    public static NcsScenario createFromJSON(final org.json.JSONObject json) throws JSONException {
        Scenario scenario = Scenario.createFromJSON(json);
        return new NcsScenario(scenario._name, scenario._elvisConstraints, scenario._voconContexts, scenario._asrSpec);
    }
}
