/*
 * Creates, uses and deletes Android Keystore keys, P-256 ECDSA signing pairs and 256-bit
 * HMAC-SHA256 keys, whose use can be gated on strong biometrics or the device credential.
 * generateECDSA and generateHMAC parse a JSON protection description, and setParameterSpecBuilder
 * turns it into keystore authentication settings. signECDSA and deriveHMAC read those settings
 * back from the stored key's KeyInfo. They then either compute at once, or raise a BiometricPrompt
 * (API 28 and up) or a FingerprintManager request (API 23 to 27) and block the calling thread in
 * waitAuth until the callback hands back the result. The storageType set through setStorageType
 * decides whether protection is ignored (autotest) and whether sessions drive an authentication
 * UI. openSession registers a random handle in a process-wide table, the session calls look it up,
 * and closeSession removes it; most key operations rethrow failures wrapped in
 * SystemKeysException.
 */
package com.ixderex.corekmsutils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Each instance is bound to one Context, used for the permission check, the ClientStatus
 * capability queries and building prompts. storageType belongs to the instance, while the session
 * table is shared by all instances.
 */
public final class SystemKeys {

     /**
      * Result flags that are combined by OR. For example ProtectionEnclaveBioAndAccessKey is 1|2 =
      * 3, and ProtectionEnclaveBioOrDevice is 1|4 = 5, which is the value generateHMAC returns for
      * a presence-detection key.
      */
     static final int ProtectionNone = 0 ;
     static final int ProtectionEnclaveBio = 1 ;
     static final int ProtectionEnclaveAccessKey = 2 ;
     static final int ProtectionEnclaveBioAndAccessKey = 3 ;
     static final int ProtectionEnclaveDevice = 4 ;
     static final int ProtectionEnclaveBioOrDevice = 5 ;

    /**
     * Per-handle state for openSession: the handle is the table key, and authCallback is set only
     * when openSession takes the UI path; otherwise it stays null.
     */
    class Session{

        public Long handle;
        public ISessionAuthCallback authCallback;

        public Session(Long handle) {
            this.handle = handle;
        }
    }

    /**
     * Live sessions by handle, static so a handle opened through one SystemKeys instance is
     * visible to every other instance in the process. generateNewSession adds entries;
     * closeSession, or a failing openSession, removes them.
     */
    static final Hashtable<Long,Session> sessions = new Hashtable<Long,Session>();

    /**
     * Storage modes passed to setStorageType. AUTOTEST makes both generate methods ignore
     * protection, and isUIAuth treats PROTECTED, PROTECTED_BIO, PROTECTED_PRESENCE and
     * PROTECTED_DEVICE as modes whose sessions run an authentication prompt; ENCLAVE_ONLY and the
     * default 0 are neither.
     */
    static final int STORAGE_AUTOTEST = 1;
    static final int STORAGE_PROTECTED = 2;
    static final int STORAGE_PROTECTED_ENCLAVE_ONLY = 3;
    static final int STORAGE_PROTECTED_BIO = 4;
    static final int STORAGE_PROTECTED_PRESENCE = 5;
    static final int STORAGE_PROTECTED_DEVICE = 6;

    public final static int GRACE_PERIOD = Integer.MAX_VALUE;


    public final static int API_VERSION = 3;
    /**
     * Stays 0 until setStorageType is called; 0 matches no STORAGE_ constant, so keys keep their
     * protection and sessions open without a prompt.
     */
    int storageType = 0;
    Context context = null;

    public SystemKeys(Context context){
        this.context = context;
    }

