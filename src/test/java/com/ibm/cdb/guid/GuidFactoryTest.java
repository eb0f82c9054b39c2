/*
 * Exercises GuidFactory through the shared default instance and an instance with its own
 * namespace, covering name-based GUIDs, the hex and database text forms, raw octets, the all-zero
 * null GUID and replacing the default. Expected GUIDs are parsed with createGuidFromHex and
 * compared octet by octet, so those checks also rely on hex parsing. Refusals are matched by exact
 * exception message. One test swaps the static default and restores it in finally, because every
 * test fetches the default anew.
 */
package com.ibm.cdb.guid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;

public class GuidFactoryTest
{

    /**
     * Parses to URI_SCHEME_NAME_GUID, the default factory's namespace; the bad hex and database
     * inputs below are built from it.
     */
    private static final String DEFAULT_NAMESPACE_HEX = "1135e7f1-517b-3a73-86fb-97d7a6f31b02";

    /**
     * Fetches the default on each call, so it sees whatever setDefaultGuidFactory last stored.
     */
    private static GuidFactory factory()
        throws NoSuchAlgorithmException
    {
        return GuidFactory.getDefaultGuidFactory();
    }

    private static void assertGuid(String expectedHex, Guid guid)
        throws NoSuchAlgorithmException
    {
        assertArrayEquals(factory().createGuidFromHex(expectedHex).toByteArray(), guid.toByteArray());
    }

