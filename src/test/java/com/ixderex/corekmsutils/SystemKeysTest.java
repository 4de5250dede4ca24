/*
 * Calls SystemKeys directly on the test thread and checks the results against the AndroidKeyStore
 * itself. It covers key generation, MAC derivation, signing, public-key export, validation,
 * deletion and the error codes of refused calls. Almost every key uses Host.protection() with no
 * factors, so no prompt is needed. The bio key in the protection-code test is only generated and
 * inspected, never used. The last tests pin how SystemKeysException reports groups and codes and
 * how it renders as text.
 */
package com.ixderex.corekmsutils;

import static com.ixderex.corekmsutils.Host.codeOf;
import static com.ixderex.corekmsutils.Host.protection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

@RunWith(RobolectricTestRunner.class)
public class SystemKeysTest {
    private static final byte[] MSG = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private SystemKeys keys;

    @Before
    public void setUp() {
        keys = Host.start();
    }

    /**
     * AndroidKeyStore has to be loaded with a null parameter before any alias or key can be read.
     */
    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    private static KeyInfo hmacInfo(String alias) throws Exception {
        SecretKey key = (SecretKey) store().getKey(alias, null);
        // The key's own algorithm selects the provider's SecretKeyFactory, whose KeyInfo exposes
        // the authentication settings the key was generated with.
        return (KeyInfo) SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore").getKeySpec(key, KeyInfo.class);
    }

    @Test
    public void hmacKeyDerivesTheMacOfItsKey() throws Exception {
        assertEquals(0, keys.generateHMAC("mac", protection(), 0));
        assertArrayEquals(Host.mac("mac", MSG), keys.deriveHMAC("mac", MSG, "title", "subtitle"));
    }

    @Test
    public void hmacProtectionCodesFollowTheFactors() throws Exception {
        // Each factor yields its own code: bio gives 1, device 4 and presence detection 5. An
        // unprotected key gives 0.
        assertEquals(1, keys.generateHMAC("bio", protection("protBio"), 30));
        assertEquals(4, keys.generateHMAC("device", protection("protDevice"), 0));
        assertEquals(5, keys.generateHMAC("presence", protection("protPresenceDetection"), 0));

        KeyInfo info = hmacInfo("bio");
        assertTrue(info.isUserAuthenticationRequired());
        assertEquals(KeyProperties.AUTH_BIOMETRIC_STRONG, info.getUserAuthenticationType());
        // The third argument of generateHMAC becomes the validity window: 30 seconds after a
        // strong biometric.
        assertEquals(30, info.getUserAuthenticationValidityDurationSeconds());
    }

    @Test
    public void mandatoryFactorsThatAreMissingAreRefused() throws Exception {
        // Makes biometrics unusable, so a mandatory bio flag cannot be met.
        Host.biometrics(false);
        assertEquals(4, codeOf(() -> keys.generateHMAC("m", protection("protBio", "protBioMandatory"), 0)));
        assertEquals(4, codeOf(() -> keys.generateECDSA("e", protection("protBio", "protBioMandatory"), 30)));
        // A mandatory secure enclave that cannot be had is refused with code 5, for both key
        // types.
        assertEquals(5, codeOf(() -> keys.generateHMAC("s", protection("protSecureEnclaveMandatory"), 0)));
        assertEquals(5, codeOf(() -> keys.generateECDSA("t", protection("protSecureEnclaveMandatory"), 30)));

        // An emulator has no secure hardware to ask for.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15");
        // The fingerprint starts with "generic", so ClientStatus.isSimulator returns true, and the
        // same request that gave 5 above now succeeds with 0.
        assertEquals(0, keys.generateHMAC("s", protection("protSecureEnclaveMandatory"), 0));
    }

    @Test
    public void autotestStorageDropsTheProtection() throws Exception {
        // Under STORAGE_AUTOTEST the mandatory bio request is dropped, not refused. The key needs
        // no authentication, and deriving needs no prompt.
        keys.setStorageType(SystemKeys.STORAGE_AUTOTEST);
        assertEquals(0, keys.generateHMAC("auto", protection("protBio", "protBioMandatory"), 0));
        assertFalse(hmacInfo("auto").isUserAuthenticationRequired());
        // HMAC-SHA256 gives 32 bytes.
        assertEquals(32, keys.deriveHMAC("auto", MSG, "t", "s").length);
    }

