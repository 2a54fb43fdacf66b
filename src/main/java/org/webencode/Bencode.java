/*
 * Encodes a message's parts as one bencoded list string and parses received bytes back into Java
 * values. The encoder writes each string's UTF-8 byte count, not its char count, so multibyte text
 * keeps its framing. The parser walks the bytes with one shared cursor and makes one recursive
 * parse call per value. Malformed input surfaces as RuntimeExceptions, which the public method
 * turns into null.
 */
package org.webencode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Bencoding of the M2M messages: a message is a list such as [code, port, content], integers
 * as i&lt;n&gt;e and strings as &lt;byte length&gt;:&lt;bytes&gt; in UTF-8.
 */
public class Bencode {

    /**
     * Encodes the elements as one bencoded list. Null elements (content a message does not carry)
     * are left out.
     */
    public static String bencodeM2MMessage(Object... elements) {
        StringBuilder sb = new StringBuilder("l");
        for (Object element : elements) {
            if (element == null) {
                continue;
            }
            if (element instanceof Number) {
                // Any Number is written as its long value. E.g. 42 gives i42e, and a Double 2.9
                // gives i2e.
                sb.append('i').append(((Number) element).longValue()).append('e');
            } else {
                String text = element.toString();
                // The prefix counts bytes: "é" is one char but two UTF-8 bytes, so it is written
                // as 2:é.
                sb.append(text.getBytes(StandardCharsets.UTF_8).length).append(':').append(text);
            }
        }
        return sb.append('e').toString();
    }

    /**
     * Parses a bencoded list: integers come back as Long, strings as String, inner lists as
     * List. Returns null when the data is not one whole bencoded list.
     */
    public static List<Object> parseM2MMessage(byte[] data) {
        if (data == null || data.length == 0 || data[0] != 'l') {
            return null;
        }
        // A one-element array lets the recursive parse calls advance one shared cursor.
        int[] position = {0};
        try {
            Object parsed = parse(data, position);
            // The cursor must land exactly on the end. Trailing bytes after the list, as in
            // "lei0e", make the whole result null.
            return position[0] == data.length ? castList(parsed) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object parsed) {
        return (List<Object>) parsed;
    }

    private static Object parse(byte[] data, int[] position) {
        byte type = data[position[0]];
        if (type == 'i') {
            int end = indexOf(data, (byte) 'e', position[0]);
            // An empty or non-numeric body such as "ie" makes parseLong throw
            // NumberFormatException, which parseM2MMessage catches.
            long value = Long.parseLong(new String(data, position[0] + 1, end - position[0] - 1, StandardCharsets.US_ASCII));
            position[0] = end + 1;
            return value;
        }
        if (type == 'l') {
            position[0]++;
            List<Object> list = new ArrayList<>();
            // An unclosed list runs the cursor past the array and throws
            // ArrayIndexOutOfBoundsException, which is also caught.
            while (data[position[0]] != 'e') {
                list.add(parse(data, position));
            }
            position[0]++;
            return list;
        }
        if (type >= '0' && type <= '9') {
            int colon = indexOf(data, (byte) ':', position[0]);
            int length = Integer.parseInt(new String(data, position[0], colon - position[0], StandardCharsets.US_ASCII));
            // Rejects a negative length or one that runs past the data, so the String constructor
            // never reads out of bounds. E.g. "5:ab" is 4 bytes but would end at byte 7, so it
            // throws.
            if (length < 0 || colon + 1 + length > data.length) {
                throw new IllegalArgumentException("string past the end");
            }
            position[0] = colon + 1 + length;
            return new String(data, colon + 1, length, StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("unknown type " + (char) type);
    }

    private static int indexOf(byte[] data, byte wanted, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == wanted) {
                return i;
            }
        }
        throw new IllegalArgumentException("unterminated");
    }
}
