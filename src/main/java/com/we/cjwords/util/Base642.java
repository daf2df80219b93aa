/*
 * Converts between bytes and standard Base64 text, using the A–Z, a–z, 0–9, +, / alphabet with =
 * padding. The static block fills ENCODE_TABLE with the 64 symbols and DECODE_TABLE with each
 * ASCII symbol's 6-bit value, using -1 for every other code. encode turns each 3-byte group into 4
 * characters and pads the final partial group. decode strips whitespace, then validates
 * 4-character blocks and accepts padding only in the last one. Both methods return null for null
 * input, and decode also returns null for malformed text.
 */
package com.we.cjwords.util;

public final class Base642 {
    private static char PAD = '=';
    private static byte[] DECODE_TABLE = new byte[128];
    private static char[] ENCODE_TABLE = new char[64];

    static {
        int i;
        int j;
        for (i = 0; i < 128; i++) { // 初始化为-1
            DECODE_TABLE[i] = -1;
        }
        for (i = 'Z'; i >= 'A'; i--) { // A到Z为0到25
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (i = 'z'; i >= 'a'; i--) { // a到z为26到51
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        for (i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * c 是否是空格字符
     */
    private static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
    }

    /**
     * 字符 c 是否是 pad
     */
    private static boolean isPad(char c) {
        return (c == PAD);
    }

    /**
     * c 是否是 base64 字符
     */
    private static boolean isBase64Char(char c) {
        // The c < 128 test runs first, so a non-ASCII char never indexes past the 128-entry table.
        return (c < 128) && (DECODE_TABLE[c] != -1);
    }

    /**
     * 按照 base64 处理 bytes，返回成员为 base64 字符的字符串
     */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // 先算长度，最后一组不足的补等号，所以 +1
        int totalBits = bytes.length * 8;
        if (totalBits == 0) {
            return "";
        }
        // totalBits is a multiple of 8, so ending is always 0, 8 or 16: one leftover byte gives 8
        // and two give 16. For example, 4 bytes give stop 1, ending 8 and an 8-character result.
        int ending = totalBits % 24;
        int stop = totalBits / 24;
        // 末尾不足一组时多占4个字符
        int extra = (ending == 0) ? 0 : 1;
        int buffLen = (stop + extra) * 4;
        char[] result = new char[buffLen];

        // 一些临时的标记
        int cnt = 0;    // 结果的下标
        int left = 0;   // bytes 下标
        byte b0;    // 第一个字节
        byte b1;    // 第二个字节
        byte b2;    // 第三个字节
        byte b0low; // b0 低两位
        byte b1low; // b1 低四位，高四位 等于0
        byte b2low; // b2 低六位
        byte b0high; // b0 高六位
        byte b1high; // b1 高四位
        byte b2high; // b2 最高两位

        // 应为 24 个 bit 一组，位移比较晕，用 byte 做各种切割拼装。
        for (int index = 0; index < stop; index++) {
            // 紧凑排列的字节，
            // 高六位 | 低两位 高四位 | 低四位 高两位 | 低六位
            b0 = bytes[left++];
            b1 = bytes[left++];
            b2 = bytes[left++];

            b1low = (byte) (b1 & 0xf);
            b0low = (byte) (b0 & 0x3);

            // Bytes are signed, so >> on a negative byte shifts in sign bits; the XOR clears them
            // in the low eight bits. For 0xFF, b0 >> 2 is -1, and after XOR with 0xc0 the byte is
            // 0x3F, i.e. 63. The next two lines apply the same correction with 0xf0 and 0xfc.
            b0high = ((b0 & ~0x7f) == 0) ? (byte) (b0 >> 2) :
                    (byte) ((b0 >> 2) ^ 0xc0);
            b1high = ((b1 & ~0x7f) == 0) ? (byte) (b1 >> 4) :
                    (byte) ((b1 >> 4) ^ 0xf0);
            b2high = ((b2 & ~0x7f) == 0) ? (byte) (b2 >> 6) :
                    (byte) ((b2 >> 6) ^ 0xfc);

            b2low = (byte) (b2 & 0x3f);

            // 依次放入四位 0-63 字符表字符
            result[cnt++] = ENCODE_TABLE[b0high];
            // Each index combines one byte's high bits with the previous byte's low bits. For
            // example, "Man" (77, 97, 110) yields indices 19, 6|(1<<4)=22, 1|(1<<2)=5 and 46,
            // which encode as "TWFu".
            result[cnt++] = ENCODE_TABLE[b1high | (b0low << 4)];
            result[cnt++] = ENCODE_TABLE[b2high | (b1low << 2)];
            result[cnt++] = ENCODE_TABLE[b2low];
        }

        if (ending == 8) {
            // 8位，2个字符，补2个等号
            b0 = bytes[left];
            b0low = (byte) (b0 & 0x3);
            b0high = ((b0 & ~0x7f) == 0) ? (byte) (b0 >> 2) :
                    (byte) ((b0 >> 2) ^ 0xc0);
            result[cnt++] = ENCODE_TABLE[b0high];
            // The lone byte's low two bits become the top of a 6-bit index whose lower four bits
            // are zero. For byte 77, b0low is 1, giving index 16 ('Q') and the output "TQ==".
            result[cnt++] = ENCODE_TABLE[b0low << 4];
            result[cnt++] = PAD;
            result[cnt++] = PAD;

        } else if (ending == 16) {
            // 16位，3个字符，补1个等号
            b0 = bytes[left];
            b1 = bytes[left + 1];
            b1low = (byte) (b1 & 0xf);
            b0low = (byte) (b0 & 0x3);
            b0high = ((b0 & ~0x7f) == 0) ? (byte) (b0 >> 2) :
                    (byte) ((b0 >> 2) ^ 0xc0);
            b1high = ((b1 & ~0x7f) == 0) ? (byte) (b1 >> 4) :
                    (byte) ((b1 >> 4) ^ 0xf0);
            result[cnt++] = ENCODE_TABLE[b0high];
            result[cnt++] = ENCODE_TABLE[b1high | (b0low << 4)];
            // For bytes 77 and 97, b1low is 1, and shifting it left by 2 gives index 4 ('E'), so
            // the output is "TWE=".
            result[cnt++] = ENCODE_TABLE[(b1low << 2)];
            result[cnt++] = PAD;
        }

        return new String(result);
    }

    /**
     *  按照 base64 规则还原 value 字符串，返回原始字节
     */
    public static byte[] decode(String value) {
        if (value == null) {
            return null;
        }

        // 先从 value 拷贝一份
        char[] valueArray = value.toCharArray();
        // 去除空白
        int valueLen = stripWhitespace(valueArray);

        // This check runs after whitespace is stripped, so line-wrapped input still decodes. Any
        // length not a multiple of four, such as "TWE", yields null.
        if ((valueLen % 4) != 0) {
            // 基本知道 value 不行
            return null;
        }

        int blocks = valueLen / 4;
        if (blocks == 0) {
            return new byte[0];
        }

        // result is sized for a full final block. When the last block is padded, only these cnt
        // bytes are copied into a shorter array before the final one or two bytes are appended.
        int cnt = (blocks - 1) * 3;	// 前 blocks - 1 组的字节数
        byte[] result = new byte[blocks * 3];
        char ch0;
        char ch1;
        char ch2;
        char ch3;

        int left = 0;
        int j = 0;
        // 前 blocks - 1 组均有效
        for (int index = 0; index < blocks - 1; index++) {
            // Both '=' and non-alphabet characters fail this test, so padding before the last
            // block makes decode return null.
            if (!isBase64Char(ch0 = valueArray[left++])
                    || !isBase64Char(ch1 = valueArray[left++])
                    || !isBase64Char(ch2 = valueArray[left++])
                    || !isBase64Char(ch3 = valueArray[left++])) {
                return null;
            }

            byte byte0 = DECODE_TABLE[ch0];
            byte byte1 = DECODE_TABLE[ch1];
            byte byte2 = DECODE_TABLE[ch2];
            byte byte3 = DECODE_TABLE[ch3];

            result[j++] = (byte) (byte0 << 2 | byte1 >> 4);
            result[j++] = (byte) ((byte1 & 0xf) << 4 | (byte2 >> 2) & 0xf);
            result[j++] = (byte) (byte2 << 6 | byte3);
        }

        // 最后一组第 1 个字符
        ch0 = valueArray[left++];
        if (!isBase64Char(ch0)) {
            return null;
        }
        // 最后一组第 2 个字符
        ch1 = valueArray[left++];
        if (!isBase64Char(ch1)) {
            return null;
        }

        // 最后一组第 3、4 个字符
        byte byte0 = DECODE_TABLE[ch0];
        byte byte1 = DECODE_TABLE[ch1];

        ch2 = valueArray[left++];
        ch3 = valueArray[left++];

        // The last block is tried in order: four symbols give 3 bytes, "xx==" gives 1 byte and
        // "xxx=" gives 2 bytes. Any other mix, such as a pad followed by a symbol, ends in null.
        if (isBase64Char(ch2) && isBase64Char(ch3)) {
            byte byte2 = DECODE_TABLE[ch2];
            byte byte3 = DECODE_TABLE[ch3];
            result[j++] = (byte) (byte0 << 2 | byte1 >> 4);
            result[j++] = (byte) ((byte1 & 0xf) << 4 | (byte2 >> 2) & 0xf);
            result[j++] = (byte) (byte2 << 6 | byte3);
            return result;
        }

        // 第 3、4 个字符都是 pad
        if (isPad(ch2) && isPad(ch3)) {
            // 第 2 个字符的低四位应为 0
            if ((byte1 & 0xf) != 0) {
                // 不行
                return null;
            }

            byte[] back = new byte[1 + cnt];
            System.arraycopy(result, 0, back, 0, cnt);
            back[j++] = (byte) (byte0 << 2 | byte1 >> 4);
            return back;

        } else if (!isPad(ch2) && isPad(ch3)) {
            // 只有第 4 个字符是 pad
            byte byte2 = DECODE_TABLE[ch2];
            // The unused low bits must be zero. "TWE=" passes because 'E' is 4, and the same rule
            // on the two-pad path accepts "TQ==" ('Q' is 16) but rejects "TR==".
            if ((byte2 & 3) != 0) {
                // 第 3 个字符的低两位应为 0
                return null;
            }
            byte[] back = new byte[2 + cnt];
            System.arraycopy(result, 0, back, 0, cnt);
            back[j++] = (byte) (byte0 << 2 | byte1 >> 4);
            back[j++] = (byte) ((byte1 & 0xf) << 4 | (byte2 >> 2) & 0xf);
            return back;
        }

        return null;
    }

    /**
     *  去除空白，返回值为不包含空白的字符个数
     */
    private static int stripWhitespace(char[] data) {
        // Each non-whitespace char is moved down to the next free slot, and only the first newSize
        // entries are meaningful afterwards. The array is decode's toCharArray copy, so the
        // caller's String is not changed.
        int newSize = 0;
        if (data != null) {
            int len = data.length;
            for (int index = 0; index < len; index++) {
                if (!isWhitespace(data[index])) {
                    data[newSize++] = data[index];
                }
            }
        }
        return newSize;
    }
}
