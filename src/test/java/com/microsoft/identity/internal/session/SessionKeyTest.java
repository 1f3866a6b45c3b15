/*
 * Covers session keys: creating them from bytes or from a string, HMAC signing, AES-GCM decryption
 * and RSA unwrapping by a transport key. Keys for signing and decryption come from the SP800108
 * counter-mode KDF. Expected values are computed independently with standard JCA primitives and
 * compared with the library's output, and error cases are identified by their tags. KEY is 32
 * ASCII bytes and CONTEXT is 16, and every derivation uses this same pair.
 */
package com.microsoft.identity.internal.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.microsoft.identity.internal.SessionKey;
import com.microsoft.identity.internal.SessionKeyData;
import com.microsoft.identity.internal.SessionKeyResult;
import com.microsoft.identity.internal.SessionTransportKey;
import com.microsoft.identity.internal.crypto.SP800108;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SessionKeyTest {
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CONTEXT = "context-nonce-16".getBytes(StandardCharsets.UTF_8);

    private final SessionKeyFactory mFactory = new SessionKeyFactory();

    @Test
    public void sessionKeyFromBase64RoundTripsAndSignsWithDerivedKey() throws Exception {
        // getRaw returns a string that generateSessionKeyFromString accepts, so the key survives a
        // round trip through its raw form.
        final SessionKey key = mFactory.generateSessionKeyFromBytes(KEY).getSessionKey();
        final SessionKey reloaded = mFactory.generateSessionKeyFromString(key.getRaw()).getSessionKey();

        // The expected signature is HMAC-SHA256 over the message's UTF-8 bytes, keyed with the KDF
        // output for CONTEXT rather than with KEY itself. It is encoded as unpadded, URL-safe
        // Base64 on a single line.
        final SessionKeyData signature = reloaded.createVerifySignature(CONTEXT, "message", null);

        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new SP800108(KEY).computeKDFInCounterMode(CONTEXT), "HmacSHA256"));
        final String expected = Base64.encodeToString(mac.doFinal("message".getBytes(StandardCharsets.UTF_8)),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        assertNull(signature.getError());
        assertEquals(expected, signature.getData());
    }

    @Test
    public void kdfFollowsCounterModeLayout() throws Exception {
        // Builds one counter-mode iteration by hand. The input is a 4-byte big-endian counter of
        // 1, a fixed label, a zero separator byte, the context, and a 4-byte length of 0x00000100
        // (256 bits). One HMAC-SHA256 block is 32 bytes, which is exactly 256 bits, so this single
        // iteration is the whole derived key.
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        mac.update(new byte[]{0, 0, 0, 1});
        mac.update("AzureAD-SecureConversation".getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 0);
        mac.update(CONTEXT);
        mac.update(new byte[]{0, 0, 1, 0});

        assertArrayEquals(mac.doFinal(), new SP800108(KEY).computeKDFInCounterMode(CONTEXT));
        // A null context yields null instead of throwing.
        assertNull(new SP800108(KEY).computeKDFInCounterMode(null));
    }

    @Test
    public void factoryRejectsEmptyAndMalformedKeys() {
        // An empty byte array, an empty string and a one-character string each fail with a
        // different tag. loadSessionTransportKey with these arguments and a null last argument
        // also fails with a tag.
        assertEquals(574678028, mFactory.generateSessionKeyFromBytes(new byte[0]).getError().getTag());
        assertEquals(574678029, mFactory.generateSessionKeyFromString("").getError().getTag());
        assertEquals(572274519, mFactory.generateSessionKeyFromString("A").getError().getTag());
        assertEquals(506283549, mFactory.loadSessionTransportKey("a", "b", "c", null).getError().getTag());
    }

    @Test
    public void decryptsAuthenticatedDataAndRejectsTamperedTag() throws Exception {
        // Encrypts with a standard AES-GCM cipher under the derived key, using a 12-byte IV and a
        // 128-bit tag. JCA appends the 16-byte tag after the ciphertext, but
        // decryptUsingAuthenticatedAes takes the two apart. For "secret text" (11 bytes), sealed
        // is 27 bytes: 11 bytes of ciphertext followed by a 16-byte tag.
        final byte[] iv = new byte[12];
        final byte[] aad = "header".getBytes(StandardCharsets.UTF_8);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(new SP800108(KEY).computeKDFInCounterMode(CONTEXT), "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        final byte[] sealed = cipher.doFinal("secret text".getBytes(StandardCharsets.UTF_8));
        final byte[] cipherText = java.util.Arrays.copyOf(sealed, sealed.length - 16);
        final byte[] tag = java.util.Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        // SessionKeyImpl is built directly from KEY, so to decrypt it must apply the same KDF with
        // CONTEXT.
        final SessionKey key = new SessionKeyImpl(KEY);

        assertEquals("secret text", key.decryptUsingAuthenticatedAes(cipherText, CONTEXT, iv, tag, aad, null).getData());

        // Flipping one bit of the tag must make authentication fail, giving no data and an error
        // with its own tag.
        tag[0] ^= 1;
        final SessionKeyData tampered = key.decryptUsingAuthenticatedAes(cipherText, CONTEXT, iv, tag, aad, null);
        assertNull(tampered.getData());
        assertEquals(574466058, tampered.getError().getTag());
        // With the tag still altered, empty associated data yields a different tag from the
        // tampered case.
        assertEquals(574466057, key.decryptUsingAuthenticatedAes(cipherText, CONTEXT, iv, tag, new byte[0], null)
                .getError().getTag());
    }

    @Test
    public void transportKeyPublishesJwkAndUnwrapsSessionKey() throws Exception {
        // The transport key's JWK must be RSA with a 256-byte modulus, which is a 2048-bit key.
        // The public key is rebuilt from n and e, read as unsigned big integers.
        final SessionTransportKey stk = mFactory.generateSessionTransportKey().getSessionTransportKey();
        final com.google.gson.JsonObject jwk = com.google.gson.JsonParser.parseString(stk.getStkJwk()).getAsJsonObject();
        assertEquals("RSA", jwk.get("kty").getAsString());
        assertEquals(256, Base64.decode(jwk.get("n").getAsString(), Base64.URL_SAFE).length);
        final PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.decode(jwk.get("n").getAsString(), Base64.URL_SAFE)),
                new BigInteger(1, Base64.decode(jwk.get("e").getAsString(), Base64.URL_SAFE))));
        // Wraps KEY with RSA-OAEP using SHA-1 and MGF1-SHA1, so createSessionKeyFromJwe must
        // decrypt with those parameters. The string passed here is only the URL-safe Base64 of the
        // RSA ciphertext.
        final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-1", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        final String jwe = Base64.encodeToString(rsa.doFinal(KEY), Base64.NO_WRAP | Base64.URL_SAFE);

        final SessionKeyResult unwrapped = stk.createSessionKeyFromJwe(jwe, null);
        assertNotNull(unwrapped.getSessionKey());
        // The unwrapped key's raw form decodes back to KEY, which shows getRaw is URL-safe Base64
        // of the key bytes.
        assertArrayEquals(KEY, Base64.decode(unwrapped.getSessionKey().getRaw(), Base64.URL_SAFE));
        // A 256-byte block that fails OAEP decryption and a string that is not valid Base64 both
        // produce the same error tag.
        assertEquals(574677770, stk.createSessionKeyFromJwe(
                Base64.encodeToString(new byte[256], Base64.NO_WRAP | Base64.URL_SAFE), null).getError().getTag());
        assertEquals(574677770, stk.createSessionKeyFromJwe("not base64!", null).getError().getTag());
    }
}
