/*
 * Computes an HMAC of a string with a string key and returns it as lowercase hex. hexString runs
 * encryptHMAC, then byteToHexString, and turns any failure into the text "error".
 */
package com.selvovel.courier.mobile.utils;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Codec2 {

    /**
     * MAC算法可选以下多种算法
     *
     * <pre>
     * HmacMD5
     * HmacSHA1
     * HmacSHA256
     * HmacSHA384
     * HmacSHA512
     * </pre>
     */

    public static final String KEY_MAC = "HmacMD5";

    /**
     * HMAC加密
     *
     * @param key  加密密码
     */
    public static byte[] encryptHMAC(byte[] data, String key)
            throws Exception {
        //特殊的处理, 传入的是 byte数组
        SecretKey secretKey = new SecretKeySpec(key.getBytes(), KEY_MAC);
        // The algorithm is read back from the key, so the Mac always matches KEY_MAC. An empty key
        // is rejected by SecretKeySpec, which ends in "error" through hexString.
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    public static String byteToHexString(byte b[]) {
        return String.valueOf(Hex.encodeHex(b));
    }

    public static String hexString(String value, String key) {
        try {
            return byteToHexString(encryptHMAC(value.getBytes(), key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A real HmacMD5 result is 32 hex digits, so "error" can never be mistaken for one.
        return "error";
    }
}
