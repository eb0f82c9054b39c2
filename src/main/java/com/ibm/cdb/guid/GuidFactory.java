/*
 * Builds 16-octet Guid values, either by wrapping given bytes, by parsing hyphenated or database
 * hex text, or by hashing a name into a namespace. Name-based guids are made by MD5 over the
 * factory's namespace bytes followed by the name's UTF-8 bytes, then stamped with variant and
 * version bits. Each entry point that takes outside bytes or text checks them with validateOctets,
 * and all paths end in primCreateGuid. A static default factory, built at class load, can be read
 * or replaced.
 */
package com.ibm.cdb.guid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GuidFactory
{

    /**
     * ORed into the high nibble of octet 6 to mark a name-based MD5 guid, and the only version
     * validateOctets accepts.
     */
    public static final byte GUID_VERSION_3 = 0x30;
    private static final short GUID_VERSION_1 = 0x10;

    public static final byte GUID_VERSION_1_MASK = (byte)0xff;
    public static final byte GUID_VERSION_MASK = 0x0f;
    public static final String GUID_VERSION_3_ALGORITHM = "MD5";

    // Variant bits expected in octet 8
    public static final byte GUID_RESERVED = (byte)0x80;
    /**
     * Keeps the low six bits of octet 8; together with GUID_RESERVED this forces the top two bits
     * to 10.
     */
    public static final byte GUID_RESERVED_MASK = 0x3f;

    public static final String VALID_HEX_CHARACTERS = "0123456789abcdefABCDEF";

    public static final byte[] KEYMASTER_NAMESPACE_GUID = new byte[] {
    		(byte)0x76,(byte)0x5b,(byte)0xa6,(byte)0x11, (byte)0xa9,(byte)0xa1,(byte)0x12,(byte)0x2a,
    		(byte)0x9a,(byte)0xe9,(byte)0x00,(byte)0x00, (byte)0xe2,(byte)0x8c,(byte)0x78,(byte)0x74 };

    public static final byte[] URI_SCHEME_NAME_GUID = new byte[] {
    		(byte)0x11,(byte)0x35,(byte)0xe7,(byte)0xf1, (byte)0x51,(byte)0x7b,(byte)0x3a,(byte)0x73,
    		(byte)0x86,(byte)0xfb,(byte)0x97,(byte)0xd7, (byte)0xa6,(byte)0xf3,(byte)0x1b,(byte)0x02 };

    /**
     * Shared by all callers of getDefaultGuidFactory; setDefaultGuidFactory replaces it for every
     * later caller.
     */
    private static GuidFactory fgDefaultGuidFactory;

    static {
        try {
            fgDefaultGuidFactory = new GuidFactory(URI_SCHEME_NAME_GUID);
        } catch (NoSuchAlgorithmException e) {}
    }

    private Guid fNamespaceGuid;

    /**
     * The namespace bytes are not passed through validateOctets, so any 16 bytes may serve as a
     * namespace.
     */
    public GuidFactory(byte[] namespaceGUID)
        throws NoSuchAlgorithmException
    {
        fNamespaceGuid = primCreateGuid(namespaceGUID, true);
    }

    public Guid createGuid(byte[] guidByteArray)
    {
        // Runs before the caller's array is wrapped, which here is passed with adopt false.
        validateOctets(guidByteArray);

        return primCreateGuid(guidByteArray, false);
    }

    public Guid createGuid(String name)
    	throws NoSuchAlgorithmException
    {
    	// A new digest is taken on each call, so calls share no digest state; the namespace must
    	// be hashed before the name.
    	MessageDigest md5 = MessageDigest.getInstance(GUID_VERSION_3_ALGORITHM);
        md5.update(fNamespaceGuid.toByteArray());
    	return primCreateGuid(md5, name);
    }

    /**
     * Parses a hyphenated 36-character hex guid string.
     * @param guidHexString
     * @return
     */
    public Guid createGuidFromHex(String guidHexString)
    {
        if (guidHexString.length() != 36) {
            throw new IllegalArgumentException("String length not valid.");
        }
        char[] buffer = guidHexString.toCharArray();

        int pos = 0, hexCharIndex = 0;
        byte[] octets = new byte[16];
        for (int i = 0; i < octets.length; i++) {
            // Upper-case letters sit six places after their lower-case forms, so 'A' at index 16
            // becomes 10 after the subtraction.
            hexCharIndex = VALID_HEX_CHARACTERS.indexOf(buffer[pos]);
            if (hexCharIndex == -1)
            	throw new IllegalArgumentException("Hex character not valid.");
            if (hexCharIndex > 0x0F ) {
            	hexCharIndex -= 6;
            }
            octets[i] = (byte)(hexCharIndex << 4);
            pos++;

            hexCharIndex = VALID_HEX_CHARACTERS.indexOf(buffer[pos]);
            if (hexCharIndex == -1)
            	throw new IllegalArgumentException("Hex character not valid.");
            if  (hexCharIndex > 0x0F ) {
                hexCharIndex -= 6;
            }
            octets[i] |= hexCharIndex;
            pos++;
            // pos is checked after each octet, so the text must look like 8-4-4-4-12 hex digits
            // with hyphens at indexes 8, 13, 18 and 23.
            if (pos == 8 || pos == 13 || pos == 18 || pos == 23) {
                if (buffer[pos] != '-') {
                    throw new IllegalArgumentException("Hyphens not located in required positions.");
                }
                pos++;
            }
        }

        validateOctets(octets);

        return primCreateGuid(octets, true);
    }

    public Guid createGuidFromDB(String guidHexString)
    {
        // Accepts 32 bare hex digits or a 35-character form; no hyphens are allowed in either.
        if (guidHexString.length() != 32 && guidHexString.length() != 35) {
            throw new IllegalArgumentException("String length not valid.");
        }
        char[] buffer = guidHexString.toCharArray();

        int pos = 0, hexCharIndex = 0;
        byte[] octets = new byte[16];
        for (int i = 0; i < octets.length; i++) {
            // For the 35-character form the first two characters are skipped, so the 32 digits are
            // read from indexes 2 to 33 and the last character is not read.
            if (guidHexString.length() == 35 &&
                (pos == 0 || pos == 1 || pos == 34)) {
                pos++;
                if (guidHexString.length() == 35 &&
                    (pos == 1 || pos == 34)) {
                    pos++;
                }
            }
            hexCharIndex = VALID_HEX_CHARACTERS.indexOf(buffer[pos]);
            if (hexCharIndex == -1)
                throw new IllegalArgumentException("Hex character not valid.");
            if (hexCharIndex > 0x0F ) {
                hexCharIndex -= 6;
            }
            octets[i] = (byte)(hexCharIndex << 4);
            pos++;

            hexCharIndex = VALID_HEX_CHARACTERS.indexOf(buffer[pos]);
            if (hexCharIndex == -1)
                throw new IllegalArgumentException("Hex character not valid.");
            if  (hexCharIndex > 0x0F ) {
                hexCharIndex -= 6;
            }
            octets[i] |= hexCharIndex;
            pos++;
        }

        // Parsed text must still carry the version 3 and variant bits, or be all zeros.
        validateOctets(octets);

        return primCreateGuid(octets, true);
    }

    public Guid createNullGuid()
    {
        // Java already zero-fills new arrays; the all-zero result is the one guid validateOctets
        // accepts without version and variant bits.
        byte[] octets = new byte[16];
        for (int i = 0; i < octets.length; i++) {
            octets[i] =  0;
        }
        return primCreateGuid(octets, true);
    }

    protected Guid primCreateGuid(byte[] guidByteArray, boolean adopt)
    {
    	return new Guid(guidByteArray, adopt);
    }

    protected Guid primCreateGuid(MessageDigest md5, String name)
    	throws NoSuchAlgorithmException
    {
    	md5.update(name.getBytes(StandardCharsets.UTF_8));
    	byte[] generatedDigest = md5.digest();

        // Sets octet 8 to the 10xxxxxx variant pattern; for example a digest byte 0xF7 becomes
        // 0xB7.
        generatedDigest[8] &= GUID_RESERVED_MASK;
        generatedDigest[8] |= GUID_RESERVED;

        // Replaces the high nibble of octet 6 with 3, so 0xA4 becomes 0x34.
        generatedDigest[6] &= GUID_VERSION_MASK;
        generatedDigest[6] |= GUID_VERSION_3;

        return primCreateGuid(generatedDigest, true);
    }

    protected void validateOctets(byte[] octets)
    {
        if (octets == null || octets.length != 16) {
            throw new IllegalArgumentException("Byte array null or not 16 bytes long.");
        }

        // Reserved bytes
        if ((octets[8] & ~GUID_RESERVED_MASK) != GUID_RESERVED ) {
        	
        	// An all-zero (null) guid is accepted as is.
        	boolean allzero = true;
        	
        	// Reached only when the variant bits are wrong; an all-zero array then returns before
        	// the version check.
        	for (int i = 0; allzero && i < octets.length; i++) {
        		if (octets[i] != 0) {
        			allzero = false;
        		}
        	}
        	
        	if (allzero) {
        		return;
        	}
        	throw new IllegalArgumentException("Reserved variant bits not valid.");
        }

        // The byte is sign-extended, but masking with ~0x0F leaves just the high nibble for the
        // comparison, so only version 3 passes.
        if ((octets[6] & ~GUID_VERSION_MASK) != GUID_VERSION_3) {
            throw new IllegalArgumentException("Guid version bits not valid.");
        }
    }

	public static GuidFactory getDefaultGuidFactory()
			throws NoSuchAlgorithmException
	{
	    // Also null after setDefaultGuidFactory(null), in which case the algorithm name is
	    // reported.
	    if (fgDefaultGuidFactory == null) {
	        throw new NoSuchAlgorithmException(GUID_VERSION_3_ALGORITHM);
	    }
	    return fgDefaultGuidFactory;
	}

	public static void setDefaultGuidFactory(GuidFactory defaultGuidFactory)
	{
	    fgDefaultGuidFactory = defaultGuidFactory;
	}

	public Guid getNamespaceGuid()
	{
	    return fNamespaceGuid;
	}

}
