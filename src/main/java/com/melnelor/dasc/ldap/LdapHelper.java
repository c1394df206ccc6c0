package com.melnelor.dasc.ldap;

import com.melnelor.bdf.util.base.StringUtil;
import com.unboundid.ldap.sdk.RDN;

/**
 * Builds DNs and match keys the same way for LDAP entries and application records.
 */
public class LdapHelper {

    /**
     * Joins the values of several match fields into one key.
     */
    public static final String KEY_CONNECTOR = "+";

    /**
     * The DN of an entry named rdnAttr=value under parentDn, the value escaped as a DN value.
     */
    public static String createDn(String rdnAttr, String value, String parentDn) {
        // RDN escapes special characters in the value, so a value "a,b" gives uid=a\,b.
        return new RDN(rdnAttr, value).toString() + "," + parentDn;
    }

    /**
     * An empty key starts with the value: "" then "bob" gives "bob", then "admins" gives
     * "bob+admins".
     */
    public static String concatKey(String key, String value) {
        return StringUtil.isEmpty(key) ? value : key + KEY_CONNECTOR + value;
    }
}
