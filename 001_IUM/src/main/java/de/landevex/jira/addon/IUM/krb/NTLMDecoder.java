/*
 * Parses a Base64-encoded NTLM AUTHENTICATE (Type 3) message from an Authorization header and
 * returns its domain, user and workstation strings. The fixed header is read in sequence from a
 * little-endian ByteBuffer, while the strings are read by offset from the raw byte array.
 */
package de.landevex.jira.addon.IUM.krb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTLMDecoder {
    private static final Logger LOG = LoggerFactory.getLogger(NTLMDecoder.class);
    public static final String NTLM = "NTLM ";
    // Decodes the Authorization header and extracts the domain, username and workstation.
    public static NTLMSecurityData decodeAuthorizationHeader(String header) {
        // A null header throws NullPointerException here.
        if (!header.startsWith (NTLM)) {
            throw new IllegalArgumentException("Not an NTLM Authorization header");
        }

        byte[] ntlmMessage = Base64.getDecoder().decode(header.substring(NTLM.length()));
        ByteBuffer buffer = ByteBuffer.wrap(ntlmMessage).order(ByteOrder.LITTLE_ENDIAN);

        // Layout: an 8-byte signature, a 4-byte type, six 8-byte buffer descriptors at bytes 12 to
        // 59, then flags at byte 60. A message shorter than 64 bytes therefore fails with
        // BufferUnderflowException.
        byte[] signature = new byte[8];
        buffer.get(signature);
        String sig = new String(signature, StandardCharsets.US_ASCII);
        if (!"NTLMSSP\0".equals(sig)) {
            throw new IllegalArgumentException("Invalid NTLM signature");
        }

        int messageType = buffer.getInt();

        if (LOG.isDebugEnabled()) LOG.debug("NTLM Message Type: " + messageType);
        if (messageType != 3) {
            throw new IllegalArgumentException("Not an NTLM Type 3 (AUTHENTICATE) message");
        }

        // Order: LM, NT, Domain, User, WS, EncRndSess
        SecurityBuffer lmResponse       = readSecurityBuffer(buffer);
        SecurityBuffer ntResponse       = readSecurityBuffer(buffer);
        SecurityBuffer domainName       = readSecurityBuffer(buffer);
        SecurityBuffer userName         = readSecurityBuffer(buffer);
        SecurityBuffer workstation      = readSecurityBuffer(buffer);
        SecurityBuffer encRndSess       = readSecurityBuffer(buffer);

        // The flags are only logged; strings are always decoded as UTF-16LE whatever the flags
        // say.
        int flags = buffer.getInt();
        if (LOG.isDebugEnabled()) LOG.debug("Flags: 0x" + Integer.toHexString(flags));

        return new NTLMSecurityData(
                domainName.readString(ntlmMessage),
                userName.readString(ntlmMessage),
                workstation.readString(ntlmMessage)
        );
    }

    /**
     * Each descriptor holds a 2-byte unsigned length (0 to 65535), a 2-byte maximum length and a
     * 4-byte offset from the start of the message.
     */
    private static SecurityBuffer readSecurityBuffer(ByteBuffer buffer) {
        int length = Short.toUnsignedInt(buffer.getShort());
        buffer.getShort(); // maxLength, ignoré
        int offset = buffer.getInt();
        return new SecurityBuffer(length, offset);
    }

    private static class SecurityBuffer {
        final int length;
        final int offset;

        SecurityBuffer(int length, int offset) {
            this.length = length;
            this.offset = offset;
        }

        /**
         * Offsets count from the start of the decoded message; length 10 at offset 88, for
         * example, yields 5 UTF-16 characters. A range past the end of the array throws
         * IndexOutOfBoundsException.
         */
        String readString(byte[] source) {
            if (length == 0) return "";
            return new String(source, offset, length, StandardCharsets.UTF_16LE);
        }
    }

}
