/*
 * Hashes a string's UTF-8 bytes with MD5 and appends each digest byte as two hex digits.
 */
package cn.mellerex.wifisdk;

import java.security.MessageDigest;

/**
 * MD5签名工具
 */
public class MD5 {

    /**
     * 计算字符串的MD5
     *
     * @param str 原文（按UTF-8编码）
     * @return 32位小写十六进制摘要
     * @throws Exception
     */
    public static String crypt(String str) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff maps byte -1 to 255, printed ff; %02x pads 10 to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
