/*
 * Pairs an AuthResultCode with an optional exception; the no-argument form holds BIO_UNSET and
 * null, which the callbacks' waitAuth treats as still pending.
 */
package com.ixderex.corekmsutils;

import java.util.Arrays;

public class AuthResult {
    public AuthResultCode authResultCode = AuthResultCode.BIO_UNSET;
    public Exception authErr = null;

    /**
     * Logs a non-null authErr once, at creation, with the code in the message.
     */
    public AuthResult(AuthResultCode authResultCode, Exception authErr) {
        if(authErr != null) {
            L.e("AuthResult failure", "authResultCode:" + authResultCode.toString(), authErr);
        }
        this.authResultCode = authResultCode;
        this.authErr = authErr;
    }

    public AuthResult() {
    }

    @Override
    public String toString() {
        String s = this.authResultCode.toString();
        if(this.authErr != null) {
            s += " " + this.authErr.getMessage() + " " + Arrays.toString(this.authErr.getStackTrace());
        }
        return s;
    }
}
