/*
 * Checks the API 23 to 27 prompt path by forcing SDK_INT to 26 and letting the configured
 * DeviceFingerprintManager play the sensor, with hardware present and one enrolled finger. Setup
 * makes a bio-protected HMAC key "mac" and a signing EC key "ec". Each test starts a blocking
 * SystemKeys call on a worker and waits until fingerprint authentication is in progress. It then
 * sends help, a match or a mismatch and collects the outcome through Host.result, which keeps the
 * main looper running. Sessions also show the bottom sheet, whose views and buttons are checked.
 */
package com.ixderex.corekmsutils;

import static com.ixderex.corekmsutils.Host.await;
import static com.ixderex.corekmsutils.Host.background;
import static com.ixderex.corekmsutils.Host.codeOf;
import static com.ixderex.corekmsutils.Host.protection;
import static com.ixderex.corekmsutils.Host.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import devicestub.DeviceFingerprintManager;

/** The prompts on API 23 to 27: FingerprintManager and the FingerprintDialogM bottom sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFingerprintManager.class)
public class PromptMTest {
    private static final byte[] MSG = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private SystemKeys keys;
    private DeviceFingerprintManager fingerprints;
    private int sdk;

    @Before
    public void setUp() throws Exception {
        keys = Host.start();
        sdk = Build.VERSION.SDK_INT;
        // The override comes after Host.start, so only the calls below run under API 26 and take
        // the FingerprintManager path rather than BiometricPrompt.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Below API 29, ClientStatus.hasBioProtection needs detected hardware and at least one
        // enrolled finger. Both are set before the bio keys are generated.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        keys.generateHMAC("mac", protection("protBio"), 30);
        keys.generateECDSA("ec", protection("protBio", "accessOperationSet", "canSign"), 30);
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field, so the saved value is put back. Otherwise the override would
        // outlast this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Starts the call on a worker and waits until it authenticates. */
    private static <T> Future<T> authenticating(Callable<T> call) throws Exception {
        Future<T> future = background(call);
        // Polls every 5 ms for up to 10 s. A match or mismatch sent earlier would reach no pending
        // authentication.
        await(DeviceFingerprintManager::authenticating);
        return future;
    }

    private Future<Long> openBioSession() throws Exception {
        keys.setStorageType(SystemKeys.STORAGE_PROTECTED_BIO);
        Future<Long> open = background(() -> keys.openSession(0, protection("protBio"), "Unlock", "for the session", 0));
        // Waits for both conditions because a session on this path shows its sheet besides
        // starting fingerprint authentication, and callers read the sheet at once.
        await(() -> DeviceFingerprintManager.authenticating() && ShadowDialog.getLatestDialog() != null);
        return open;
    }

    @Test
    public void deriveHmacOnBioKeyGivesTheMacOnceTheFingerMatches() throws Exception {
        Future<byte[]> mac = authenticating(() -> keys.deriveHMAC("mac", MSG, "t", "s"));
        // A help message is not an answer, so the call must still be waiting a moment later.
        DeviceFingerprintManager.help();
        Host.assertWaiting(mac);
        fingerprints.authenticationSucceeds();
        // result idles the main looper while it waits, so callbacks posted there are delivered.
        // The expected MAC is computed straight from the keystore key.
        assertArrayEquals(Host.mac("mac", MSG), result(mac));

        Future<byte[]> failed = authenticating(() -> keys.deriveHMAC("mac", MSG, "t", "s"));
        fingerprints.authenticationFails();
        // A finger that does not match ends the call with code 3.
        assertEquals(3, codeOf(() -> result(failed)));
    }

    @Test
    public void signOnBioKeyVerifiesOnceTheFingerMatches() throws Exception {
        Future<byte[]> signature = authenticating(() -> keys.signECDSA("ec", MSG, "t", "s"));
        fingerprints.authenticationSucceeds();
        assertTrue(Host.verifies(keys.getPublicECDSA("ec"), MSG, result(signature)));
    }

    @Test
    public void signWithAFailedFingerGivesCode3() throws Exception {
        Future<byte[]> failed = authenticating(() -> keys.signECDSA("ec", MSG, "t", "s"));
        fingerprints.authenticationFails();
        assertEquals(3, codeOf(() -> result(failed)));
    }

    @Test
    public void sessionShowsTheSheetAndServesCallsUntilClosed() throws Exception {
        Future<Long> open = openBioSession();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Unlock", ((TextView) sheet.findViewById(R.id.idTitle)).getText().toString());
        assertEquals("for the session", ((TextView) sheet.findViewById(R.id.idSubtitle)).getText().toString());
        // The sheet shows the session's title and subtitle and sits at the bottom of the window,
        // as BottomSheetDialog.onStart places it.
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);

        background(() -> {
            DeviceFingerprintManager.help();
            return null;
        });
        // Help alone leaves openSession waiting, with the sheet still showing.
        Host.assertWaiting(open);
        // The matching finger's callback serves the session's calls until it is closed.
        background(() -> {
            fingerprints.authenticationSucceeds();
            return null;
        });
        // Running the main looper lets the success reach the session. After that the sheet has to
        // be dismissed.
        long handle = result(open);
        await(() -> !sheet.isShowing());

        byte[] publicKey = keys.getPublicECDSA("ec");
        // Two rounds on both keys show that one match serves repeated session calls without a new
        // authentication.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Host.mac("mac", MSG), keys.sessionDeriveHMAC(handle, "mac", MSG));
            assertTrue(Host.verifies(publicKey, MSG, keys.sessionSignECDSA(handle, "ec", MSG)));
        }
        keys.closeSession(handle);
        // Once closed, the handle is refused with code 8.
        assertEquals(8, codeOf(() -> keys.sessionSignECDSA(handle, "ec", MSG)));
    }

    @Test
    public void sheetCancelButtonGivesCode3() throws Exception {
        Future<Long> open = openBioSession();
        // The sheet's own Cancel button ends the pending openSession with code 3, with no
        // fingerprint answer at all.
        ShadowDialog.getLatestDialog().findViewById(R.id.idCancel).performClick();
        assertEquals(3, codeOf(() -> result(open)));
    }
}
