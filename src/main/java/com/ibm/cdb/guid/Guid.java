package com.ibm.cdb.guid;

/**
 * A 16-octet GUID, as made by GuidFactory.
 */
public class Guid
{

    private byte[] fOctets;

    /**
     * @param guidByteArray the 16 octets
     * @param adopt true to take the array as it is, false to keep a copy of it
     */
    public Guid(byte[] guidByteArray, boolean adopt)
    {
        fOctets = adopt ? guidByteArray : guidByteArray.clone();
    }

    /**
     * @return a copy of the 16 octets, in order
     */
    public byte[] toByteArray()
    {
        return fOctets.clone();
    }

}
