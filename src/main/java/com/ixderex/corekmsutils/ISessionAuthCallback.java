/*
 * Declares what a session authentication helper offers: setup from a SystemKeys.Session with
 * prompt text and a timeout, start, stop and exit control with blocking waits, HMAC and ECDSA over
 * keystore keys, and its AuthResult.
 */
package com.ixderex.corekmsutils;

import java.security.KeyStore;

import javax.crypto.SecretKey;

interface ISessionAuthCallback {
    public void config(SystemKeys.Session session, String title, String subTitle, int timeout) throws Exception;
    public void startAuthenticate() throws Exception;
    public void stopAuthenticate();
    public void waitReady() throws Exception;
    public void Exit() throws Exception;
    public void waitExit() throws Exception;
    public byte[] HMAC(SecretKey secretKey, byte[] data) throws Exception;
    public byte[] ECDSA(KeyStore.PrivateKeyEntry privateKeyEntry, byte[] data) throws Exception;
    public void onAuthenticationCancel();
    public AuthResult getAuthResult ();
}
