package com.ixnotec.dragon.toolkit.oem.api;

import org.json.JSONObject;

/**
 * An object that can be written as a JSON object (and usually read back by a static createFromJSON).
 */
public interface JSONCompliant {
    JSONObject toJSON();
}