    /**
     * Fails if create returns normally; an exception other than IllegalArgumentException escapes
     * and fails the test.
     */
    private static void assertRefused(String message, Runnable create)
    {
        try {
            create.run();
            fail("accepted, expected: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void nameGivesVersion3GuidUnderDefaultNamespace()
        throws NoSuchAlgorithmException
    {
        Guid guid = factory().createGuid("www.example.com");
        assertGuid("fa817ba6-73a0-3313-8043-9ad197150de0", guid);
        // A second call with the same name must give the same octets.
        assertArrayEquals(guid.toByteArray(), factory().createGuid("www.example.com").toByteArray());
    }

    @Test
    public void nonAsciiNameHashesItsUtf8Octets()
        throws NoSuchAlgorithmException
    {
        // The pom runs the tests under ISO-8859-1, so the platform's charset would give other octets.
        assertGuid("e74de3fb-75f5-3392-a666-f79b4c9be5b7", factory().createGuid("caf\u00e9"));
    }

    @Test
    public void factoryWithItsOwnNamespace()
        throws NoSuchAlgorithmException
    {
        GuidFactory keymaster = new GuidFactory(GuidFactory.KEYMASTER_NAMESPACE_GUID);
        assertArrayEquals(GuidFactory.KEYMASTER_NAMESPACE_GUID, keymaster.getNamespaceGuid().toByteArray());
        assertGuid("81f42120-4a9a-3ad6-99f1-66bd3dd6b51c", keymaster.createGuid("www.example.com"));
    }

    @Test
    public void hexFormInEitherCase()
        throws NoSuchAlgorithmException
    {
        assertArrayEquals(GuidFactory.URI_SCHEME_NAME_GUID,
            factory().createGuidFromHex(DEFAULT_NAMESPACE_HEX).toByteArray());
        assertArrayEquals(GuidFactory.URI_SCHEME_NAME_GUID,
            factory().createGuidFromHex(DEFAULT_NAMESPACE_HEX.toUpperCase()).toByteArray());
    }

    @Test
    public void hexFormErrors()
        throws NoSuchAlgorithmException
    {
        final GuidFactory factory = factory();
        // One extra digit makes 37 characters.
        assertRefused("String length not valid.", () -> factory.createGuidFromHex(DEFAULT_NAMESPACE_HEX + "0"));
        assertRefused("Hex character not valid.",
            () -> factory.createGuidFromHex("1135e7g1-517b-3a73-86fb-97d7a6f31b02"));
        // The second hyphen is moved one place right while the length stays the same.
        assertRefused("Hyphens not located in required positions.",
            () -> factory.createGuidFromHex("1135e7f1-517b3-a73-86fb-97d7a6f31b02"));
        // The third group starts with 4 instead of 3, and the factory rejects that digit as wrong
        // version bits.
        assertRefused("Guid version bits not valid.",
            () -> factory.createGuidFromHex("1135e7f1-517b-4a73-86fb-97d7a6f31b02"));
    }

    @Test
    public void databaseFormsMatchHexForm()
        throws NoSuchAlgorithmException
    {
        final GuidFactory factory = factory();
        String digits = DEFAULT_NAMESPACE_HEX.replace("-", "");
        assertArrayEquals(GuidFactory.URI_SCHEME_NAME_GUID, factory.createGuidFromDB(digits).toByteArray());
        // The digits wrapped as X'…' must parse to the same octets as the bare digits.
        assertArrayEquals(GuidFactory.URI_SCHEME_NAME_GUID,
            factory.createGuidFromDB("X'" + digits + "'").toByteArray());
        assertRefused("String length not valid.", () -> factory.createGuidFromDB(digits + "0"));
    }

    @Test
    public void rawOctetsAreCheckedAndCopied()
        throws NoSuchAlgorithmException
    {
        final GuidFactory factory = factory();
        byte[] octets = GuidFactory.KEYMASTER_NAMESPACE_GUID.clone();
        // 0x32 puts 3 in the high nibble of octet 6, so createGuid accepts the version.
        octets[6] = 0x32;
        Guid guid = factory.createGuid(octets);
        // Changing the source array and then a returned copy must leave the GUID unchanged, so
        // octet 0 still reads 0x76.
        octets[0] = 0;
        guid.toByteArray()[0] = 0;
        assertEquals(0x76, guid.toByteArray()[0]);
        // All-zero octets pass the checks that reject the bad arrays below.
        assertArrayEquals(new byte[16], factory.createGuid(new byte[16]).toByteArray());

        final byte[] wrongVariant = guid.toByteArray();
        // 0x1a has 00 as its top two bits, which is refused as the variant.
        wrongVariant[8] = 0x1a;
        final byte[] wrongVersion = guid.toByteArray();
        // 0x12 puts 1 in the version nibble.
        wrongVersion[6] = 0x12;
        String badArray = "Byte array null or not 16 bytes long.";
        // The cast selects the byte[] overload of createGuid.
        assertRefused(badArray, () -> factory.createGuid((byte[])null));
        assertRefused(badArray, () -> factory.createGuid(new byte[15]));
        assertRefused("Reserved variant bits not valid.", () -> factory.createGuid(wrongVariant));
        assertRefused("Guid version bits not valid.", () -> factory.createGuid(wrongVersion));
    }

    @Test
    public void nullGuidIsAllZero()
        throws NoSuchAlgorithmException
    {
        assertArrayEquals(new byte[16], factory().createNullGuid().toByteArray());
    }

    @Test
    public void defaultFactoryCanBeReplacedAndCleared()
        throws NoSuchAlgorithmException
    {
        GuidFactory original = factory();
        assertArrayEquals(GuidFactory.URI_SCHEME_NAME_GUID, original.getNamespaceGuid().toByteArray());
        GuidFactory keymaster = new GuidFactory(GuidFactory.KEYMASTER_NAMESPACE_GUID);
        try {
            GuidFactory.setDefaultGuidFactory(keymaster);
            assertEquals(keymaster, factory());
            // With no default, getDefaultGuidFactory throws NoSuchAlgorithmException whose message
            // is GUID_VERSION_3_ALGORITHM.
            GuidFactory.setDefaultGuidFactory(null);
            try {
                factory();
                fail("no default factory, expected NoSuchAlgorithmException");
            } catch (NoSuchAlgorithmException e) {
                assertEquals(GuidFactory.GUID_VERSION_3_ALGORITHM, e.getMessage());
            }
        } finally {
            // Restores the first factory even when an assertion fails, so the other tests still
            // get the usual namespace.
            GuidFactory.setDefaultGuidFactory(original);
        }
    }

}
