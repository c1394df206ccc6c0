package com.melnelor.dasc.ldap;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.common.jdbc.FieldMap;
import com.melnelor.bdf.util.base.StringUtil;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRuntimeException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

/**
 * Reads and writes LDAP entries for the sync tasks. Attribute names written "name:N" are the
 * values of one multi-valued attribute. LDAP failures reach the caller as runtime exceptions.
 */
@Repository
public class LdapGenericDao {

    /**
     * Lets checked-throwing LDAP calls be passed to run as lambdas.
     */
    private interface LdapCall<T> {
        T call() throws LDAPException;
    }

    /**
     * Wraps the checked LDAPException in LDAPRuntimeException, so public methods need no throws
     * clause.
     */
    private static <T> T run(LdapCall<T> call) {
        try {
            return call.call();
        } catch (LDAPException e) {
            throw new LDAPRuntimeException(e);
        }
    }

    /**
     * A connection bound as the given user.
     */
    public LDAPConnection getConnection(String server, String port, String bindUser, String bindPassword) {
        // The port arrives as text. A non-number fails with NumberFormatException before any
        // connection is tried.
        return run(() -> new LDAPConnection(server, Integer.parseInt(port), bindUser, bindPassword));
    }

    /**
     * The entries of the object class under the base, with the given attributes.
     */
    public List<SearchResultEntry> query(LDAPConnection conn, String baseDn, SearchScope scope, String objectClass, String[] attrNames) {
        // Filters only on objectClass. attrNames limits the attributes returned, and the whole
        // result is held in memory.
        return run(() -> conn.search(baseDn, scope, Filter.createEqualityFilter("objectClass", objectClass), attrNames).getSearchEntries());
    }

    /**
     * Every attribute name, required or allowed through the superclasses, that the schema gives
     * the class, lower-cased.
     */
    public String[] getObjectAttributes(LDAPConnection conn, String objectClass) {
        // Each call fetches the schema from the server again.
        Schema schema = run(conn::getSchema);
        ObjectClassDefinition definition = getObjectClass(schema, objectClass);
        // Passing true includes superclass attributes. Every name of each type is listed, aliases
        // included.
        List<String> names = names(definition.getRequiredAttributes(schema, true));
        names.addAll(names(definition.getOptionalAttributes(schema, true)));
        return names.toArray(new String[0]);
    }

    /**
     * Those of the configured attributes that the class requires through its superclasses.
     */
    public String[] checkRequiredAttrs(LDAPConnection conn, String objectClass, String[] configuredAttrs) {
        Schema schema = run(conn::getSchema);
        List<String> required = names(getObjectClass(schema, objectClass).getRequiredAttributes(schema, true));
        // Names are compared without their ":N" suffix and lower-cased, but the result keeps them
        // as configured. distinct drops only identical strings, so "cn:1" and "cn:2" both stay.
        return Stream.of(configuredAttrs).filter(name -> required.contains(attrName(name))).distinct().toArray(String[]::new);
    }

    /**
     * The objectClass attribute with the class and its superclasses.
     */
    public List<Attribute> genObjectClassAttributes(LDAPConnection conn, String objectClass) {
        Schema schema = run(conn::getSchema);
        ObjectClassDefinition definition = getObjectClass(schema, objectClass);
        List<String> classes = new ArrayList<>();
        // The class comes first, then every level of superclass.
        classes.add(definition.getNameOrOID());
        for (ObjectClassDefinition superior : definition.getSuperiorClasses(schema, true)) {
            classes.add(superior.getNameOrOID());
        }
        return Collections.singletonList(new Attribute("objectClass", classes));
    }

    /**
     * Adds the entry of one record, under its parent record's entry when it has one, else under
     * the container.
     */
    public Entry add(LDAPConnection conn, String containerDn, List<Attribute> objectClassAttrs, String rdnAttr,
                     String[] requiredAttrs, String[] attrNames, FieldMap record) {
        // The record's DN nests under its parents' DNs. LDAP refuses the add when the parent entry
        // does not exist yet, so parents must be added first.
        Entry entry = new Entry(dn(rdnAttr, record, containerDn), objectClassAttrs);
        for (Map.Entry<String, List<String>> values : values(attrNames, record).entrySet()) {
            // Attributes with no non-empty value are left out, since an LDAP attribute needs at
            // least one value.
            if (!values.getValue().isEmpty()) {
                entry.addAttribute(new Attribute(values.getKey(), values.getValue()));
            }
        }
        // The DN names the rdn attribute, so it is added even when unmapped. When it is also
        // mapped, the same value merges into the existing attribute.
        entry.addAttribute(rdnAttr, record.get(rdnAttr));
        run(() -> conn.add(entry));
        return entry;
    }