    @Test
    public void ecKeySignsAndItsPublicKeyVerifies() throws Exception {
        keys.generateECDSA("ec", protection(), 30);
        PrivateKey key = (PrivateKey) store().getKey("ec", null);
        KeyInfo info = KeyFactory.getInstance("EC", "AndroidKeyStore").getKeySpec(key, KeyInfo.class);
        // assertEquals compares the whole purpose bitmask, so signing must be the key's only
        // purpose.
        assertEquals(KeyProperties.PURPOSE_SIGN, info.getPurposes());

        byte[] der = keys.getPublicECDSA("ec");
        // 91 bytes is the DER length of an X.509 SubjectPublicKeyInfo holding an uncompressed
        // P-256 point: a 65-byte point plus the algorithm header.
        assertEquals(91, der.length);
        byte[] signature = keys.signECDSA("ec", MSG, "title", "subtitle");

        assertTrue(Host.verifies(der, MSG, signature));
    }

    @Test
    public void ecKeyThatCanDeriveOrHasNoGracePeriodIsNotSupported() throws Exception {
        // A key that may derive is refused with code 9, and its alias never reaches the store.
        assertEquals(9, codeOf(() -> keys.generateECDSA("agree", protection("accessOperationSet", "canDerive"), 30)));
        assertFalse(store().containsAlias("agree"));
        // A bio-protected EC key with a zero validity window is refused with code 6.
        assertEquals(6, codeOf(() -> keys.generateECDSA("zero", protection("protBio"), 0)));
    }

    @Test
    public void unknownAliasesGiveKeyNotFound() {
        // Every call that takes an alias reports an unknown one with code 2.
        assertEquals(2, codeOf(() -> keys.deriveHMAC("none", MSG, "t", "s")));
        assertEquals(2, codeOf(() -> keys.getPublicECDSA("none")));
        assertEquals(2, codeOf(() -> keys.signECDSA("none", MSG, "t", "s")));
        assertEquals(2, codeOf(() -> keys.validateKey("none")));
        assertEquals(2, codeOf(() -> keys.deleteKey("none")));
    }

    @Test
    public void validateKeyPassesForAKeyEntry() throws Exception {
        keys.generateHMAC("mac", protection(), 0);
        keys.generateECDSA("ec", protection(), 30);
        // validateKey returns normally for both a secret-key entry and a key-pair entry.
        keys.validateKey("mac");
        keys.validateKey("ec");
    }

    @Test
    public void deleteKeyRemovesTheKey() throws Exception {
        keys.generateECDSA("ec", protection(), 30);
        keys.deleteKey("ec");
        assertFalse(store().containsAlias("ec"));
        assertEquals(2, codeOf(() -> keys.getPublicECDSA("ec")));
    }

    @Test
    public void deleteAllEmptiesTheStore() throws Exception {
        keys.generateHMAC("mac", protection(), 0);
        keys.generateECDSA("ec", protection(), 30);
        // DeleteAll removes every alias, so the store's enumeration comes back empty.
        keys.DeleteAll();
        assertEquals(Collections.emptyList(), Collections.list(store().aliases()));
    }

    @Test
    public void callsWithoutUseFingerprintAreRefused() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .denyPermissions(android.Manifest.permission.USE_FINGERPRINT);
        // With the permission denied, even an unprotected generate call is refused with code 11.
        assertEquals(11, codeOf(() -> keys.generateHMAC("mac", protection(), 0)));
    }

    @Test
    public void badProtectionJsonIsRethrown() {
        SystemKeysException ex = null;
        try {
            // The JSON lacks ten of the eleven fields Host.KEYS lists. The parse failure comes
            // back as a SystemKeysException in group EM_KeySet with code EM_ERR_RETHROW.
            keys.generateHMAC("mac", "{\"protBio\":true}", 0);
        } catch (Exception e) {
            ex = (SystemKeysException) e;
        }
        assertEquals(SystemKeysException.EM_KeySet, ex.getGroup());
        assertEquals(SystemKeysException.EM_ERR_RETHROW, ex.getCode());
    }

    @Test
    public void exceptionTextIsClassNameColonJson() throws Exception {
        SystemKeysException ex = new SystemKeysException(3, "user cancelled");
        // The text is the class name, a colon, then JSON of group, code and reason. The
        // two-argument constructor gives group 1.
        assertEquals("com.ixderex.corekmsutils.SystemKeysException:"
                + "{\"group\":1,\"code\":3,\"reason\":\"user cancelled\"}", ex.toString());

        // Wrapping moves the exception into group EM_MW while keeping the inner code 3.
        SystemKeysException wrapped = new SystemKeysException(ex);
        assertEquals(SystemKeysException.EM_MW, wrapped.getGroup());
        assertEquals(3, wrapped.getCode());
    }
}
