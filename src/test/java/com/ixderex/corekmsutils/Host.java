package com.ixderex.corekmsutils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.util.Arrays;
import java.util.List;

import devicestub.AndroidKeyStoreProvider;

/** What the host does before it calls SystemKeys: a fresh keystore and USE_FINGERPRINT granted. */
final class Host {
    static final String[] KEYS = {"protBio", "protBioMandatory", "protAccessKey",
            "protPresenceDetection", "protDevice", "protSecureEnclave", "protSecureEnclaveMandatory",
            "accessOperationSet", "canDecrypt", "canSign", "canDerive"};

    static SystemKeys start() {
        AndroidKeyStoreProvider.install();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return new SystemKeys(application);
    }

    /** Strong biometrics enrolled and usable, or not. */
    static void biometrics(boolean usable) {
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(usable);
    }

    /** jsonProtection with the named keys true and the others false. */
    static String protection(String... on) throws Exception {
        List<String> set = Arrays.asList(on);
        JSONObject json = new JSONObject();
        for (String key : KEYS) {
            json.put(key, set.contains(key));
        }
        return json.toString();
    }
}
