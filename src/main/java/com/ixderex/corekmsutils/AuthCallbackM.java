/*
 * Bridges FingerprintManager's asynchronous callbacks to a thread that blocks in waitAuth until
 * authentication ends. Every callback goes through onFingerprintFinish, which records an
 * AuthResult and the output bytes under the shared lock and signals the condition. On success the
 * MAC of dataIn goes to dataOut; errors, failed reads and crypto exceptions leave it null. A
 * caller hands the instance to authenticate, calls waitAuth on another thread, then reads
 * authResult and dataOut.
 */
package com.ixderex.corekmsutils;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.security.KeyStore;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AuthCallbackM extends FingerprintManager.AuthenticationCallback {
    /**
     * Guards authResult and dataOut; the condition lets waitAuth release the lock while blocked.
     */
    public ReentrantLock lock = new ReentrantLock();
    public Condition condition = lock.newCondition();
    public byte[] dataOut = null;
    public byte[] dataIn = null;
    /**
     * Starts as BIO_UNSET, which waitAuth reads as no result yet.
     */
    public AuthResult authResult = new AuthResult();

    public AuthCallbackM(byte[] dataIn) { this.dataIn = dataIn; }
    public AuthCallbackM() {}

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        onFingerprintFinish (AuthResultCode.BIO_ERR,
                new SystemKeysException(SystemKeysException.EM_KeySet, errorCode, errString.toString()), null);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        // A help message is only a hint while the sensor reads on: waitAuth goes on waiting.
        onFingerprintFinish (AuthResultCode.BIO_HELP,
                new SystemKeysException(SystemKeysException.EM_KeySet, helpCode, helpString.toString()), null);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A single rejected read ends waitAuth, since BIO_FAILED is neither BIO_UNSET nor
        // BIO_HELP.
        onFingerprintFinish (AuthResultCode.BIO_FAILED, null, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        byte[] dataOut = null;
        try {
            super.onAuthenticationSucceeded(result);
            FingerprintManager.CryptoObject crObject = result.getCryptoObject();
            if (crObject != null) {
                Mac mac = crObject.getMac();
                // doFinal is called with no init, so the Mac in the CryptoObject must already hold
                // its key.
                dataOut = mac.doFinal(dataIn);
            } else {
                //Test without CryptoObject
                String hmacAlias = "TestHMACBIO";
                // Loads the key under a fixed alias from the Android keystore and MACs with
                // HmacSHA256.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                SecretKey keyHMAC = (SecretKey) ks.getKey(hmacAlias, null);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(keyHMAC);
                dataOut = mac.doFinal(dataIn);
            }
            onFingerprintFinish (AuthResultCode.BIO_OK, null, dataOut);
        } catch (Exception e) {
            // Any exception, including from the keystore lookup, becomes BIO_OPERR with dataOut
            // null.
            onFingerprintFinish (AuthResultCode.BIO_OPERR, e, null);
        }
    }

    /**
     * Overwrites both fields on every call, so a help hint sets dataOut to null; signal wakes one
     * waiter, which rechecks the code after it gets the lock back.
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
            // The loop covers spurious wakeups, help hints and a result that arrived before this
            // call. authResult is never reset, so later calls return the first result at once.
            while(this.authResult.authResultCode == AuthResultCode.BIO_UNSET
                    || this.authResult.authResultCode == AuthResultCode.BIO_HELP) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
    }
}