    /**
     * Gate for the keystore operations that call it. It requires API 23 or later, where
     * KeyGenParameterSpec and KeyInfo first exist, and the USE_FINGERPRINT permission granted to
     * the app; each failure throws a SystemKeysException with its own error code.
     */
    private void checkSDK() throws SystemKeysException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new SystemKeysException(SystemKeysException.EM_ERR_IncompatibleSDK,
                    "Incompatible SDK version: "+android.os.Build.VERSION.SDK_INT+" required: "+Build.VERSION_CODES.M);
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SystemKeysException(SystemKeysException.EM_ERR_MissingPermissions,"Missing USE_FINGERPRINT permissions");
        }
    }

    /**
     * Reads the keystore's KeyInfo for an entry through the AndroidKeyStore KeyFactory or
     * SecretKeyFactory for the key's algorithm. A null entry, meaning the alias is absent, throws
     * KeyNotFound; any other entry type, such as a trusted certificate entry, throws
     * InvalidParameter.
     */
    private KeyInfo getKeyInfo(KeyStore.Entry entry) throws Exception {
        if (entry == null)
            throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"key entry is null");

        KeyInfo keyInfo;
        if (entry instanceof KeyStore.PrivateKeyEntry){
            PrivateKey pk = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            KeyFactory kf = KeyFactory.getInstance(pk.getAlgorithm(), "AndroidKeyStore");
            keyInfo = kf.getKeySpec(pk, KeyInfo.class);
        } else if(entry instanceof KeyStore.SecretKeyEntry){
            SecretKey sk = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            SecretKeyFactory kf = SecretKeyFactory.getInstance(sk.getAlgorithm(), "AndroidKeyStore");
            keyInfo = (KeyInfo)kf.getKeySpec(sk, KeyInfo.class);
        } else
            throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidParameter,"unsupported key entry type");
        return keyInfo;
    }


    /**
     * Succeeds only when the alias holds a private or secret key whose KeyInfo can be read, and
     * reports failure only by throwing. It does not call checkSDK and lets keystore exceptions
     * through unwrapped.
     */
    public void validateKey(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is the required initialisation for the AndroidKeyStore provider, which has no
        // file or password.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(alias,null);
        getKeyInfo(entry);
    }

    /**
     * Creates a secp256r1 signing pair in AndroidKeyStore under alias, shaped by jsonProtection
     * and gracePeriod, and checks the stored key afterwards. Every failure, including its own
     * checks, leaves wrapped by the catch at the end.
     */
    public void generateECDSA(String alias, String jsonProtection, int gracePeriod) throws Exception {

        try{
            checkSDK();

            // Signing, unless the protection sets the access operations itself.
            int PURPOSE = KeyProperties.PURPOSE_SIGN;

            Protection prot = new Protection(jsonProtection);

            // When the protection lists its access operations, signing is kept only if it is
            // allowed, and derivation adds key agreement. A protection that allows neither leaves
            // PURPOSE at 0.
            if(prot != null && prot.getAccessOperationSet()) {
                PURPOSE = prot.getCanSign() ? KeyProperties.PURPOSE_SIGN : 0;
                PURPOSE |= prot.getCanDerive() ? KeyProperties.PURPOSE_AGREE_KEY : 0;
            }

            // Any agreement, encryption or decryption purpose is refused, so a protection that
            // asks for derivation fails here before any key is created. Only SIGN or 0 gets past.
            if((PURPOSE & (KeyProperties.PURPOSE_AGREE_KEY | KeyProperties.PURPOSE_DECRYPT |KeyProperties.PURPOSE_ENCRYPT)) != 0x0)
                throw new SystemKeysException(SystemKeysException.EM_ERR_NotSupported,"PURPOSE_AGREE_KEY");

            // Zero is rejected before any key exists; any other value goes unchanged to
            // setParameterSpecBuilder as the validity time in seconds.
            if(gracePeriod == 0)
                throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidParameter,"gracePeriod == 0");

            // Autotest drops the protection after the purpose has been taken from it. The key
            // keeps the protection's purposes but gets no authentication, unlock or StrongBox
            // settings, and the checks after generation are skipped.
            if(storageType == STORAGE_AUTOTEST){
                prot = null;
            }

            // Fails before generation when the protection demands biometrics that ClientStatus
            // reports as unavailable.
            if(prot != null && prot.getProtBioMandatory() && !ClientStatus.hasBioProtection(context)){
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioUnavailable,"mandatory BIO not available");
            }


            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            KeyGenParameterSpec.Builder parameterSpecBuilder = new KeyGenParameterSpec.Builder(
                    alias, PURPOSE
            );

            // secp256r1 is the NIST P-256 curve.
            parameterSpecBuilder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));

            setParameterSpecBuilder(parameterSpecBuilder, prot, gracePeriod);

            // DIGEST_NONE is what permits the NONEwithECDSA signatures that sign computes with
            // this key; SHA256 is allowed as well.
            parameterSpecBuilder.setDigests(KeyProperties.DIGEST_SHA256,KeyProperties.DIGEST_NONE);


            KeyGenParameterSpec parameterSpec = parameterSpecBuilder.build();
            // Generating the pair stores it under alias, so the checks below run on a key that is
            // already in the keystore, and a failed check throws with that key still stored.
            kpg.initialize(parameterSpec);
            KeyPair kp = kpg.generateKeyPair();
            if (prot != null){
                PrivateKey pk = kp.getPrivate();
                KeyFactory kf = KeyFactory.getInstance(pk.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = kf.getKeySpec(pk, KeyInfo.class);
                // The secure-hardware demand is checked only after generation, and it is skipped
                // whenever ClientStatus reports a simulator.
                if(!ClientStatus.isSimulator() && prot.getProtSecureEnclaveMandatory() && !keyInfo.isInsideSecureHardware())
                    throw new SystemKeysException(SystemKeysException.EM_ERR_EnclaveUnavailable, "mandatory secure hardware is not available");

                // From API 30 the key reports which authenticator kinds it accepts; earlier it
                // reports only whether any authentication is required. These branches only log.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int authTypeGet = keyInfo.getUserAuthenticationType();
                    if ((authTypeGet & KeyProperties.AUTH_BIOMETRIC_STRONG) == KeyProperties.AUTH_BIOMETRIC_STRONG) {
                        // Biometric auth protected.
                        L.i("SystemKeys", "ECDSA is BIO protected");
                    }
                    if ((authTypeGet & KeyProperties.AUTH_DEVICE_CREDENTIAL) == KeyProperties.AUTH_DEVICE_CREDENTIAL) {
                        // Device auth protected.
                        L.i("SystemKeys", "ECDSA is DEVICE protected");
                    }
                } else if(keyInfo.isUserAuthenticationRequired()){
                    // user authentication is required
                    L.i("SystemKeys", "ECDSA is user auth protected");
                }
            }
        } catch (Exception ex){
            throw new SystemKeysException(ex);
        }
    }

    /**
     * Applies a protection to a keystore builder and returns the keystore auth bits it requested.
     * It returns 0 when prot is null or requests no user authentication, and generateHMAC turns
     * the return value into its Protection flags.
     */
    private int setParameterSpecBuilder(KeyGenParameterSpec.Builder parameterSpecBuilder,
                                        Protection prot,
                                        int gracePeriod) throws SystemKeysException {
        int protectedAccessOperation = 0;

        if(prot != null){
            // Bio gives BIOMETRIC_STRONG, presence detection gives both bits, and device gives
            // DEVICE_CREDENTIAL. For example, bio plus device and presence alone both end as
            // BIOMETRIC_STRONG|DEVICE_CREDENTIAL.
            protectedAccessOperation = prot.getProtBio() ? KeyProperties.AUTH_BIOMETRIC_STRONG : 0;
            protectedAccessOperation |= prot.getProtPresenceDetection() ? (KeyProperties.AUTH_BIOMETRIC_STRONG |KeyProperties.AUTH_DEVICE_CREDENTIAL) : 0;
            protectedAccessOperation |= prot.getProtDevice() ? KeyProperties.AUTH_DEVICE_CREDENTIAL : 0;

            if(protectedAccessOperation != 0){

                // Before API 30 the builder cannot name authenticator kinds, so only a
                // biometric-only request is accepted, with gracePeriod as the validity time in
                // seconds. A presence or device request throws NotSupported on those levels.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (protectedAccessOperation != KeyProperties.AUTH_BIOMETRIC_STRONG)
                        throw new SystemKeysException(SystemKeysException.EM_ERR_NotSupported,"key must be bio protected");
                    parameterSpecBuilder.setUserAuthenticationValidityDurationSeconds(gracePeriod);
                }else {
                    // From API 30 the timeout and the allowed authenticator kinds are set
                    // together; a timeout of 0 means each use needs its own authentication.
                    parameterSpecBuilder.setUserAuthenticationParameters(gracePeriod, protectedAccessOperation);
                }
                parameterSpecBuilder.setUserAuthenticationRequired(true);            
            }

            // These settings apply to every non-null protection, even one that requests no user
            // authentication. From API 28 the key works only while the device is unlocked, and
            // from API 24 enrolling a new biometric does not invalidate it.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                parameterSpecBuilder.setUnlockedDeviceRequired(true);
            }

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                parameterSpecBuilder.setInvalidatedByBiometricEnrollment(false);
            }

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // StrongBox is requested only when the protection asks for the secure enclave and
                // ClientStatus reports StrongBox on this device. An enclave request on a device
                // without StrongBox still builds an ordinary keystore key.
                if(prot.getProtSecureEnclave() && ClientStatus.hasStrongBox(context)) {
                    parameterSpecBuilder.setIsStrongBoxBacked(true);
                }
            }
        }
        return protectedAccessOperation;
    }

    /**
     * Returns the public half of the alias's pair as X.509 SubjectPublicKeyInfo DER bytes, taken
     * from the certificate the keystore keeps with the private key. A missing alias, a secret key
     * or a non-EC key throws KeyNotFound.
     */
    public byte[] getPublicECDSA(String alias) throws Exception {
        byte[] bufKey = null;
        try{
            checkSDK();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(alias,null);

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"private key not found");
            }

            PublicKey pubKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
            if (!(pubKey instanceof ECPublicKey)){
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"public key of invalid type");
            }
            // The format check confirms that getEncoded yields the X.509 encoding callers expect.
            String format = ((ECPublicKey) pubKey).getFormat();
            if(!"X.509".equals(format)){
                throw new SystemKeysException(SystemKeysException.EM_ERR_InternalError,"incorrect public key encoding format");
            }
            bufKey = ((ECPublicKey) pubKey).getEncoded();

        }catch (Exception ex){
            throw new SystemKeysException(ex);
        }
        return bufKey;
    }

    /**
     * Deletes the alias and throws KeyNotFound when nothing was stored under it. Like the other
     * operations, every exception is rethrown through SystemKeysException(ex).
     */
    public void deleteKey(String alias) throws Exception {
        try{
            checkSDK();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            boolean deleted = false;

        	// Deletion repeats until getEntry finds nothing, so the loop ends only once the alias
        	// is gone; deleted records whether at least one entry existed.
        	while(true){
                KeyStore.Entry entry = ks.getEntry(alias,null);
                if (entry == null)
                    break;
                ks.deleteEntry(alias);
                deleted = true;
            }

        	if (!deleted)
        		throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"key not found");

        }catch (Exception ex){
            throw new SystemKeysException(ex);
        }        
    }

    /**
     * Read at call time by the generate and session methods, so it must be set before them; any
     * int is accepted.
     */
    public void setStorageType(int storageType){
        this.storageType = storageType;
    }

    /**
     * Signs msg as given, with no hashing, using the alias's private key and NONEwithECDSA. title
     * and subTitle matter only when the key needs user authentication on API 28 or later.
     */
    public byte[] signECDSA(String alias, byte[] msg, String title, String subTitle) throws Exception {
        try{
            checkSDK();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(alias,null);

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"private key not found");
            }
            KeyInfo keyInfo = getKeyInfo(entry);
            int authTypeGet = 0;

            // Below API 30 a key that requires authentication is treated as biometric-only, which
            // matches setParameterSpecBuilder: it accepts nothing else on those levels.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                authTypeGet = keyInfo.getUserAuthenticationType();
            }else if(keyInfo.isUserAuthenticationRequired()){
                authTypeGet = KeyProperties.AUTH_BIOMETRIC_STRONG;
            }

            // Keys generated by this class report the caller's nonzero gracePeriod here, so they
            // take the path without a crypto object.
            int gracePeriod = keyInfo.getUserAuthenticationValidityDurationSeconds();

            // With neither authenticator bit set, the key is used straight from the entry with no
            // prompt, and title and subTitle are ignored.
            if((authTypeGet & (KeyProperties.AUTH_BIOMETRIC_STRONG|KeyProperties.AUTH_DEVICE_CREDENTIAL)) == 0x0){
                //key not user protected
                return sign(null, (KeyStore.PrivateKeyEntry) entry, msg);
            }

            // API 28 and up use BiometricPrompt; API 23 to 27 use FingerprintManager, which takes
            // no title strings.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return signEcdsaP(msg, title, subTitle, (KeyStore.PrivateKeyEntry) entry, authTypeGet, gracePeriod);
            }

            return signEcdsaM(msg, title, subTitle, (KeyStore.PrivateKeyEntry) entry, authTypeGet, gracePeriod);

        } catch (Exception ex){
            throw new SystemKeysException(ex);
        }
    }

    /**
     * Prompts with BiometricPrompt and blocks the calling thread in waitAuth until the callback
     * reports. On success it returns the signature made inside the callback.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private byte[] signEcdsaP(byte[] msg, String title, String subTitle, KeyStore.PrivateKeyEntry entry, int authTypeGet, int gracePeriod) throws Exception {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            throw new SystemKeysException(SystemKeysException.EM_ERR_InternalError,
                "Invalid function call: "+android.os.Build.VERSION.SDK_INT+" required: "+Build.VERSION_CODES.P);

        final AuthCallbackP authCallback = new AuthCallbackP(msg) {
            // A pass signs, with the prompt's Signature or with the key that it unlocked.
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // Signing errors are reported as BIO_OPERR through onFingerprintFinish instead of
                // escaping on the executor thread.
                try {
                    BiometricPrompt.CryptoObject crObject = result.getCryptoObject();
                    onFingerprintFinish(AuthResultCode.BIO_OK, null,
                            sign(crObject == null ? null : crObject.getSignature(), entry, msg));
                } catch (Exception e) {
                    onFingerprintFinish(AuthResultCode.BIO_OPERR, e, null);
                }
            }
        };
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
        builder.setTitle(title);
        builder.setSubtitle(subTitle);
        // From API 30 the prompt allows exactly the authenticator kinds recorded in the key. On
        // API 29 a device-credential bit allows PIN, pattern or password instead of a biometric,
        // and on API 28 only biometrics are offered.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            builder.setAllowedAuthenticators(authTypeToAuthenticators(authTypeGet));
        }else if( (authTypeGet & KeyProperties.AUTH_DEVICE_CREDENTIAL) == KeyProperties.AUTH_DEVICE_CREDENTIAL &&
                  android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setDeviceCredentialAllowed(true);
        }

        // The prompt and the negative button report through the context's main executor while this
        // thread waits.
        Executor executor = context.getMainExecutor();
        setCancelButton(builder, authTypeGet, executor, authCallback);
        BiometricPrompt biometricPrompt = builder.build();

        // A validity window of 0 means each use needs its own authentication. The Signature is
        // therefore initialised and fed msg before prompting and passed as the crypto object, and
        // the callback only calls sign() on it. A nonzero window lets the prompt unlock the key
        // for that time, and the callback signs with a fresh Signature.
        if(gracePeriod == 0) {
            Signature signObject = Signature.getInstance("NONEwithECDSA");
            signObject.initSign(entry.getPrivateKey());
            signObject.update(msg);
            biometricPrompt.authenticate( new BiometricPrompt.CryptoObject(signObject), new CancellationSignal(), executor, authCallback);
        }else{
            biometricPrompt.authenticate(new CancellationSignal(), executor, authCallback);
        }

        authCallback.waitAuth();
        // authResult and dataOut are read only after waitAuth returns. Any code but BIO_OK becomes
        // BioAuthFailure with authErr as its text, which is "null" when no error object was set.
        if(authCallback.authResult.authResultCode != AuthResultCode.BIO_OK)
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,String.valueOf(authCallback.authResult.authErr));
        return authCallback.dataOut;
    }

    /**
     * FingerprintManager variant for API 23 to 27; at any other level it throws InternalError even
     * when called directly.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private byte[] signEcdsaM(byte[] msg, String title, String subTitle, KeyStore.PrivateKeyEntry entry, int authTypeGet, int gracePeriod) throws Exception {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P){

            final AuthCallbackM authCallback = new AuthCallbackM(msg) {
                // A match signs, with the Signature handed in or with the key that it unlocked.
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    try {
                        FingerprintManager.CryptoObject crObject = result.getCryptoObject();
                        onFingerprintFinish(AuthResultCode.BIO_OK, null,
                                sign(crObject == null ? null : crObject.getSignature(), entry, msg));
                    } catch (Exception e) {
                        onFingerprintFinish(AuthResultCode.BIO_OPERR, e, null);
                    }
                }
            };
            CancellationSignal cancellationSignal = new CancellationSignal();
            // getSystemService can return null for FINGERPRINT_SERVICE, and that case is reported
            // as BioUnavailable.
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if( fingerprintManager == null)
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioUnavailable, "failed to create fingerprint manager");

            FingerprintManager.CryptoObject cryptoObject = null;
            if(gracePeriod == 0){
                Signature signObject = Signature.getInstance("NONEwithECDSA");
                signObject.initSign(entry.getPrivateKey());
                signObject.update(msg);

                cryptoObject = new FingerprintManager.CryptoObject(signObject);
            }

            // The crypto object stays null when there is a nonzero validity window, so a match
            // only unlocks the key. Flags are 0, and the null Handler lets callbacks arrive on the
            // main looper.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, authCallback,null);
            authCallback.waitAuth();
            if(authCallback.authResult.authResultCode != AuthResultCode.BIO_OK)
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,String.valueOf(authCallback.authResult.authErr));
            return authCallback.dataOut;
        }
        throw new SystemKeysException(SystemKeysException.EM_ERR_InternalError,"Invalid function call: "+android.os.Build.VERSION.SDK_INT);
    }

    /**
     * NONEwithECDSA over msg: with a Signature already initialised and fed with msg, or, when there
     * is none, with the entry's key.
     */
    private static byte[] sign(Signature signObject, KeyStore.PrivateKeyEntry entry, byte[] msg) throws Exception {
        // The null case needs a key usable without fresh authentication: either it has none, or an
        // authentication inside its validity window has just unlocked it.
        if(signObject == null) {
            signObject = Signature.getInstance("NONEwithECDSA");
            signObject.initSign(entry.getPrivateKey());
            signObject.update(msg);
        }
        // For ECDSA, sign() returns the DER-encoded (r, s) pair.
        return signObject.sign();
    }

    /**
     * Builds a software EC public key from a curve point and curve parameters through the default
     * EC KeyFactory, and turns any failure into an unchecked IllegalArgumentException.
     */
    private ECPublicKey getPublicKey(ECPoint W, ECParameterSpec ecParameterSpec) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            KeySpec keySpec = new ECPublicKeySpec( W, ecParameterSpec);
            return (ECPublicKey)keyFactory.generatePublic(keySpec);
        } catch (Exception x) {
            throw new IllegalArgumentException(x);
        }
    }

    // Without device credential the prompt must have a negative button: it cancels the wait.
    @RequiresApi(Build.VERSION_CODES.P)
    private void setCancelButton(BiometricPrompt.Builder builder, int authTypeGet, Executor executor,
                                 final AuthCallbackP authCallback) {
        if((authTypeGet & KeyProperties.AUTH_DEVICE_CREDENTIAL) == 0)
            builder.setNegativeButton("Cancel", executor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    authCallback.onAuthenticationCancel();
                }
            });
    }

    // Maps keystore auth type bits to BiometricPrompt authenticator flags.
    private int authTypeToAuthenticators(int authTypeGet){
        // Bits other than the two keystore ones are dropped. For example, 0 gives 0, and
        // BIOMETRIC_STRONG|DEVICE_CREDENTIAL gives both authenticator flags.
        int res = 0x0;
        if( (authTypeGet & KeyProperties.AUTH_BIOMETRIC_STRONG) == KeyProperties.AUTH_BIOMETRIC_STRONG){
            res |= Authenticators.BIOMETRIC_STRONG;
        }
        if( (authTypeGet & KeyProperties.AUTH_DEVICE_CREDENTIAL) == KeyProperties.AUTH_DEVICE_CREDENTIAL) {
            res |= Authenticators.DEVICE_CREDENTIAL;
        }
        return res;
    }

    /**
     * Creates a 256-bit HMAC-SHA256 key under alias for computing and checking MACs, shaped by
     * jsonProtection. It returns the Protection flags for the authentication it requested:
     * ProtectionEnclaveBio, ProtectionEnclaveDevice, both (5), or ProtectionNone.
     */
    public int generateHMAC(String alias, String jsonProtection, int gracePeriod) throws Exception {
        L.d("SystemKeys","IN-generateHMAC: ("+alias+")");
        try{
            checkSDK();

            int protectedAccessOperation = 0;
            // Unlike generateECDSA, the purpose is fixed, the protection's access operations are
            // not consulted, and gracePeriod 0 is accepted; on API 30 and later that means per-use
            // authentication.
            int PURPOSE = KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;

            Protection prot = new Protection(jsonProtection);

            // Autotest drops the protection, so the key gets no authentication or unlock settings,
            // the checks after generation are skipped, and the method returns 0.
            if(storageType == STORAGE_AUTOTEST){
                prot = null;
            }

            if(prot != null && prot.getProtBioMandatory() && !ClientStatus.hasBioProtection(context)){
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioUnavailable,"mandatory BIO not available");
            }

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias,
                PURPOSE)
                .setKeySize(256);

            // The returned bits record what was requested, not what the keystore reports back; the
            // KeyInfo checks below only log.
            protectedAccessOperation = setParameterSpecBuilder(builder, prot, gracePeriod);

            KeyGenParameterSpec spec = builder.build();
            keyGenerator.init(spec);
            SecretKey key = keyGenerator.generateKey();


            if (prot != null){
                SecretKeyFactory kf = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = (KeyInfo)kf.getKeySpec(key, KeyInfo.class);

                if(!ClientStatus.isSimulator() && prot.getProtSecureEnclaveMandatory() && !keyInfo.isInsideSecureHardware())
                    throw new SystemKeysException(SystemKeysException.EM_ERR_EnclaveUnavailable,
                            "mandatory secure hardware is not available");

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int authTypeGet = keyInfo.getUserAuthenticationType();
                    if ((authTypeGet & KeyProperties.AUTH_BIOMETRIC_STRONG) == KeyProperties.AUTH_BIOMETRIC_STRONG) {
                        // Biometric auth protected.
                        L.i("SystemKeys", "HMAC is BIO protected");
                    }
                    if ((authTypeGet & KeyProperties.AUTH_DEVICE_CREDENTIAL) == KeyProperties.AUTH_DEVICE_CREDENTIAL) {
                        // Device auth protected.
                        L.i("SystemKeys", "HMAC is DEVICE protected");
                    }
                } else if(keyInfo.isUserAuthenticationRequired()){
                    L.i("SystemKeys", "ECDSA is user auth protected");
                }
            }
            // For example, a bio request gives AUTH_BIOMETRIC_STRONG and so 1, while presence
            // detection gives both bits and so 1|4 = 5, which is ProtectionEnclaveBioOrDevice.
            int retP = 0 ;
            if((protectedAccessOperation & KeyProperties.AUTH_BIOMETRIC_STRONG) != 0)
                retP |= ProtectionEnclaveBio;
            if((protectedAccessOperation & KeyProperties.AUTH_DEVICE_CREDENTIAL) != 0)
                retP |= ProtectionEnclaveDevice;

            return retP;
        } catch (Exception ex){
            throw new SystemKeysException(ex);
        } finally {
            L.d("SystemKeys","OUT-generateHMAC");
        }
    }


    /**
     * Computes HMAC-SHA256 of dataIn with the alias's secret key on API 28 and up, prompting with
     * BiometricPrompt when the key needs authentication. Unlike signing, the protected path always
     * passes the Mac as a crypto object, whatever the key's validity window.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private byte[] deriveHmacP(String alias, byte[] dataIn, String title, String subTitle) throws Exception {
        L.d("SystemKeys","IN-deriveHMAC: ("+alias+")");
        byte[] dataOut = null;
        try{
            checkSDK();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(alias,null);

            // The entry type is checked first; the key is then fetched again through getKey, which
            // yields the SecretKey that Mac.init needs.
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"not an instance of a SecretKeyEntry");
            }

            SecretKey keyHMAC = (SecretKey) ks.getKey(alias, null);

            if (keyHMAC == null) {
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"not an instance of a SecretKeyEntry");
            }

            KeyInfo keyInfo = getKeyInfo(entry);
            int authTypeGet = 0;

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                authTypeGet = keyInfo.getUserAuthenticationType();
            }else if(keyInfo.isUserAuthenticationRequired()){
                authTypeGet = KeyProperties.AUTH_BIOMETRIC_STRONG;
            }

            int gracePeriod = keyInfo.getUserAuthenticationValidityDurationSeconds();

            Mac mac = Mac.getInstance("HmacSHA256");

            if((authTypeGet & (KeyProperties.AUTH_BIOMETRIC_STRONG|KeyProperties.AUTH_DEVICE_CREDENTIAL)) == 0x0){
                //key not user protected
                mac.init(keyHMAC);
                dataOut = mac.doFinal(dataIn);
                return dataOut;
            }


            // The callback has no overrides and receives dataIn at construction, so the MAC on
            // success and dataOut come from AuthCallbackP itself.
            final AuthCallbackP authCallback = new AuthCallbackP(dataIn);
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
            builder.setTitle(title);
            builder.setSubtitle(subTitle);

            // Below API 30 no authenticator kinds are set, and authTypeGet can only be
            // BIOMETRIC_STRONG, so setCancelButton always adds the negative button on those
            // levels.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(authTypeToAuthenticators(authTypeGet));
            }

            // A dedicated single-thread executor runs the callbacks, so they do not rely on the
            // main thread being free while this thread waits. Its idle thread ends.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1,1, 1, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            setCancelButton(builder, authTypeGet, executor, authCallback);
            BiometricPrompt biometricPrompt = builder.build();

            // The Mac is initialised before the prompt and passed as the crypto object, so the
            // authentication it triggers unlocks this Mac operation.
            mac.init(keyHMAC);
            biometricPrompt.authenticate( new BiometricPrompt.CryptoObject(mac), new CancellationSignal(), executor, authCallback);

            authCallback.waitAuth();
            if(authCallback.authResult.authResultCode != AuthResultCode.BIO_OK)
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,String.valueOf(authCallback.authResult.authErr));
            dataOut = authCallback.dataOut;

        } catch (Exception ex){
            throw new SystemKeysException(ex);
        } finally {
            L.d("SystemKeys","OUT-deriveHMAC");
        }
        return dataOut;
    }

    /**
     * FingerprintManager counterpart of deriveHmacP for API 23 to 27, with the same lookup, the
     * same shortcut for unprotected keys and the same blocking wait. There is no prompt text, so
     * title and subTitle are not used.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private byte[] deriveHmacM(String alias, byte[] dataIn, String title, String subTitle) throws Exception {
        L.d("SystemKeys","IN-deriveHmacM: ("+alias+")");
        byte[] dataOut = null;
        try{
            checkSDK();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(alias,null);

            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"not an instance of a SecretKeyEntry");
            }

            SecretKey keyHMAC = (SecretKey) ks.getKey(alias, null);

            if (keyHMAC == null) {
                throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound,"not an instance of a SecretKeyEntry");
            }

            KeyInfo keyInfo = getKeyInfo(entry);
            int authTypeGet = 0;

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                authTypeGet = keyInfo.getUserAuthenticationType();
            }else if(keyInfo.isUserAuthenticationRequired()){
                authTypeGet = KeyProperties.AUTH_BIOMETRIC_STRONG;
            }

            int gracePeriod = keyInfo.getUserAuthenticationValidityDurationSeconds();

            Mac mac = Mac.getInstance("HmacSHA256");

            if((authTypeGet & (KeyProperties.AUTH_BIOMETRIC_STRONG|KeyProperties.AUTH_DEVICE_CREDENTIAL)) == 0x0){
                //key not user protected
                mac.init(keyHMAC);
                dataOut = mac.doFinal(dataIn);
                return dataOut;
            }

            final AuthCallbackM authCallback = new AuthCallbackM(dataIn);
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if( fingerprintManager == null)
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioUnavailable,"failed to create fingerprint manager");

            mac.init(keyHMAC);
            // Flags 0 and a null Handler, as in signEcdsaM, with the initialised Mac as the crypto
            // object.
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(mac), new CancellationSignal(),0,authCallback, null );
            authCallback.waitAuth();
            if(authCallback.authResult.authResultCode != AuthResultCode.BIO_OK)
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,String.valueOf(authCallback.authResult.authErr));
            dataOut = authCallback.dataOut;

        } catch (Exception ex){
            throw new SystemKeysException(ex);
        } finally {
            L.d("SystemKeys","OUT-deriveHMAC");
        }
        return dataOut;
    }

    /**
     * Chooses the prompt mechanism by API level, and on API 23 to 27 title and subTitle have no
     * effect. Both paths run checkSDK, so levels below 23 fail there.
     */
    public byte[] deriveHMAC(String alias, byte[] dataIn, String title, String subTitle) throws Exception {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return deriveHmacP(alias, dataIn, title, subTitle);
        }else{
            return deriveHmacM(alias, dataIn, title, subTitle);
        }
    }


    /**
     * Deletes every alias in the app's AndroidKeyStore, not only those made by this class, and
     * logs the count. An empty store deletes nothing and does not throw.
     */
    public void DeleteAll () throws Exception {
        L.d("SystemKeys","IN-DeleteAll");
        try{
            checkSDK();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            int deleted = 0;
            while (aliases.hasMoreElements()){
                String alias = aliases.nextElement();
                ks.deleteEntry(alias);
                deleted++;
            }
            L.d("DeleteAll","deleted: "+deleted + " items");
        }catch (Exception ex){
            throw new SystemKeysException(ex);
        }finally {
            L.d("SystemKeys","OUT-DeleteAll");
        }
    }

    /**
     * Allocates a session handle and, for UI storage types, opens an authentication session that
     * later sessionDeriveHMAC and sessionSignECDSA calls use. The device must offer what the
     * protection asks for, and the handle stays registered until closeSession.
     */
    public long openSession(long operation, String jsonProtection, String title, String subTitle, long TTL) throws Exception {
        L.d("SystemKeys","IN-openSession");

        Session session = null;
        try{
            TTL = GRACE_PERIOD;

            // The handle enters the table before the checks below run, which is why the catch
            // removes it again.
            session = generateNewSession();
            boolean bBIO = ClientStatus.hasBioProtection(context);
            boolean bDEVICE = ClientStatus.hasDeviceProtection(context);

            Protection prot = new Protection(jsonProtection);

            // Bio and device each need their own capability, while presence detection needs only
            // one of the two.
            if(prot.getProtBio() && !bBIO)
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioUnavailable,"Bio authentication not available");

            if(prot.getProtDevice() && !bDEVICE)
                throw new SystemKeysException(SystemKeysException.EM_ERR_DeviceUnprotected,"Device unprotected");

            if(prot.getProtPresenceDetection() && !bBIO && !bDEVICE)
                throw new SystemKeysException(SystemKeysException.EM_ERR_DeviceUnprotected,"Device unprotected");


            // These are BiometricPrompt authenticator flags, not keystore bits; for example,
            // presence alone gives BIOMETRIC_STRONG|DEVICE_CREDENTIAL.
            int authTypeGet = prot.getProtBio() ? Authenticators.BIOMETRIC_STRONG : 0;
            authTypeGet |= prot.getProtDevice() ? Authenticators.DEVICE_CREDENTIAL : 0;
            authTypeGet |= prot.getProtPresenceDetection() ? (Authenticators.BIOMETRIC_STRONG |Authenticators.DEVICE_CREDENTIAL) : 0;

            // Other storage types return the handle without any prompt, and their session calls
            // fall back to signECDSA and deriveHMAC.
            if(isUIAuth()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    openSessionP(session, title, subTitle, authTypeGet);
                } else {
                    openSessionM(session, title, subTitle, authTypeGet);
                }
            }
            return session.handle;
        }catch (Exception ex){
            Log.e("openSession", ex.toString(), ex);
            // A session that did not open hands out no handle, so it leaves the table.
            if(session != null)
                sessions.remove(session.handle);
            throw new SystemKeysException(ex);
        }finally {
            L.d("SystemKeys","OUT-openSession");
        }
    }

    /**
     * Creates the BiometricPrompt session callback, configures and starts it, then blocks in
     * waitReady. Any result other than BIO_READY fails with the callback's error text, or with the
     * result code when there is no error.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void openSessionP(Session session, String title, String subTitle, int authTypeGet) throws Exception {
        session.authCallback = new SessionAuthCallbackP(context);
        session.authCallback.config(session, title, subTitle, authTypeGet);
        session.authCallback.startAuthenticate();
        session.authCallback.waitReady();
        if(session.authCallback.getAuthResult().authResultCode != AuthResultCode.BIO_READY){
            String errTxt = session.authCallback.getAuthResult().authErr == null ? ("authResultCode != BIO_READY," + session.authCallback.getAuthResult().authResultCode.toString()) : session.authCallback.getAuthResult().authErr.toString();
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,errTxt);
        }
    }

    /**
     * Same sequence with the FingerprintManager callback; a cancellation reports the whole
     * result's text instead of the error.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openSessionM(Session session, String title, String subTitle, int authTypeGet) throws Exception {
        session.authCallback = new SessionAuthCallbackM(context);
        session.authCallback.config(session, title, subTitle, authTypeGet);
        session.authCallback.startAuthenticate();
        session.authCallback.waitReady();
        if(session.authCallback.getAuthResult().authResultCode != AuthResultCode.BIO_READY){
            if(session.authCallback.getAuthResult().authResultCode == AuthResultCode.BIO_CANCEL){
                throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,session.authCallback.getAuthResult().toString());
            }
            String errTxt = session.authCallback.getAuthResult().authErr == null ? ("authResultCode != BIO_READY," + session.authCallback.getAuthResult().authResultCode.toString()) : session.authCallback.getAuthResult().authErr.toString();
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,errTxt);
        }
    }

    /**
     * Removes the handle and, for UI storage types, tells the session's callback to Exit. An
     * unknown or already-closed handle throws InvalidSessionHandle without wrapping. Because the
     * callback exists only when openSession saw a UI type, storageType must stay on the same side
     * between open and close.
     */
    public void closeSession(long sessionHandle) throws Exception {
        L.d("SystemKeys","IN-closeSession: ("+ sessionHandle + ")");
        try{
            synchronized (this) {
                if (!sessions.containsKey(sessionHandle))
                    throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidSessionHandle, "session handle invalid");

                Session session = sessions.get(sessionHandle);
                sessions.remove(sessionHandle);
                if (isUIAuth()) {
                    session.authCallback.Exit();
                }
            }
        }finally {
            L.d("SystemKeys","OUT-closeSession");
        }
    }

    public byte[] sessionDeriveHMAC(long sessionHandle, String alias, byte[] message) throws Exception {
        L.d("SystemKeys","IN-sessionDeriveHMAC: ("+ alias + ")");
        try{
            // The instance lock is held while the session computes, so session calls on one
            // instance run one at a time, including any wait for authentication.
            synchronized (this) {
                try {
                    if (!sessions.containsKey(sessionHandle))
                        throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidSessionHandle, "session handle invalid");
                    if (isUIAuth()) {
                        // UI storage types compute through the callback that openSession left in
                        // the session, after checking that the alias holds a secret key the
                        // keystore can describe.
                        Session session = sessions.get(sessionHandle);

                        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                        ks.load(null);
                        KeyStore.Entry entry = ks.getEntry(alias, null);

                        if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                            throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound, "not an instance of a SecretKeyEntry");
                        }
                        getKeyInfo(entry);
                        SecretKey keyHMAC = (SecretKey) ks.getKey(alias, null);
                        if (keyHMAC == null) {
                            throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound, "not an instance of a SecretKeyEntry");
                        }
                        return session.authCallback.HMAC(keyHMAC, message);
                    } else {
                        // The other storage types use the session only as a handle check and run a
                        // one-off deriveHMAC with single-space prompt strings, which still prompts
                        // if the key is protected.
                        return deriveHMAC(alias, message, " ", " ");
                    }
                } catch (Exception ex) {
                    throw new SystemKeysException(ex);
                }
            }
        }finally {
            L.d("SystemKeys","OUT-sessionDeriveHMAC");
        }
    }

    /**
     * ECDSA counterpart of sessionDeriveHMAC. UI storage types sign through the session's callback
     * with the private key entry; the other types fall back to signECDSA with single-space prompt
     * strings.
     */
    public byte[] sessionSignECDSA(long sessionHandle, String alias, byte[] message) throws Exception {
        L.d("SystemKeys","IN-sessionSignECDSA: ("+ alias + ")");
        try{
            synchronized (this) {
                try {
                    if (!sessions.containsKey(sessionHandle))
                        throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidSessionHandle, "session handle invalid:" + sessionHandle);
                    if (isUIAuth()) {
                        Session session = sessions.get(sessionHandle);

                        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                        ks.load(null);
                        KeyStore.Entry entry = ks.getEntry(alias, null);

                        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                            throw new SystemKeysException(SystemKeysException.EM_ERR_KeyNotFound, "private key not found");
                        }
                        getKeyInfo(entry);
                        return session.authCallback.ECDSA((KeyStore.PrivateKeyEntry) entry, message);
                    } else {
                        return signECDSA(alias, message, " ", " ");
                    }
                } catch (Exception ex) {
                    throw new SystemKeysException(ex);
                }
            }
        }finally {
            L.d("SystemKeys","OUT-sessionSignECDSA");
        }
    }

    /**
     * Draws up to three random 64-bit handles and keeps the first one not already in the table;
     * three collisions in a row throw InternalError. new BigInteger(bytes) reads the 8 bytes as
     * signed two's complement, so longValue keeps all 64 bits and a handle can be negative: eight
     * 0xFF bytes give -1.
     */
    private Session generateNewSession() throws Exception {
        L.d("SystemKeys","IN-generateNewSession");
        try{
            synchronized (this){
                SecureRandom random = new SecureRandom();
                byte[] bytes = new byte[8];
                for(int i  = 0; i < 3;i++){
                    random.nextBytes(bytes);
                    Long sessionHandle = new BigInteger(bytes).longValue();
                    if(!sessions.containsKey(sessionHandle)){
                        Session session = new Session(sessionHandle);
                        sessions.put(sessionHandle, session);
                        return session;
                    }
                }
            }
            throw new SystemKeysException(SystemKeysException.EM_ERR_InternalError,"failed to generate session handle");
        }finally {
            L.d("SystemKeys","OUT-generateNewSession");
        }
    }

    /**
     * True for the storage types whose sessions hold an authentication callback; openSession,
     * closeSession and both session operations branch on it.
     */
    private boolean isUIAuth(){
        return storageType == STORAGE_PROTECTED ||
               storageType == STORAGE_PROTECTED_BIO ||
               storageType == STORAGE_PROTECTED_PRESENCE ||
               storageType == STORAGE_PROTECTED_DEVICE;
    }
}
