// Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider named
// AndroidKeyStore that the host (a test or the example) installs. It makes real keys and keeps them
// by alias, and reads back a KeyInfo from the KeyGenParameterSpec each key was made with. It does not
// enforce user authentication: on a device that is the secure hardware's part. Nothing is inside
// secure hardware here.
package devicestub;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves JCA lookups for the AndroidKeyStore provider name. The EC and HmacSHA256 generators put
 * each new key under its spec's alias in ENTRIES and map the key to its spec in SPECS. Store reads
 * ENTRIES, and the two factories turn a stored key back into a KeyInfo through SPECS. Keys live
 * only in these static maps, which install() empties, so unlike on a device nothing persists
 * across processes.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();
    static final Map<Key, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
        put("KeyFactory.EC", EcInfoFactory.class.getName());
        put("SecretKeyFactory.HmacSHA256", HmacInfoFactory.class.getName());
    }

    /** Installs an empty store, as a new device has. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        ENTRIES.clear();
        SPECS.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static KeyInfo keyInfo(Key key) throws InvalidKeySpecException {
        KeyGenParameterSpec spec = SPECS.get(key);
        if (spec == null) {
            throw new InvalidKeySpecException("not a key of this store");
        }
        // Every key is reported as outside secure hardware at software security level, whereas a
        // device with a TEE or StrongBox reports such keys as inside it.
        return new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                spec.getKeySize(), spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(),
                spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                spec.isUserAuthenticationRequired() ? spec.getUserAuthenticationType() : 0, false, spec.isUserAuthenticationValidWhileOnBody(),
                spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                spec.isInvalidatedByBiometricEnrollment(), spec.isUserConfirmationRequired(),
                KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.getMaxUsageCount());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KeyStore.Entry entry = ENTRIES.remove(alias);
            if (entry != null) {
                SPECS.remove(entry instanceof KeyStore.PrivateKeyEntry
                        ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey()
                        : ((KeyStore.SecretKeyEntry) entry).getSecretKey());
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Throws here, where the platform store returns the entry's creation date.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key is refused here, while the platform store accepts keys set with a
            // KeyProtection.
            throw new UnsupportedOperationException("keys are made by this store's generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by this store's generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** EC key pairs; the entry's certificate is self-signed, with the spec's subject and dates. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                                spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                                spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                // The private key comes from the default EC provider, so its encoded bytes are
                // readable, unlike a platform store key, whose getEncoded gives null.
                PrivateKey privateKey = pair.getPrivate();
                PublicKey publicKey = certificate.getPublicKey();
                ENTRIES.put(spec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(privateKey, new Certificate[] {certificate}));
                SPECS.put(privateKey, spec);
                return new KeyPair(publicKey, privateKey);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** HMAC-SHA256 keys of the spec's size. */
    public static final class HmacGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_HMAC_SHA256);
            ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            SPECS.put(key, spec);
            return key;
        }
    }

    /** getKeySpec(privateKey, KeyInfo.class) only. */
    public static final class EcInfoFactory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            // Returns a KeyInfo whatever spec class is asked for, while the platform factory also
            // serves encoded specs for public keys.
            return (T) keyInfo(key);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }

    /** getKeySpec(secretKey, KeyInfo.class) only. */
    public static final class HmacInfoFactory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            return keyInfo(key);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) {
            throw new UnsupportedOperationException();
        }
    }
}
