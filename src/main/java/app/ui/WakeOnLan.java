/*
 * Validates MAC and IPv4 address strings and sends a Wake-on-LAN magic packet over UDP. A MAC
 * string is split on colons or dashes, and the separators may be mixed. It must yield exactly six
 * parts of one or two hex digits each. sendMagicPacket parses the MAC the same way, builds the
 * packet, sends one datagram to the given or default broadcast address, and closes the socket on
 * both success and failure.
 */
package app.ui;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Regex;

public final class WakeOnLan {
    public static final WakeOnLan INSTANCE = new WakeOnLan();
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    private WakeOnLan() {
    }

    private final byte[] parseMacAddress(String macStr) {
        byte[] bytes = new byte[6];
        // A limit of 0 keeps empty parts, which is why the block below trims trailing ones. An
        // empty middle part, as in "AA::BB", still fails the hex check.
        List<String> parts = new Regex("([:\\-])").split(macStr, 0);
        List<String> trimmedParts;
        // Drop trailing empty parts
        trim: {
            if (!parts.isEmpty()) {
                ListIterator<String> iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (iterator.previous().length() != 0) {
                        // take keeps the parts up to and including the last non-empty one.
                        // Example: "AA:BB:CC:DD:EE:FF:" keeps 6 parts.
                        trimmedParts = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                        break trim;
                    }
                }
            }
            trimmedParts = CollectionsKt.emptyList();
        }
        String[] hex = trimmedParts.toArray(new String[0]);
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address");
        }

        int i = 0;
        while (i < 6) {
            try {
                // Each part is one or two hex digits read as base 16, e.g. "1A" becomes 26; a
                // longer part or a sign is no byte.
                if (!hex[i].matches("[0-9a-fA-F]{1,2}")) throw new NumberFormatException(hex[i]);
                // The cast stores values above 127 as negative bytes. Example: "FF" is 255 and
                // becomes -1, which still sends the bit pattern 0xFF.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                i++;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid hex digit in MAC address");
            }
        }

        return bytes;
    }

    public final boolean isValidIpAddress(String ipAddress) {
        return IPV4_PATTERN.matcher(ipAddress).matches();
    }

    public final boolean isValidMacAddress(String macStr) {
        try {
            this.parseMacAddress(macStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void sendMagicPacket(String macStr, String broadcast, int port) throws IOException {
        byte[] macBytes = this.parseMacAddress(macStr);
        // 6 bytes of 0xFF followed by the MAC address repeated 16 times
        byte[] data = new byte[6 + 16 * macBytes.length];

        int i;
        for (i = 0; i < 6; ++i) {
            data[i] = (byte) 255;
        }

        for (i = 0; i < 16; ++i) {
            // Copy i goes to offset 6 + 6i. The sixteenth copy fills bytes 96 to 101 of the
            // 102-byte buffer.
            System.arraycopy(macBytes, 0, data, 6 + macBytes.length * i, macBytes.length);
        }

        // A null broadcast falls back to the limited broadcast address. getByName also accepts a
        // host name and may resolve it.
        InetAddress address = InetAddress.getByName(broadcast != null ? broadcast : "255.255.255.255");
        DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(packet);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // Closing with the send failure as the cause lets a close error be attached as
                // suppressed, so the original exception is rethrown.
                CloseableKt.closeFinally(socket, e);
            }
        }
        CloseableKt.closeFinally(socket, null);
    }
}
