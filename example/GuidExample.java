import com.ibm.cdb.guid.GuidFactory;

/**
 * Prints, for each name given, its version-3 GUID from the default factory in the 8-4-4-4-12 form.
 */
public class GuidExample
{

    public static void main(String[] args)
        throws Exception
    {
        GuidFactory factory = GuidFactory.getDefaultGuidFactory();
        for (String name : args) {
            byte[] octets = factory.createGuid(name).toByteArray();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < octets.length; i++) {
                if (i == 4 || i == 6 || i == 8 || i == 10) {
                    hex.append('-');
                }
                hex.append(String.format("%02x", octets[i]));
            }
            System.out.println(name + " " + hex);
        }
    }

}
