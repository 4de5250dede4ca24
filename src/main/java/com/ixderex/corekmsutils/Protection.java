/*
 * Reads eleven boolean protection and capability flags from JSON text, one key per field, with the
 * key's first letter in lower case, and exposes them through package-private getters. Each getter
 * returns its field unchanged.
 */
package com.ixderex.corekmsutils;

import org.json.JSONObject;

class Protection {
    Boolean ProtBio;
    Boolean ProtBioMandatory;
    Boolean ProtAccessKey;
    Boolean ProtPresenceDetection;
    Boolean ProtDevice;
    Boolean ProtSecureEnclave;
    Boolean ProtSecureEnclaveMandatory;
    Boolean AccessOperationSet;
    Boolean CanDecrypt;
    Boolean CanSign;
    Boolean CanDerive;

    /**
     * Every key is required: a missing key, a value that is neither a boolean nor the text true or
     * false, or malformed JSON makes the constructor throw JSONException, so it returns no
     * half-filled instance. Each flag is boxed from getBoolean's primitive result, so none is
     * null. Example: {"protBio":true, ..., "canDerive":false} sets ProtBio to true and CanDerive
     * to false.
     */
    public Protection (String jsonProtection) throws Exception {
        JSONObject prot = new JSONObject(jsonProtection);
        ProtBio = prot.getBoolean("protBio");
        ProtBioMandatory = prot.getBoolean("protBioMandatory");
        ProtAccessKey = prot.getBoolean("protAccessKey");
        ProtPresenceDetection = prot.getBoolean("protPresenceDetection");
        ProtDevice = prot.getBoolean("protDevice");

        ProtSecureEnclave = prot.getBoolean("protSecureEnclave");
        ProtSecureEnclaveMandatory = prot.getBoolean("protSecureEnclaveMandatory");
        AccessOperationSet = prot.getBoolean("accessOperationSet");
        CanDecrypt = prot.getBoolean("canDecrypt");
        CanSign = prot.getBoolean("canSign");
        CanDerive = prot.getBoolean("canDerive");
    }

    Boolean getProtBio() {
        return ProtBio;
    }

    Boolean getProtBioMandatory() {
        return ProtBioMandatory;
    }

    Boolean getProtAccessKey() {
        return ProtAccessKey;
    }

    Boolean getProtPresenceDetection() {
        return ProtPresenceDetection;
    }

    Boolean getProtDevice() {
        return ProtDevice;
    }

    Boolean getProtSecureEnclave() {
        return ProtSecureEnclave;
    }

    Boolean getProtSecureEnclaveMandatory() {
        return ProtSecureEnclaveMandatory;
    }

    Boolean getAccessOperationSet() {
        return AccessOperationSet;
    }

    Boolean getCanDecrypt() {
        return CanDecrypt;
    }

    Boolean getCanSign() {
        return CanSign;
    }

    Boolean getCanDerive() {
        return CanDerive;
    }
}
