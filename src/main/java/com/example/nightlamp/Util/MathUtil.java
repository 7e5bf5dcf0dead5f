/*
 * Static conversions between byte arrays, hexadecimal, binary and decimal strings, ASCII text and
 * backslash-u style Unicode text, plus dp and sp to pixel sizes. The methods share no mutable
 * state and are independent except for a few chains. asciiHex2Str decodes through hexToBytes,
 * str2AsciiHex encodes through bytesToHexFun1, toD reads each digit with formatting, and
 * parseAscii builds its digits through toHex and toHexUtil. Hex output is lowercase everywhere
 * except toHex and parseAscii, which emit uppercase.
 */
package com.example.nightlamp.Util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;

public class MathUtil {
    /**
     * Lowercase digit lookup indexed by a nibble value from 0 to 15, shared by bytesToHexFun1 and
     * bytesToHexFun2.
     */
    private static final char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'};


    /* Byte[] to HexString */
    /* byte[]转十六进制字符串
     *
     * 方法1
     */
    public static String bytesToHexFun1(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        int index = 0;

        for (byte b : bytes) {
            int bt = b;
            //将负数转为对应的正数部分，也就是对应无符号整型的最大值加上负数
            if (bt < 0) {
                bt += 256;
            }
            // For 0xAB the byte is -85 and becomes 171; 171 / 16 = 10 and 171 % 16 = 11 give "ab".
            buf[index++] = HEX_CHAR[bt / 16];
            buf[index++] = HEX_CHAR[bt % 16];
        }

        return new String(buf);
    }

    /*
     * byte[]转十六进制字符串
     *
     * 方法2
     */
    public static String bytesToHexFun2(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) { // 利用位运算进行转换，可以看作方法一的变种
            // The byte is sign-extended to int before the shift, so the mask is what keeps the
            // index in 0 to 15: -85 is 0xFFFFFFAB, and >>> 4 then & 0xf gives 10.
            buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
            buf[index++] = HEX_CHAR[b & 0xf];
        }

