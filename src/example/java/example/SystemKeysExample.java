/*
 * Runs SystemKeys the way an app would, with each step printed as hex instead of asserted. It
 * installs the keystore provider and grants USE_FINGERPRINT, then makes a signing EC key and
 * exports its X.509 public key. It signs a SHA-256 digest and checks that signature with the JDK's
 * own verifier and the exported key. Last, it makes an HMAC key and derives a MAC over the same
 * digest. Every call finishes on the test thread without a prompt.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ixderex.corekmsutils.SystemKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import devicestub.AndroidKeyStoreProvider;

/** An app's use of SystemKeys, run under Robolectric: mvn -q -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class SystemKeysExample {
    /**
     * Holds the same eleven fields that Host.KEYS lists, and SystemKeysTest shows a partial JSON
     * is refused. Every prot flag is false and signing is the only allowed operation, so no call
     * below has to wait for a user.
     */
    private static final String UNPROTECTED = "{\"protBio\":false,\"protBioMandatory\":false,"
            + "\"protAccessKey\":false,\"protPresenceDetection\":false,\"protDevice\":false,"
            + "\"protSecureEnclave\":false,\"protSecureEnclaveMandatory\":false,"
            + "\"accessOperationSet\":true,\"canDecrypt\":false,\"canSign\":true,\"canDerive\":false}";

    @Test
    public void run() throws Exception {
        // The host's part: the device's keystore (a stand-in here) and the installed permission.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission SystemKeys refuses its calls, and SystemKeysTest expects code 11
        // in that case.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        SystemKeys keys = new SystemKeys(app);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("hello from corekmsutils".getBytes(StandardCharsets.UTF_8));

        // The last argument becomes the key's authentication validity in seconds. For a
        // bio-protected EC key, SystemKeysTest shows that 0 is refused with code 6.
        keys.generateECDSA("example-ec", UNPROTECTED, 30);
        byte[] der = keys.getPublicECDSA("example-ec");
        System.out.println("public key (X.509 DER, " + der.length + " bytes): " + hex(der));

        byte[] signature = keys.signECDSA("example-ec", digest, "Sign", "Example");
        System.out.println("signature: " + hex(signature));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        // NONEwithECDSA does not hash its input, so the signature is checked over the 32-byte
        // digest exactly as signECDSA received it.
        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(publicKey);
        verifier.update(digest);
        System.out.println("signature verified: " + verifier.verify(signature));

        // The returned code reflects the protection factors the key got. SystemKeysTest expects 0
        // for a key with no factors and 1, 4 or 5 for bio, device or presence.
        int protection = keys.generateHMAC("example-mac", UNPROTECTED, 0);
        System.out.println("HMAC key protection code: " + protection);
        System.out.println("HMAC-SHA256: " + hex(keys.deriveHMAC("example-mac", digest, "Derive", "Example")));
    }

    /**
     * Formatter treats a negative byte as unsigned, so each byte gives exactly two lowercase
     * digits: (byte) -85 prints as "ab". The text is therefore twice the array's length.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
