/*
 * Hands BiometricPrompt callbacks to a waiting thread: each callback records an AuthResult and
 * output bytes under the lock and signals, and waitAuth blocks until a code other than BIO_UNSET
 * or BIO_HELP arrives. On success the Mac carried in the result's CryptoObject is applied to
 * dataIn. Unlike the FingerprintManager variant there is no keystore fallback, so the prompt must
 * be started with a Mac CryptoObject. The caller then reads authResult and dataOut.
 */
package com.ixderex.corekmsutils;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;

@RequiresApi(api = Build.VERSION_CODES.P)
public class AuthCallbackP extends BiometricPrompt.AuthenticationCallback {
    public ReentrantLock lock = new ReentrantLock();
    public Condition condition = lock.newCondition();
    public byte[] dataOut = null;
    public byte[] dataIn = null;
    /**
     * Starts as BIO_UNSET, so waitAuth blocks until a callback replaces it.
     */
    public AuthResult authResult = new AuthResult();

    public AuthCallbackP(byte[] dataIn) { this.dataIn = dataIn; }
    public AuthCallbackP() {}

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        onFingerprintFinish (AuthResultCode.BIO_ERR,
                new SystemKeysException(SystemKeysException.EM_KeySet, errorCode, errString.toString()), null);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        onFingerprintFinish (AuthResultCode.BIO_HELP,
                new SystemKeysException(SystemKeysException.EM_KeySet, helpCode, helpString.toString()), null);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        onFingerprintFinish (AuthResultCode.BIO_FAILED, null, null);
    }

    /**
     * Not a BiometricPrompt override, so it runs only when code calls it directly; it reports
     * BIO_FAILED, which ends waitAuth.
     */
    public void onAuthenticationCancel() {
        onFingerprintFinish (AuthResultCode.BIO_FAILED, null, null);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        byte[] dataOut = null;
        try {
            super.onAuthenticationSucceeded(result);
            BiometricPrompt.CryptoObject crObject = result.getCryptoObject();
            // A missing CryptoObject or Mac throws here, and the catch reports it as BIO_OPERR.
            Mac mac = crObject.getMac();
            dataOut = mac.doFinal(dataIn);
            onFingerprintFinish (AuthResultCode.BIO_OK, null, dataOut);
        } catch (Exception e) {
            onFingerprintFinish (AuthResultCode.BIO_OPERR, e, null);
        }
    }

    /**
     * Overwrites both fields on every call, so a help hint after success would reset dataOut to
     * null; signal wakes one waiter.
     */
    public void onFingerprintFinish (AuthResultCode authResultCode, Exception authErr, byte[] dataOut) {
        lock.lock();
        try {
            this.authResult = new AuthResult(authResultCode, authErr);
            this.dataOut = dataOut;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    public void waitAuth () throws Exception {
        lock.lock();
        try {
            // Returns at once if the result was set before this call; a help hint is no result.
            // Holding the lock makes the check and the await atomic with onFingerprintFinish.
            while(this.authResult.authResultCode == AuthResultCode.BIO_UNSET
                    || this.authResult.authResultCode == AuthResultCode.BIO_HELP) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
    }
}