        return new String(buf);
    }

    /*
     * byte[]转十六进制字符串
     *
     * 方法3
     */
    public static String bytesToHexFun3(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {  // 使用String的format方法进行转换
            // Masking with 0xff matters because a negative Integer would format as eight digits,
            // for example "ffffffab" instead of "ab".
            buf.append(String.format("%02x", b & 0xff));
        }

        return buf.toString();
    }

    /**
     * 16进制字符串转换byte数组
     *
     * @param hexString
     * @return byte[]
     */
    public static byte[] hexToBytes(String hexString) {

        if (hexString == null || hexString.trim().equals("")) {
            return new byte[0];
        }
        // Length / 2 rounds down, so a trailing odd character is ignored: "0a1" yields one byte.
        byte[] byteArray = new byte[hexString.length() / 2]; // one Hex representation = 8 bit = half Byte then number of Bytes = "hexString.length() / 2"
        for (int i = 0; i < hexString.length() / 2; i++) {
            String subStr = hexString.substring(i * 2, i * 2 + 2);
            // "ff" parses to 255 and the cast wraps it to -1. Non-hex pairs throw
            // NumberFormatException.
            byteArray[i] = ((byte) Integer.parseInt(subStr, 16)); // 2 step conversion Hex to Int then Int to Byte ==> Hex to Byte
        }
        return byteArray;
    }

    /**
     * HEX字符串转2进制字符串
     *
     * @param s
     * @return
     */
    public static String hex2Binary(String s) {

        // A null or odd-length input returns null, while an empty string returns an empty string.
        if ((s == null) || (s.length() % 2 != 0))
            return null;
        String s1 = "0000";
        String s4 = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = Integer.parseInt(
                    s.substring(i, i + 1), 16);
            // Prefixing four zeros and keeping the last four characters left-pads each digit to a
            // nibble: 3 gives "000011" and keeps "0011", so "3a" yields "00111010".
            String s3 = s1 + Integer.toBinaryString(ch);
            s4 += s3.substring(s3.length() - 4);
        }
        return s4;
    }

    /**
     * HEX字符串转2进制int[]
     *
     * @param s
     * @return
     */
    public static int[] hex2BinaryInt(String s) {
        StringBuilder stringBuilder = new StringBuilder(s);
        if (!TextUtils.isEmpty(stringBuilder)) {
            // Each insert flips the parity, so at most one leading zero is ever added.
            while (stringBuilder.length() % 2 != 0) {
                stringBuilder.insert(0, "0");
            }
            String s1 = "0000";
            StringBuilder s4 = new StringBuilder();
            for (int i = 0; i < stringBuilder.length(); i++) {
                int ch = Integer.parseInt(stringBuilder.substring(i, i + 1), 16);
                String s3 = s1 + Integer.toBinaryString(ch);
                s4.append(s3.substring(s3.length() - 4));
            }
            int[] ints = new int[s4.length()];
            // reverse() reverses s4 in place and returns the same builder, so ints[0] is the least
            // significant bit: "5" becomes "05", then "00000101", then {1,0,1,0,0,0,0,0}.
            StringBuilder str = s4.reverse();
            for (int i = 0; i < s4.length(); i++) {
                ints[i] = Integer.valueOf(str.substring(i, i + 1));
            }
            return ints;
        }
        // Empty input returns null.
        return null;
    }


    /**
     * 二进制转十六进制字符串
     *
     * @param bString
     * @return
     */
    public static String binary2Hex(String bString) {
        if (bString == null || bString.equals(""))
            return null;
        //不足8位的倍数时高位补0
        while (bString.length() % 8 != 0) {
            bString = "0" + bString;
        }
        StringBuffer tmp = new StringBuffer();
        int iTmp = 0;
        // Each group of four characters is weighted 8, 4, 2 and 1 into one lowercase digit, so
        // "101", padded to "00000101", gives "05".
        for (int i = 0; i < bString.length(); i += 4) {
            iTmp = 0;
            for (int j = 0; j < 4; j++) {
                iTmp += Integer.parseInt(bString.substring(i + j, i + j + 1)) << (4 - j - 1);
            }
            tmp.append(Integer.toHexString(iTmp));
        }
        return tmp.toString();
    }

    /**
     * 十进制转换成十六进制
     *
     * @param a
     * @return
     */
    public static String decimal2Hex(int a) {
        // 10 gives "a", padded to "0a", and 256 gives "0100". Negatives come back as eight
        // two's-complement digits, such as "ffffffff" for -1.
        String hex = Integer.toHexString(a);
        while (true) {
            //不足两位补0
            if (hex.length() % 2 != 0) {
                hex = "0" + hex;
            } else {
                break;
            }
        }
        return hex;
    }

    /**
     * (进制转十进制
     *
     * @param source 需要转换的进制串
     * @param jz     进制
     * @return sb.toString()
     */
    public static String toD(String source, int jz) {
        int result = 0;
        for (int i = 0; i < source.length(); i++) {
            String one = source.substring(i, i + 1);
            // Positional sum with digit values from formatting: toD("1f", 16) is 1 * 16 + 15 * 1 =
            // 31. The compound assignment truncates the double product back to int.
            result += formatting(one) * Math.pow(jz, source.length() - i - 1);
        }
        return String.valueOf(result);
    }

    /**
     * 将单个字符转换为对应的数值，无法识别时返回0
     *
     * @param one
     * @return 字符对应的数值
     */
    public static int formatting(String one) {
        // Only "0" to "9" and lowercase "a" to "f" are recognized, so uppercase letters and longer
        // strings also give 0.
        int value = 0;
        for (int i = 0; i < 10; i++) {
            if (one.equals(String.valueOf(i))) {
                value = i;
            }
        }
        if (one.equals("a")) {
            value = 10;
        }
        if (one.equals("b")) {
            value = 11;
        }
        if (one.equals("c")) {
            value = 12;
        }
        if (one.equals("d")) {
            value = 13;
        }
        if (one.equals("e")) {
            value = 14;
        }
        if (one.equals("f")) {
            value = 15;
        }

        return value;
    }


    /**
     * 十进制转多个字节的16进制字符串
     *
     * @param lenth
     * @param a:需要转换的数
     * @return
     */
    public static String decimal2Hex(int a, int lenth) {
        // Pads on the left until the length is a multiple of lenth: (10, 4) gives "000a", and
        // (4096, 2) stays "1000".
        String hex = Integer.toHexString(a);
        while (true) {
            //不足 lenth 位补0
            if (hex.length() % lenth != 0) {
                hex = "0" + hex;
            } else {
                break;
            }
        }
        return hex;
    }

    /**
     * 十进制转2进制
     *
     * @param a
     * @return
     */
    public static String decimal2Binary(int a) {
        // 5 gives "101", padded to "0101".
        String hex = Integer.toBinaryString(a);
        while (true) {
            //不足两位补0
            if (hex.length() % 2 != 0) {
                hex = "0" + hex;
            } else {
                break;
            }
        }
        return hex;
    }

    /**
     * 16进制转字符串((ascii)
     *
     * @param hex
     * @return
     */
    public static String asciiHex2Str(String hex) {
        StringBuilder stringBuilder = new StringBuilder();
        byte[] bytes = hexToBytes(hex);
        for (byte byte0 : bytes) {
            // Each signed byte is cast straight to a char: "4142" gives "AB", while bytes 0x80 to
            // 0xff sign-extend to chars 0xff80 to 0xffff.
            stringBuilder.append((char) byte0);
        }
        return stringBuilder.toString();
    }

    /**
     * 将字符串的每个字节转为十六进制
     *
     * @param str
     * @return
     */
    public static String parseAscii(String str) {
        StringBuilder sb = new StringBuilder();
        // getBytes uses the platform default charset, so a character beyond ASCII can span several
        // bytes, each written as two digits.
        byte[] bs = str.getBytes();
        for (int i = 0; i < bs.length; i++) {
            // Two uppercase digits per byte, taken unsigned, so 10 gives "0A" and 65 gives "41".
            String hex = toHex(bs[i] & 0xff);
            sb.append(hex.length() < 2 ? "0" + hex : hex);
        }
        return sb.toString();
    }

    /**
     * Recursive, emitting the most significant digit first: 255 becomes toHex(15) + "F" = "FF",
     * and 0 becomes "0".
     */
    public static String toHex(int n) {
        StringBuilder sb = new StringBuilder();
        if (n / 16 == 0) {
            return toHexUtil(n);
        } else {
            sb.append(toHex(n / 16)).append(toHexUtil(n % 16));
        }

        return sb.toString();
    }

    /**
     * Maps 10 to 15 to uppercase letters and writes any other value as its decimal text, so
     * callers must pass 0 to 15 for a single digit.
     */
    private static String toHexUtil(int n) {
        String rt;
        switch (n) {
            case 10:
                rt = "A";
                break;
            case 11:
                rt = "B";
                break;
            case 12:
                rt = "C";
                break;
            case 13:
                rt = "D";
                break;
            case 14:
                rt = "E";
                break;
            case 15:
                rt = "F";
                break;
            default:
                rt = "" + n;
        }
        return rt;
    }

    /**
     * 字符串转ascii的16进制
     *
     * @param str
     * @return
     */
    public static String str2AsciiHex(String str) {
        byte[] bytes = str.getBytes();
        // Lowercase counterpart of parseAscii: "AB" gives "4142".
        return bytesToHexFun1(bytes);
    }

    /**
     * 中文转16进制
     *
     * @param cn
     * @return
     */
    public static String chinese2UnicodeHex(String cn) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < cn.length(); i++) {
            int ch = cn.charAt(i);
            stringBuilder.append("\\u");
            stringBuilder.append(Integer.toHexString(ch));
        }

        // Each UTF-16 unit gets a backslash-u marker and unpadded lowercase hex, then replaceAll
        // swaps every backslash for "0x", so 'A' becomes "0xu41".
        return stringBuilder.toString().replaceAll("\\\\", "0x");
    }

    /**
     * unicode hex转中文
     *
     * @param hex
     * @return
     */
    public static String unicodeHex2Chinese(String hex) {
        String decode = hex.replace("0x", "\\");
        StringBuilder sb = new StringBuilder();
        // Once "0x" is turned back into a backslash, splitting on the backslash-u marker leaves
        // any text before the first marker at index 0, which the loop skips: "0xu41" gives "A".
        String[] ss = decode.split("\\\\u");
        for (int i = 1; i < ss.length; i++) {
            sb.append((char) Integer.parseInt(ss[i], 16));
        }
        return sb.toString();
    }

    //整数转换成二进制表示的字节数组
    public static byte[] int2Byte(int intValue) {
        // Complementing negatives lets the leading-zero count measure magnitude for either sign.
        // 40 is 32 plus 8, which counts one spare byte when the top bit would be set: 127 needs 1
        // byte, 128 needs 2, 0 needs 1, and -128 gives {-1,-1,-1,-128}.
        int i = intValue < 0 ? ~intValue : intValue;
        int numByte = (40 - Integer.numberOfLeadingZeros(i)) / 8;// 计算转换成字节数组后的长度，去除高位的0字节
        // The array always has 4 bytes with the value right-aligned. Unfilled high bytes carry
        // the sign, so 255 gives {0,0,0,-1} and -1 gives {-1,-1,-1,-1}.
        byte[] byteValue = new byte[4];
        if (intValue < 0) Arrays.fill(byteValue, (byte) -1);
        for (int i1 = 0; i1 < numByte; i1++) {
            int offset = i1 * 8;
            // The unsigned shift and the byte cast keep only bits offset to offset + 7.
            byteValue[3 - i1] = (byte) ((intValue >>> offset));
        }
        return byteValue;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity also folds in the user's font size setting.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }


}
