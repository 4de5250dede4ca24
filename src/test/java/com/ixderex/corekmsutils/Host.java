package com.ixderex.corekmsutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import devicestub.AndroidKeyStoreProvider;
import devicestub.DeviceBiometricPrompt;
import devicestub.DeviceFingerprintManager;

/**
 * What the host does before it calls SystemKeys (a fresh device, USE_FINGERPRINT granted), and
 * the test's side of a blocking call: it runs on a worker while the test plays the user.
 */
final class Host {
    static final String[] KEYS = {"protBio", "protBioMandatory", "protAccessKey",
            "protPresenceDetection", "protDevice", "protSecureEnclave", "protSecureEnclaveMandatory",
            "accessOperationSet", "canDecrypt", "canSign", "canDerive"};
    private static final long WAIT_MS = 10_000;

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    static SystemKeys start() {
        AndroidKeyStoreProvider.install();
        DeviceBiometricPrompt.reset();
        DeviceFingerprintManager.reset();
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

    /** The code of the SystemKeysException that the call throws. */
    static int codeOf(ThrowingRunnable call) {
        try {
            call.run();
        } catch (SystemKeysException ex) {
            return ex.getCode();
        } catch (Exception ex) {
            throw new AssertionError("not a SystemKeysException", ex);
        }
        fail("no exception");
        return 0;
    }

    /** HMAC-SHA256 of msg with the keystore's key, computed here. */
    static byte[] mac(String alias, byte[] msg) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init((SecretKey) ks.getKey(alias, null));
        return mac.doFinal(msg);
    }

    /** The NONEwithECDSA signature of msg verifies with the X.509 DER public key. */
    static boolean verifies(byte[] publicKeyDer, byte[] msg, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKeyDer)));
        verifier.update(msg);
        return verifier.verify(signature);
    }

    static <T> Future<T> background(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "host-call").start();
        return task;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** A moment later the call still waits: what the user did meanwhile ended nothing. */
    static void assertWaiting(Future<?> call) throws InterruptedException {
        Thread.sleep(100);
        assertFalse("the call ended", call.isDone());
    }

    /** The call's result, running the main looper meanwhile; its exception is rethrown. */
    static <T> T result(Future<T> call) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return call.get(5, TimeUnit.MILLISECONDS);
            } catch (ExecutionException ex) {
                throw (Exception) ex.getCause();
            } catch (TimeoutException ex) {
                if (System.currentTimeMillis() > end) {
                    throw ex;
                }
            }
        }
    }
}
