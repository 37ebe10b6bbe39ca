/*
 * Detects a marker in a data buffer and, when it is present, decrypts the payload that follows
 * with a single-round XXTEA pass. process reads the header and XORs the embedded key with a fixed
 * string. It then packs key and payload into 32-bit words held in longs and runs decryptIntArray,
 * which calls mix for each word. Finally it unpacks the words and strips the trailing padding.
 */
package com.qualevel.game.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class XXTeaUtil {
    private final String tag = "XXTeaUtil";

    public byte[] process(byte[] encryptData) {
        try {
            // Header layout: bytes 16–31 hold the marker, 32–47 the XORed key, and 48 onward the
            // ciphertext. An input shorter than 16 bytes throws here, the exception is caught, and
            // the input is returned unchanged.
            byte[] tagBytes = Arrays.copyOfRange(encryptData, 16, 32);
            if (new String(tagBytes, StandardCharsets.UTF_8).equals("onepieceencrypts")) {
                byte[] source = Arrays.copyOfRange(encryptData, 48, encryptData.length);
                byte[] keyBytes = Arrays.copyOfRange(encryptData, 32, 48);
                long[] srcIntArray = bytes2longs(source, false);
                long[] kIntArray = bytes2longs(xor(keyBytes), false);
                // Round count 1 is passed explicitly, so the default round formula in
                // decryptIntArray is not used here.
                long[] deIntArray = decryptIntArray(srcIntArray, kIntArray, 1);
                return longs2bytes(deIntArray, true);
            }
        } catch (Exception e) {
            LoggerUtil.Companion.logVerbose(tag, "process: " + e.getMessage());
        }
        // Reached on a marker mismatch or after any caught exception, so non-matching input passes
        // through as-is.
        return encryptData;
    }

    // byte[]字节数组转换成long[]整型数组，includeLength:是否追加填充(填充字节的值为填充长度)
    private long[] bytes2longs(byte[] data, boolean includeLength) {
        int srcLen = data.length;
        // Bytes are packed little-endian, four per word; for example 8 bytes give 2 words, and any
        // input under 4 bytes still gets 2 words.
        int intLen = srcLen < 4 ? 2 : (srcLen >> 2) + (includeLength ? 1 : 0);
        long[] dst = new long[intLen];
        int i;
        for (i = 0; i < srcLen; i++) {
            dst[i >>> 2] |= byte2UnsignedLong(data[i]) << ((i & 3) << 3);
        }
        if (includeLength) {
            // Pad count is 4 minus (length mod 4), each pad byte holding that count: 5 bytes get 3
            // bytes of value 3. Under 4 bytes another 4 are added, so 2 bytes get 6.
            i = 4 - (srcLen & 3);
            if (srcLen < 4) {
                i += 4;
            }
            for (int j = srcLen; j < srcLen + i; j++) {
                dst[j >>> 2] |= i << ((j & 3) << 3);
            }
        }
        return dst;
    }

    // long[]整型数组转换成byte[]字节数组, selectedLength:是否仅返回有效数据(根据末尾长度判断)
    private byte[] longs2bytes(long[] data, boolean selectedLength) {
        int srcLen = data.length;
        int byteLen = srcLen * 4;
        byte[] bytes = new byte[byteLen];
        for (int i = 0; i < srcLen; i++) {
            bytes[i * 4 + 0] = (byte) (data[i] & 0xff);
            bytes[i * 4 + 1] = (byte) ((data[i] >>> 8) & 0xff);
            bytes[i * 4 + 2] = (byte) ((data[i] >>> 16) & 0xff);
            bytes[i * 4 + 3] = (byte) ((data[i] >>> 24) & 0xff);
        }
        if (selectedLength) {
            // The last byte gives how many bytes to drop; for example 16 bytes ending in value 3
            // return the first 13.
            return Arrays.copyOfRange(bytes, 0, byteLen - (int) bytes[byteLen - 1]);
        }
        return bytes;
    }

    // XXTEA 的 MX 运算
    private long mix(long sum, long y, long z, long p, long e, long[] k) {
        // Shifts are done on 32-bit ints, then masked back to unsigned values in a long.
        long s = int2UnsignedLong((int) y << 2 ^ (int) z >>> 5);
        long t = int2UnsignedLong((int) z << 4 ^ (int) y >>> 3);
        s = s + t;
        long r = (int) (sum ^ y);
        // The key word is chosen by the low two bits of p XORed with e.
        r = r + int2UnsignedLong((int) (z ^ k[(int) ((p & 3) ^ e)]));
        return s ^ r;
    }

    /**
     * 解密xxtea
     *
     * @param src           需要解密的数据
     * @param key           密钥
     * @param round         轮数
     * @return 解密结果
     */
    private long[] decryptIntArray(long[] src, long[] key, int round) {
        long n = src.length;
        long z;
        long sum;
        long y = src[0];
        if (round == 0) {
            round = (int) (6 + Math.floor(52 / n));
        }
        // Decryption starts from the sum that encryption reaches after all rounds, then subtracts
        // the XXTEA delta once per round.
        sum = (long) round * 0x9e3779b9L;
        do {
            long e = (sum >>> 2) & 3;
            long p = n - 1;
            // Words are restored from last to first, each using its already-decrypted successor y
            // and its still-encrypted predecessor.
            while (p > 0) {
                y = src[(int) p] - mix(sum, y, src[(int) (p - 1)], p, e, key);
                src[(int) p] = y;
                p--;
            }

            // Word 0 wraps around and uses the last word as its predecessor.
            z = src[(int) (n - 1)];
            y = src[(int) p] - mix(sum, y, z, p, e, key);
            src[(int) p] = y;
            sum = sum - 0x9e3779b9L;
        } while (--round > 0);
        return src;
    }

    /**
     * XOR处理
     *
     * @param src 处理数据
     * @return 处理后的数据
     */
    private byte[] xor(byte[] src) {
        try {
            String k = "onepiecedecryptk";
            byte[] keys = k.getBytes(StandardCharsets.UTF_8);
            int keyLength = keys.length;
            for (int i = 0; i < src.length; ++i) {
                // The key repeats every 16 bytes, and the array is changed in place; process
                // passes it a copy.
                src[i] ^= keys[i % keyLength];
            }
            return src;
        } catch (Exception e) {
            LoggerUtil.Companion.logVerbose(tag, "xor: "+e.getMessage());
            return src;
        }
    }

    /**
     * 字节转换成16进制
     *
     * @param bytes 字节数组
     * @return 16进制字符串
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        int v;
        for (byte aByte : bytes) {
            v = aByte & 0xFF;
            String temp = Integer.toHexString(v);
            // Each byte is zero-padded to two digits, so 0x0A becomes "0a".
            if (temp.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(temp);
        }
        return stringBuilder.toString();
    }

    public long byte2UnsignedLong(byte input) {
        return input & 0xff;
    }

    public long int2UnsignedLong(int input) {
        return input & 0xffffffffL;
    }
}
