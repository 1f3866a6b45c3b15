/*
 * Derives a 32-byte key from a stored symmetric key and a client nonce using a counter-mode
 * HMAC-SHA256 construction. computeKDFInCounterMode assembles the fixed input: label, zero
 * separator, nonce and output length in bits. updateDataInput then prefixes a four-byte counter,
 * and deriveKey runs one HMAC over the result. A single HMAC-SHA256 block already yields 256 bits,
 * so only counter value 1 is used.
 */
package com.microsoft.identity.internal.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for NIST Sp800-108 CM-KDF.
 */
public class SP800108 {
    private static final String sLABEL = "AzureAD-SecureConversation";
    private static final byte[] sLabelBytes = sLABEL.getBytes(Charset.forName("UTF-8"));

    private final byte[] mSymmetricKey;

    public SP800108(final byte[] key) {
        mSymmetricKey = key;
    }

    public byte[] computeKDFInCounterMode(final byte[] clientNonce) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

        // A null nonce returns null instead of throwing. An empty nonce is accepted and simply
        // contributes no bytes.
        if (clientNonce == null) {
            return null;
        }

        // Input layout: the 26 label bytes, one 0x00 byte, the nonce, then 256 as four big-endian
        // bytes 00 00 01 00. For a 16-byte nonce this totals 26 + 1 + 16 + 4 = 47 bytes.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Write the label
        baos.write(sLabelBytes);

        // Write 0x00
        baos.write(0x00);

        // Write ClientNonce
        baos.write(clientNonce);

        // Write the derived key length in bits as a big endian 32-bit integer
        baos.write(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN).putInt(256).array());

        // Copy the key to the correct size and return.
        return Arrays.copyOf(deriveKey(this.mSymmetricKey, baos.toByteArray()), 32);
    }

    /**
     * Runs HMAC-SHA256, keyed with symmetricKey, over the counter-prefixed input and copies the
     * 32-byte MAC into the result. symmetricKey must be non-null and non-empty, or SecretKeySpec
     * rejects it with IllegalArgumentException.
     */
    private static byte[] deriveKey(final byte[] symmetricKey, final byte[] totalInput) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        final byte[] kdfOutput = new byte[32];
        final byte currentCounter = 1;
        final SecretKeySpec hmacKey = new SecretKeySpec(symmetricKey, "HmacSHA256");
        final Mac macSHA256 =  Mac.getInstance("HmacSHA256");
        final byte[] totalInputWithCounter = updateDataInput(currentCounter, totalInput);
        macSHA256.reset();
        macSHA256.init(hmacKey);
        macSHA256.update(totalInputWithCounter);
        System.arraycopy(macSHA256.doFinal(), 0, kdfOutput, 0, 32);

        return kdfOutput;
    }

    /**
     * Writes the counter as four big-endian bytes ahead of the input. ByteArrayOutputStream.write
     * keeps only the low eight bits of each int, so counter 1 becomes 00 00 00 01.
     */
    private static byte[] updateDataInput(final byte counterValue,
                                          final byte[] input) throws IOException {
        final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(input.length
                + /* sizeof(uint32) */ (Integer.SIZE / Byte.SIZE));

        // write 4 bytes: big endian 32-bit integer counter
        outBuffer.write(counterValue >>> 24); // shift in expectation of byte truncation
        outBuffer.write(counterValue >>> 16); // shift in expectation of byte truncation
        outBuffer.write(counterValue >>> 8);  // shift in expectation of byte truncation
        outBuffer.write(counterValue);

        outBuffer.write(input);

        return outBuffer.toByteArray();
    }
}
