/*
 * Tests Bencode's framing of M2M messages. Each message is a bencoded list "l...e" of integers
 * "i<n>e" and strings "<length>:<text>". The first element is the message code. Parsing turns
 * integers into Long and strings into String. Anything that is not exactly one complete list gives
 * null.
 */
package org.webencode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradatia.shell.core.M2MCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class BencodeTest {

    @Test
    public void encodesTheCommandListsAsTheSocketSendsThem() {
        // REQUEST_SEND has value 5, so with port 3 and "ls -l" the list is i5e, i3e and 5:ls -l.
        assertEquals("li5ei3e5:ls -le", Bencode.bencodeM2MMessage(M2MCode.REQUEST_SEND.getValue(), 3L, "ls -l"));
        assertEquals("li1ee", Bencode.bencodeM2MMessage(M2MCode.REQUEST_JOIN.getValue()));
        // REQUEST_CLOSE carries no content
        assertEquals("li11ei3ee", Bencode.bencodeM2MMessage(M2MCode.REQUEST_CLOSE.getValue(), 3L, null));
        // the length prefix counts UTF-8 bytes
        assertEquals("li8e4:é!!e", Bencode.bencodeM2MMessage(M2MCode.PONG.getValue(), "é!!"));
    }

    @Test
    public void parsesIntegersAsLongAndStringsAsString() {
        byte[] route = "li6ei3e11:pi@host:~$ e".getBytes(StandardCharsets.UTF_8);
        assertEquals(Arrays.asList(6L, 3L, "pi@host:~$ "), Bencode.parseM2MMessage(route));

        // A negative port, a newline, a colon and an "e" inside the content survive the round
        // trip, because the length prefix decides where the string ends.
        String encoded = Bencode.bencodeM2MMessage(M2MCode.ROUTE.getValue(), -1L, "ünï\n:e");
        assertEquals(Arrays.asList(6L, -1L, "ünï\n:e"), Bencode.parseM2MMessage(encoded.getBytes(StandardCharsets.UTF_8)));
        // A nested list parses as a nested List.
        assertEquals(Arrays.asList(9L, Arrays.asList(1L, "a")), Bencode.parseM2MMessage("li9eli1e1:aee".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void refusesWhatIsNotOneWholeList() {
        // Empty input, a bare integer, a list with no closing "e", a string claiming 9 bytes when
        // only 6 remain, trailing bytes after the list, and an unknown type marker each give null.
        assertNull(Bencode.parseM2MMessage(new byte[0]));
        assertNull(Bencode.parseM2MMessage("i7e".getBytes(StandardCharsets.UTF_8)));
        assertNull(Bencode.parseM2MMessage("li7e".getBytes(StandardCharsets.UTF_8)));
        assertNull(Bencode.parseM2MMessage("l9:shorte".getBytes(StandardCharsets.UTF_8)));
        assertNull(Bencode.parseM2MMessage("li7eeXX".getBytes(StandardCharsets.UTF_8)));
        assertNull(Bencode.parseM2MMessage("lx1ee".getBytes(StandardCharsets.UTF_8)));
    }
}
