/*
 * Holds the subject fields and the key and digest settings of a certificate signing request, and
 * renders them as one csrinfo XML element. The constructors parse the key and digest sizes from
 * strings and fall back to defaults when parsing fails. The shorter constructors leave the subject
 * fields null or use the default digest. updateKey copies key, digest and encoded value from
 * another instance, and create makes toXML also write the key and digest attributes.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;

/** Certificate Signing Request information. */

public class CSRInfo {

    /**
     * Final, so only the constructors set the subject fields; updateKey leaves them unchanged.
     */
    private final String name, organization, unit, country, state, city;
    private String keyType;
    private int keySize;
    private String keyDate;
    private String digestType;
    private int digestSize;
    /**
     * Set only by create; toXML writes the key and digest attributes only when this is true.
     */
    private boolean newKey;

    // Encoded value of the CSR, for protocols that need to return it.
    private String value;

    private static final String DEFAULT_DIGEST_TYPE = "SHA1";
    /**
     * Applied when the digest size doesn't parse, and by the three-argument constructor.
     */
    private static final Integer DEFAULT_DIGEST_SIZE = 160;

    public CSRInfo(String name, String organization, String unit, String country, String state, String city, String keyType, String keySize, String keyDate, String digestType, String digestSize) {
        this.name = name;
        this.organization = organization;
        this.unit = unit;
        this.country = country;
        this.state = state;
        this.city = city;
        this.keyType = keyType;
        try {
            // A key size that is not an integer, such as "abc" or null, becomes 1024.
            this.keySize = Integer.parseInt(keySize);
        } catch (NumberFormatException err) {
            this.keySize = 1024;
        }
        this.keyDate = keyDate;
        this.digestType = digestType;
        try {
            // On a bad digest size, both type and size revert to the defaults, so a given type is
            // dropped: ("SHA256", "x") ends as SHA1 and 160.
            this.digestSize = Integer.parseInt(digestSize);
        } catch (NumberFormatException err) {
            this.digestType = DEFAULT_DIGEST_TYPE;
            this.digestSize = DEFAULT_DIGEST_SIZE;
        }
    }

    public CSRInfo(String keyType, String keySize, String keyDate, String digestType, String digestSize) {
        this(null, null, null, null, null, null, keyType, keySize, keyDate, digestType, digestSize);
    }

    public CSRInfo(String keyType, String keySize, String keyDate) {
        this(keyType, keySize, keyDate, DEFAULT_DIGEST_TYPE, DEFAULT_DIGEST_SIZE.toString());
    }

    public String getName()                 { return name; }

    public String getOrganization()         { return organization; }

    public String getUnit()                 { return unit; }

    public String getCountry()              { return country; }

    public String getState()                { return state; }

    public String getCity()                 { return city; }

    public String getKeyType()              { return keyType; }

    public int getKeySize()                 { return keySize; }

    public String getKeyDate()              { return keyDate; }

    public final String getDigestType()     { return digestType; }

    public final int getDigestSize()        { return digestSize; }

    /**
     * Subject fields are kept, while key, digest and value are overwritten, value even with null.
     */
    public void updateKey(final CSRInfo keyInfo) {
        this.keyType = keyInfo.getKeyType();
        this.keySize = keyInfo.getKeySize();
        this.keyDate = keyInfo.getKeyDate();
        this.value = keyInfo.getValue();
        this.digestType = keyInfo.getDigestType();
        this.digestSize = keyInfo.getDigestSize();
    }

    /**
     * Nothing on this class clears the flag once it is set.
     */
    public void create()                    { newKey = true; }

    public void setValue(final String csr)  { value = csr; }

    public String getValue()                { return value; }

    /**
     * Subject values pass through CUtils.escapeXML into single-quoted attributes, while keysize
     * and digestsize are ints appended directly. keyDate and value are never written.
     */
    public String toXML() {
        final StringBuilder xml = new StringBuilder(140);
        xml.append("<csrinfo name='").append( CUtils.escapeXML( getName()                ) );
        xml.append("' organization='" ).append( CUtils.escapeXML( getOrganization()        ) );
        xml.append("' unit='"         ).append( CUtils.escapeXML( getUnit()                ) );
        xml.append("' country='"      ).append( CUtils.escapeXML( getCountry()             ) );
        xml.append("' state='"        ).append( CUtils.escapeXML( getState()               ) );
        xml.append("' city='"         ).append( CUtils.escapeXML( getCity()                ) );
        if (newKey) {
            xml.append("' newKey='true")
                .append("' keytype='"    ).append( CUtils.escapeXML( getKeyType()        ) )
                .append("' keysize='"   ).append( getKeySize())
                .append("' digesttype='"   ).append( CUtils.escapeXML( getDigestType()        ) )
                .append("' digestsize='"   ).append( getDigestSize());
        }
        xml.append("'/>");
        return xml.toString();
    }
}
