/*
 * Builds one HMAC-SHA1 instance and one AES cipher for a direction from slices of the key block.
 * seal and open each compute one MAC per record and step a shared sequence counter, so records
 * must pass through an instance in the order they go over the wire. An instance only seals or only
 * opens, as set by the encrypt flag.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * The protection of one direction's records: AES-128-CBC with HMAC-SHA1, the bulk cipher of
 * every suite here. The CBC state runs on from record to record: TLS 1.0's chained IV. From
 * TLS 1.1 each record starts with a random block that serves as its explicit IV, and the
 * reader drops that block.
 */
final class RecordCipher {

    static final int MAC_SIZE = 20;
    static final int KEY_SIZE = 16;
    static final int BLOCK_SIZE = 16;

    final ProtocolVersion version;
    private final Cipher cipher;
    private final Mac mac;
    private final boolean explicitIv;
    private final SecureRandom random;
    /**
     * Counts this direction's records from zero; it goes into every MAC and steps once per mac
     * call.
     */
    private long sequence;

    /** The MAC key, cipher key and IV at these offsets of the key block. */
    RecordCipher(ProtocolVersion version, byte[] keyBlock, int macOff, int keyOff, int ivOff, boolean encrypt,
                 SecureRandom random) {
        this.version = version;
        // Explicit IVs start at TLS 1.1 (0x0302), so TLS10 records chain on without one.
        this.explicitIv = version.v >= ProtocolVersion.TLS11.v;
        this.random = random;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keyBlock, macOff, MAC_SIZE, "HmacSHA1"));
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBlock, keyOff, KEY_SIZE, "AES"),
                        new IvParameterSpec(keyBlock, ivOff, BLOCK_SIZE));
        } catch (GeneralSecurityException e) {
            // Setup failures become an unchecked ProviderException, so callers handle no checked
            // exception.
            throw new ProviderException(e);
        }
    }

    private byte[] mac(byte type, byte[] b, int off, int len) {
        byte[] header = new byte[13];
        for (int i = 0; i < 8; i++) {
            // The sequence number fills the first 8 bytes, high byte first; the type, the two
            // version bytes and the 16-bit content length follow.
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        header[8] = type;
        header[9] = version.major;
        header[10] = version.minor;
        header[11] = (byte) (len >>> 8);
        header[12] = (byte) len;
        mac.update(header);
        mac.update(b, off, len);
        // Stepping the counter here ties it to MAC calls. open calls mac even when the padding is
        // bad, so both sides stay in step.
        sequence++;
        return mac.doFinal();
    }

    /** The protected fragment of a record's content. */
    byte[] seal(byte type, byte[] b, int off, int len) {
        int start = explicitIv ? BLOCK_SIZE : 0;
        // Padding always adds 1 to 16 bytes. With an explicit IV and 100 content bytes, 16 + 100 +
        // 20 = 136, and 136 % 16 = 8, so padding is 8, the buffer is 144 bytes and its last 8
        // bytes each hold 7. A length that is already a multiple of 16 gets a whole block of
        // padding.
        int padding = BLOCK_SIZE - (start + len + MAC_SIZE) % BLOCK_SIZE;
        byte[] p = new byte[start + len + MAC_SIZE + padding];
        if (explicitIv) {
            byte[] iv = new byte[BLOCK_SIZE];
            random.nextBytes(iv);
            System.arraycopy(iv, 0, p, 0, BLOCK_SIZE);
        }
        System.arraycopy(b, off, p, start, len);
        System.arraycopy(mac(type, b, off, len), 0, p, start + len, MAC_SIZE);
        // Each padding byte holds the padding length minus one, since the final byte is counted as
        // part of the padding.
        Arrays.fill(p, start + len + MAC_SIZE, p.length, (byte) (padding - 1));
        // update keeps the CBC state for the next record; with whole blocks and no padding mode,
        // it returns every block.
        return cipher.update(p);
    }

    /** The content of a protected fragment; a bad padding or MAC fails alike. */
    byte[] open(byte type, byte[] fragment) throws SSLException {
        int start = explicitIv ? BLOCK_SIZE : 0;
        // A fragment must be made of whole blocks and hold at least the IV block, a MAC and one
        // padding byte.
        if (fragment.length % BLOCK_SIZE != 0 || fragment.length < start + MAC_SIZE + 1) {
            throw new SSLException("bad_record_mac");
        }
        byte[] p = cipher.update(fragment);
        int padding = p[p.length - 1] & 0xff;
        // The last byte gives the padding length. Continuing the example above, 144 - 16 - 20 - 7
        // - 1 = 100 content bytes, and bytes 136 to 143 must all be 7.
        int len = p.length - start - MAC_SIZE - padding - 1;
        boolean good = len >= 0;
        for (int i = p.length - 1 - padding; good && i < p.length; i++) {
            good = (p[i] & 0xff) == padding;
        }
        if (!good) {
            // With bad padding, everything after the IV block except the last 20 bytes is taken as
            // content, so a MAC is still computed and compared and the counter still steps.
            len = Math.max(0, p.length - start - MAC_SIZE);
        }
        byte[] expected = mac(type, p, start, len);
        // isEqual compares the two MACs; a padding fault and a MAC mismatch raise the same
        // exception.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(p, start + len, start + len + MAC_SIZE)) || !good) {
            throw new SSLException("bad_record_mac");
        }
        return Arrays.copyOfRange(p, start, start + len);
    }
}