    /**
     * The entry with the record's values put in; an empty value removes the attribute unless it
     * is required.
     */
    public Entry modifyEntry(Entry entry, String[] requiredAttrs, String[] modifyAttrNames, FieldMap record) {
        // setAttribute replaces all values of an attribute. A required attribute, matched by name
        // without ":N", keeps its old values when the record gives none.
        for (Map.Entry<String, List<String>> values : values(modifyAttrNames, record).entrySet()) {
            if (!values.getValue().isEmpty()) {
                entry.setAttribute(new Attribute(values.getKey(), values.getValue()));
            } else if (Stream.of(requiredAttrs).noneMatch(name -> attrName(name).equals(values.getKey()))) {
                entry.removeAttribute(values.getKey());
            }
        }
        return entry;
    }

    /**
     * Writes the difference between the two entries and returns the entry as it now stands.
     */
    public Entry modify(LDAPConnection conn, Entry oldEntry, String[] requiredAttrs, Entry newEntry) {
        // Passing true leaves the RDN attribute out of the diff. Passing false for reversible
        // writes each change as a replace.
        List<Modification> modifications = Entry.diff(oldEntry, newEntry, true, false);
        // No request is sent when nothing differs, so an unchanged entry causes no write.
        if (!modifications.isEmpty()) {
            run(() -> conn.modify(newEntry.getDN(), modifications));
        }
        return newEntry;
    }

    public void deleteByDn(LDAPConnection conn, String dn) {
        run(() -> conn.delete(dn));
    }

    /**
     * The server refuses adding a value already present, and the failure surfaces as
     * LDAPRuntimeException.
     */
    public void addMember(LDAPConnection conn, String subjectDn, String memberDn, String memberAttr) {
        run(() -> conn.modify(subjectDn, new Modification(ModificationType.ADD, memberAttr, memberDn)));
    }

    /**
     * The server refuses deleting a value that is absent, and the failure surfaces as
     * LDAPRuntimeException.
     */
    public void deleteMember(LDAPConnection conn, String subjectDn, String memberDn, String memberAttr) {
        run(() -> conn.modify(subjectDn, new Modification(ModificationType.DELETE, memberAttr, memberDn)));
    }

    private static ObjectClassDefinition getObjectClass(Schema schema, String objectClass) {
        // A server that gives no schema is reported as a missing class rather than a
        // NullPointerException.
        ObjectClassDefinition definition = schema == null ? null : schema.getObjectClass(objectClass);
        if (definition == null) {
            throw new BusinessException("Ldap的schema中没有对象类[{0}]", objectClass);
        }
        return definition;
    }

    private static List<String> names(Collection<AttributeTypeDefinition> types) {
        List<String> names = new ArrayList<>();
        for (AttributeTypeDefinition type : types) {
            for (String name : type.getNames()) {
                // Lower-cased because LDAP attribute names ignore case, so later lookups match
                // names written any way.
                names.add(name.toLowerCase());
            }
        }
        return names;
    }

    /**
     * The attribute name without its ":N" suffix, lower-cased.
     */
    private static String attrName(String name) {
        // "mail:2" gives "mail", and "Mail" gives "mail".
        int index = name.indexOf(':');
        return (index < 0 ? name : name.substring(0, index)).toLowerCase();
    }

    /**
     * The record's non-empty values of each attribute, the "name:N" values gathered under name.
     */
    private static Map<String, List<String>> values(String[] attrNames, FieldMap record) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String name : attrNames) {
            // The key is created even when the record has no value. An attribute that is mapped
            // but empty therefore still appears, with an empty list, which modifyEntry needs in
            // order to remove it. The LinkedHashMap keeps first-mention order.
            List<String> attrValues = values.computeIfAbsent(attrName(name), key -> new ArrayList<>());
            String value = record.get(name);
            // A value repeated across "name:N" fields is kept once.
            if (StringUtil.isNotEmpty(value) && !attrValues.contains(value)) {
                attrValues.add(value);
            }
        }
        return values;
    }

    private static String dn(String rdnAttr, FieldMap record, String containerDn) {
        // Recursion through parents: qa under rd under hq gives ou=qa,ou=rd,ou=hq,<container>.
        // Parents must not form a cycle, or the recursion does not end.
        String parentDn = record.getParent() == null ? containerDn : dn(rdnAttr, record.getParent(), containerDn);
        return LdapHelper.createDn(rdnAttr, record.get(rdnAttr), parentDn);
    }
}
