// Stand-in for the device's biometric prompt (test side): a Robolectric shadow of BiometricPrompt
// that keeps the current authenticate call (its CryptoObject, callback and executor) and lets the
// test play the user. Unlike Robolectric's own shadow, a pass hands back the CryptoObject that was
// handed in, as a device does.
package devicestub;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class DeviceBiometricPrompt {
    private static DeviceBiometricPrompt current;

    @RealObject
    private BiometricPrompt realPrompt;
    private BiometricPrompt.CryptoObject crypto;
    private BiometricPrompt.AuthenticationCallback callback;
    private Executor executor;

    public static synchronized void reset() {
        current = null;
    }

    /** The prompt showing now, or null. */
    public static synchronized BiometricPrompt showing() {
        return current == null ? null : current.realPrompt;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        synchronized (DeviceBiometricPrompt.class) {
            this.crypto = crypto;
            this.callback = callback;
            this.executor = executor;
            current = this;
        }
    }

    /** The user passes: the prompt closes and the callback gets the CryptoObject handed in. */
    public static void pass() {
        DeviceBiometricPrompt prompt = end();
        prompt.executor.execute(() -> prompt.callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(prompt.crypto,
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** A hint while the finger is read (it moved too fast): the prompt stays. */
    public static void help() {
        DeviceBiometricPrompt prompt = require();
        prompt.executor.execute(() -> prompt.callback.onAuthenticationHelp(
                BiometricPrompt.BIOMETRIC_ACQUIRED_TOO_FAST, "Finger moved too fast."));
    }

    /** A finger that does not match: the prompt stays. */
    public static void fail() {
        DeviceBiometricPrompt prompt = require();
        prompt.executor.execute(() -> prompt.callback.onAuthenticationFailed());
    }

    /** The user taps the negative button, or backs out where the prompt has none. */
    public static void cancel() {
        DeviceBiometricPrompt prompt = end();
        Object button = ReflectionHelpers.getField(prompt.realPrompt, "mNegativeButtonInfo");
        if (button == null) {
            prompt.executor.execute(() -> prompt.callback.onAuthenticationError(
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user."));
            return;
        }
        Executor buttonExecutor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        buttonExecutor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    private static synchronized DeviceBiometricPrompt require() {
        if (current == null) {
            throw new IllegalStateException("no prompt is showing");
        }
        return current;
    }

    private static synchronized DeviceBiometricPrompt end() {
        DeviceBiometricPrompt prompt = require();
        current = null;
        return prompt;
    }
}
