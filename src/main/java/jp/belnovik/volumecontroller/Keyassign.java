/*
 * Converts commands to and from the bytes exchanged with the PC: getCodes encodes an outgoing
 * command, and getCommand decodes the key the PC reported.
 */
package jp.belnovik.volumecontroller;

import java.nio.charset.Charset;

/**
 * Wire format of the commands. "KeySet" is the single byte -1, which asks the PC for the next key
 * pressed there; every other command is sent as its UTF-8 text.
 */
public class Keyassign {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Keyassign() {}

    public static byte[] getCodes(String command) {
        // The match is exact and case-sensitive, and a null command throws NullPointerException
        // here.
        if (command.equals("KeySet")) {
            return new byte[] { -1 };
        }
        return command.getBytes(UTF8);
    }

    /**
     * The key that the PC reported, as the text that getCodes later sends back unchanged.
     */
    public static String getCommand(byte[] key) {
        return new String(key, UTF8);
    }
}
