/*
 * Checks the API 28-and-up prompt path, where the configured DeviceBiometricPrompt plays
 * BiometricPrompt with strong biometrics usable. Setup makes a bio-protected HMAC key and a
 * signing EC key. Each blocking call runs on a worker, and the test waits for a new prompt to
 * appear. It then passes, fails, cancels or sends help, and reads the outcome or error code
 * through Host.result. Session tests open one bio session and use its handle for several calls.
 * They also cover the factors and storage types for which openSession shows no prompt.
 */
package com.ixderex.corekmsutils;

import static com.ixderex.corekmsutils.Host.await;
import static com.ixderex.corekmsutils.Host.background;
import static com.ixderex.corekmsutils.Host.codeOf;
import static com.ixderex.corekmsutils.Host.protection;
import static com.ixderex.corekmsutils.Host.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import devicestub.DeviceBiometricPrompt;

/** The prompts on API 28 and up: BiometricPrompt, played by the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBiometricPrompt.class)
public class PromptTest {
    private static final byte[] MSG = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private SystemKeys keys;

    @Before
    public void setUp() throws Exception {
        keys = Host.start();
        Host.biometrics(true);
        keys.generateHMAC("mac", protection("protBio"), 30);
        keys.generateECDSA("ec", protection("protBio", "accessOperationSet", "canSign"), 30);
    }

    /** Starts the call on a worker and waits until it shows a new prompt. */
    private static <T> Future<T> prompted(Callable<T> call) throws Exception {
        // The prompt showing before the call is remembered. The wait then accepts only a different
        // one, so a prompt left by an earlier call in the same test is not taken for this call's
        // prompt.
        BiometricPrompt before = DeviceBiometricPrompt.showing();
        Future<T> future = background(call);
        await(() -> DeviceBiometricPrompt.showing() != null && DeviceBiometricPrompt.showing() != before);
        return future;
    }

    private Future<Long> openBioSession() throws Exception {
        keys.setStorageType(SystemKeys.STORAGE_PROTECTED_BIO);
        // STORAGE_PROTECTED_BIO is the storage type under which openSession prompts. The last test
        // shows two other types that do not.
        return prompted(() -> keys.openSession(0, protection("protBio"), "Unlock", "for the session", 0));
    }

    @Test
    public void deriveHmacOnBioKeyGivesTheMacOnceThePromptPasses() throws Exception {
        Future<byte[]> mac = prompted(() -> keys.deriveHMAC("mac", MSG, "Derive", "the MAC"));
        // The title passed to deriveHMAC is the title the prompt shows.
        assertEquals("Derive", DeviceBiometricPrompt.showing().getTitle().toString());
        DeviceBiometricPrompt.help();
        // Help is not an answer, so the call keeps waiting.
        Host.assertWaiting(mac);
        DeviceBiometricPrompt.pass();
        assertArrayEquals(Host.mac("mac", MSG), result(mac));
    }

    @Test
    public void deriveHmacWithAFailedOrCancelledPromptGivesCode3() throws Exception {
        Future<byte[]> failed = prompted(() -> keys.deriveHMAC("mac", MSG, "t", "s"));
        DeviceBiometricPrompt.fail();
        // A failed attempt ends the call with code 3, just as a cancel does below.
        assertEquals(3, codeOf(() -> result(failed)));

        Future<byte[]> cancelled = prompted(() -> keys.deriveHMAC("mac", MSG, "t", "s"));
        DeviceBiometricPrompt.cancel();
        assertEquals(3, codeOf(() -> result(cancelled)));
    }

    @Test
    public void signOnBioKeyVerifiesOnceThePromptPasses() throws Exception {
        Future<byte[]> signature = prompted(() -> keys.signECDSA("ec", MSG, "Sign", "the message"));
        DeviceBiometricPrompt.pass();
        assertTrue(Host.verifies(keys.getPublicECDSA("ec"), MSG, result(signature)));
    }

    @Test
    public void signWithACancelledPromptGivesCode3() throws Exception {
        Future<byte[]> cancelled = prompted(() -> keys.signECDSA("ec", MSG, "Sign", "the message"));
        DeviceBiometricPrompt.cancel();
        assertEquals(3, codeOf(() -> result(cancelled)));
    }

    @Test
    public void sessionServesCallsWithOnePromptUntilClosed() throws Exception {
        Future<Long> open = openBioSession();
        DeviceBiometricPrompt.help();
        Host.assertWaiting(open);
        DeviceBiometricPrompt.pass();
        // One passed prompt opens the session, and its handle serves the calls that follow.
        long handle = result(open);

        byte[] publicKey = keys.getPublicECDSA("ec");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Host.mac("mac", MSG), keys.sessionDeriveHMAC(handle, "mac", MSG));
            assertTrue(Host.verifies(publicKey, MSG, keys.sessionSignECDSA(handle, "ec", MSG)));
        }
        // No prompt appeared during the four session calls.
        assertNull(DeviceBiometricPrompt.showing());

        keys.closeSession(handle);
        assertEquals(8, codeOf(() -> keys.sessionDeriveHMAC(handle, "mac", MSG)));
        // Closing the handle again is refused with the same code 8 as using it.
        assertEquals(8, codeOf(() -> keys.closeSession(handle)));
    }

    @Test
    public void cancelledSessionPromptGivesCode3() throws Exception {
        Future<Long> open = openBioSession();
        DeviceBiometricPrompt.cancel();
        assertEquals(3, codeOf(() -> result(open)));
    }

    @Test
    public void openSessionRefusesFactorsTheDeviceLacks() throws Exception {
        keys.setStorageType(SystemKeys.STORAGE_PROTECTED_BIO);
        Host.biometrics(false);
        // With biometrics unusable, a bio session is refused with code 4. Device and presence
        // factors are refused with 10. None of the three reached a prompt.
        assertEquals(4, codeOf(() -> keys.openSession(0, protection("protBio"), "t", "s", 0)));
        assertEquals(10, codeOf(() -> keys.openSession(0, protection("protDevice"), "t", "s", 0)));
        assertEquals(10, codeOf(() -> keys.openSession(0, protection("protPresenceDetection"), "t", "s", 0)));
        assertNull(DeviceBiometricPrompt.showing());
    }

    @Test
    public void storageTypesWithoutPromptFallBackToOneShotCalls() throws Exception {
        // These keys carry no factors, so the session calls below can use them under either
        // storage type.
        keys.generateHMAC("open-mac", protection(), 0);
        keys.generateECDSA("open-ec", protection(), 30);
        for (int type : new int[] {SystemKeys.STORAGE_AUTOTEST, SystemKeys.STORAGE_PROTECTED_ENCLAVE_ONLY}) {
            keys.setStorageType(type);
            // Under these storage types openSession returns a handle without any prompt, even
            // though protBio is requested.
            long handle = keys.openSession(0, protection("protBio"), "t", "s", 0);
            assertNull(DeviceBiometricPrompt.showing());
            assertArrayEquals(Host.mac("open-mac", MSG), keys.sessionDeriveHMAC(handle, "open-mac", MSG));
            assertTrue(Host.verifies(keys.getPublicECDSA("open-ec"), MSG, keys.sessionSignECDSA(handle, "open-ec", MSG)));
            keys.closeSession(handle);
        }
    }
}
