// Stand-in for the device's fingerprint service (test side): Robolectric's ShadowFingerprintManager,
// plus what a device does on a cancel. Cancelling an authentication still in progress reports
// FINGERPRINT_ERROR_CANCELED to its callback, on the authentication's handler (the main looper when
// none was given); an authentication that has already ended gets nothing.
package devicestub;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(FingerprintManager.class)
public class DeviceFingerprintManager extends ShadowFingerprintManager {
    private static FingerprintManager.AuthenticationCallback inProgress;

    public static synchronized void reset() {
        ShadowFingerprintManager.reset();
        inProgress = null;
    }

    @Override
    @Implementation
    protected void authenticate(FingerprintManager.CryptoObject crypto, CancellationSignal cancel,
            int flags, FingerprintManager.AuthenticationCallback callback, Handler handler) {
        super.authenticate(crypto, cancel, flags, callback, handler);
        if (cancel == null || cancel.isCanceled()) {
            return;
        }
        synchronized (DeviceFingerprintManager.class) {
            inProgress = callback;
        }
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        cancel.setOnCancelListener(() -> {
            ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCallback", null);
            if (end(callback)) {
                target.post(() -> callback.onAuthenticationError(
                        FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled."));
            }
        });
    }

    /** An authentication is in progress. */
    public static synchronized boolean authenticating() {
        return inProgress != null;
    }

    /** A hint while the finger is read (it moved too fast): the authentication goes on. */
    public static void help() {
        FingerprintManager.AuthenticationCallback callback;
        synchronized (DeviceFingerprintManager.class) {
            callback = inProgress;
        }
        callback.onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST, "Finger moved too fast.");
    }

    /** A matching finger ends the authentication. */
    @Override
    public void authenticationSucceeds() {
        synchronized (DeviceFingerprintManager.class) {
            inProgress = null;
        }
        super.authenticationSucceeds();
    }

    private static synchronized boolean end(FingerprintManager.AuthenticationCallback callback) {
        boolean wasInProgress = inProgress == callback;
        if (wasInProgress) {
            inProgress = null;
        }
        return wasInProgress;
    }
}
