/*
 * Reads users, groups and group memberships from an LDAP directory over one authenticated
 * LdapContext and collects them as JSON objects in an ActiveDirectoryResponse. fetchUsersAndGroups
 * runs the group search page by page and turns each result into a JsonObject. Members of each
 * result are then gathered in one of two ways: from its "member" values through
 * processGroupMembers and fetchMembers, or, when "member" is not selected, by a memberOf search in
 * fetchMembersOf. Both paths recurse into nested groups and use the groups list to stop on groups
 * already seen. Paging state lives on the shared context, so every search first resets the request
 * controls with setPagedResultsControl(null), and hasMorePages reads the response controls of
 * whichever search ran last.
 */
package com.albenex.pss.user.importer.tool.readers.ad;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.errors.UserImportException;
import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.readers.azure.ActiveDirectoryResponse;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import static com.albenex.pss.user.importer.tool.web.client.util.StringsUtil.isEmpty;
import static com.google.common.collect.ObjectArrays.concat;
import static java.util.Arrays.asList;
import static org.apache.commons.collections4.IteratorUtils.toArray;
import static org.apache.commons.collections4.list.UnmodifiableList.unmodifiableList;

/**
 * A reader for fetching data from local Active Directory
 */

public class LocalActiveDirectoryReader {

    /**
     * Sorts a result by its objectClass values; getType returns null when neither kind matches.
     */
    private enum ObjectType {USER, GROUP}

    private static final Log LOG = Log.makeLog();
    private static final int DEFAULT_PAGE_SIZE = 500;
    /**
     * Width of one ranged slice of the member attribute: index 0 covers values 0-1499, index 1500
     * covers 1500-2999.
     */
    private static final int GROUP_MEMBER_LIMIT = 1500;
    private static final String OBJECT_CLASS_ATTRIBUTE = "objectClass";
    private static final String DEFAULT_FILTER = "(objectClass=*)";
    /**
     * These names, and the user names below, are matched as substrings of the comma-joined
     * objectClass string, not as whole values.
     */
    private static final List<String> POSSIBLE_GROUP_OBJECT_CLASS = unmodifiableList(asList("group", "groupOfNames", "groupType", "members"));
    private static final List<String> POSSIBLE_USER_OBJECT_CLASS = unmodifiableList(asList("person", "user", "inetOrgPerson", "organizationalPerson"));

    private final DataValidator dataValidator;
    private final LdapContext ldapContext;
    private final int pageSize;

    public LocalActiveDirectoryReader(State userImportState) throws NamingException {
        final Configuration configuration = userImportState.getConfiguration();
        final LocalActiveDirectory localActiveDirectory = configuration.getLocalActiveDirectory();
        this.dataValidator = new DataValidator(userImportState);
        this.ldapContext = AuthenticationProvider.authenticate(configuration);
        // A configured page size of zero or less falls back to 500.
        this.pageSize = localActiveDirectory.getPageSize() > 0 ? localActiveDirectory.getPageSize() : DEFAULT_PAGE_SIZE;
    }

    /**
     * Results go to users when the type is USER and to groups otherwise, so objects of unknown
     * type end up among the groups. The context is closed before returning, so each reader
     * instance serves one fetch.
     */
    public ActiveDirectoryResponse fetchUsersAndGroups(
            DatabaseMapping.ActiveDirectoryMapping fetchQueries) throws NamingException, UserImportException, IOException {
        if (fetchQueries.getGroupSearchOption() == null || fetchQueries.getUserSearchOption() == null) {
            throw new NamingException("Search options are mandatory");
        }
        final DatabaseMapping.SearchOption groupSearchOption = fetchQueries.getGroupSearchOption();
        final String[] groupSelectAttributes = parseSelectAttributes(groupSearchOption);
        final String[] memberSelectAttributes = parseSelectAttributes(fetchQueries.getUserSearchOption());
        // Set differences of the two select lists; they are used later to strip group-only
        // properties from users and user-only properties from groups.
        final String[] onlyGroupAttr = getAttributesDiff(groupSelectAttributes, memberSelectAttributes);
        final String[] onlyUserAttr = getAttributesDiff(memberSelectAttributes, groupSelectAttributes);
        final String[] allSelectAttributes = concat(groupSelectAttributes, memberSelectAttributes, String.class);
        // This is a substring test on the raw comma-separated attribute string, so any listed name
        // containing "member" turns on member expansion.
        final boolean searchByMember = groupSearchOption.getAttributes().contains("member");
        final boolean fetchAllAttributes = groupSearchOption.getAttributes().contains("*");
        NamingEnumeration<SearchResult> response;
        final ActiveDirectoryResponse activeDirectoryResponse = new ActiveDirectoryResponse();


        // Starts paging from the first page; a search left over on the context could otherwise
        // leave a stale cookie.
        setPagedResultsControl(null);
        do {
            response = ldapContext.search(fetchQueries.getSearchBase(), generateSearchFilter(groupSearchOption.getFilter()),
                    buildSearchControl(groupSelectAttributes));
            LOG.info("Retrieving information from '" + fetchQueries.getSearchBase() + "'...");
            while (response.hasMoreElements()) {

                final SearchResult searchResult = response.next();
                final Attributes resultAttributes = searchResult.getAttributes();
                final String[] allAttributes = toArray(resultAttributes.getIDs().asIterator(), String.class);
                dataValidator.checkIfAttributesHaveId(resultAttributes, allAttributes, groupSearchOption.getPrimaryKey());

                final JsonObject userOrGroup = new JsonObject();
                // With "*" every attribute the server returned is copied; otherwise only the
                // selected ones are.
                final String[] attributesId = fetchAllAttributes ? allAttributes : groupSelectAttributes;
                for (String attribute : attributesId) {
                    // The selected "member" was rewritten to "member;range=0-1499" by
                    // parseSelectAttributes, which is why names starting with "member;" also
                    // qualify.
                    if (searchByMember && (attribute.equalsIgnoreCase("member") || attribute.toLowerCase().startsWith("member;"))) {
                        processGroupMembers(activeDirectoryResponse, fetchQueries, allSelectAttributes, resultAttributes, groupSearchOption.getPrimaryKey(), onlyGroupAttr, onlyUserAttr, 0);
                    } else {
                        Attribute resultAttribute = resultAttributes.get(attribute);
                        if (resultAttribute == null || resultAttribute.size() == 0) {
                            continue;
                        }
                        processAttributeValue(userOrGroup, attribute, resultAttribute);
                    }
                }

                if (!searchByMember) {
                    // Without member expansion, members are found instead by searching for objects
                    // whose memberOf matches this result's values.
                    fetchMembersOf(activeDirectoryResponse, fetchQueries, allSelectAttributes, userOrGroup, onlyGroupAttr, onlyUserAttr);
                }

                final ObjectType type = getType(userOrGroup);
                if (type == ObjectType.USER) {
                    activeDirectoryResponse.users.add(userOrGroup);
                    continue;
                }
                activeDirectoryResponse.groups.add(userOrGroup);
            }
        } while (hasMorePages());
        ldapContext.close();
        return activeDirectoryResponse;
    }

    /**
     * Reads one member slice starting at range, records a group_id/member_id row for each value,
     * then loads those members. If the ranged name is absent it falls back to plain "member" and
     * stops after that pass. Otherwise it recurses on the same attributes with range advanced by
     * the count read: 1500 values at range 0 lead to a lookup of "member;range=1500-2999".
     */
    private void processGroupMembers(ActiveDirectoryResponse activeDirectoryResponse, DatabaseMapping.ActiveDirectoryMapping fetchQueries, String[] selectAttributes, Attributes resultAttributes
            , String groupIdentifier, String[] onlyGroupAttr, String[] onlyUserAttr, int range) throws NamingException, IOException {
        boolean hasRange = true;
        Attribute membersAttribute = resultAttributes.get(generateMemberStringAttribute(range));
        if (membersAttribute == null || membersAttribute.size() == 0) {
            hasRange = false;
            membersAttribute = resultAttributes.get("member");
            if (membersAttribute == null || membersAttribute.size() == 0) {
                return;
            }
        }
        int membersCount = 0;
        final StringBuilder usersIdentifiers = new StringBuilder();
        final NamingEnumeration<?> membersResult = membersAttribute.getAll();
        while (membersResult.hasMoreElements()) {
            final JsonObject mappedMember = new JsonObject();
            // Only the value of the first RDN is kept, so "CN=Jane,OU=x" gives "Jane"; member_id
            // is that value, not the full DN.
            final String parsedMemberName = getAttributeValue("" + membersResult.next());
            mappedMember.addProperty("member_id", parsedMemberName);
            // group_id is the first value of the group's primary-key attribute.
            mappedMember.addProperty("group_id", "" + resultAttributes.get(groupIdentifier).get());
            activeDirectoryResponse.groupMembers.add(mappedMember);
            final String escapedMemberName = escapeFilterValue(parsedMemberName);
            // A member may be a user or a nested group, so one clause for each primary key is
            // added. For "CN=Jane,OU=x" with keys sAMAccountName and cn, this gives
            // "(sAMAccountName=Jane)(cn=Jane)".
            usersIdentifiers.append("(").append(fetchQueries.getUserSearchOption().getPrimaryKey()).append("=").append(escapedMemberName).append(")");
            usersIdentifiers.append("(").append(fetchQueries.getGroupSearchOption().getPrimaryKey()).append("=").append(escapedMemberName).append(")");
            membersCount++;
        }
        fetchMembers(activeDirectoryResponse, fetchQueries, buildSearchControl(selectAttributes), selectAttributes, usersIdentifiers.toString(), onlyGroupAttr, onlyUserAttr);
        if (hasRange) {
            processGroupMembers(activeDirectoryResponse, fetchQueries, selectAttributes, resultAttributes, groupIdentifier, onlyGroupAttr, onlyUserAttr, range + membersCount);
        }
    }

    /**
     * Searches for the objects named by the OR clauses from processGroupMembers, limited by the
     * user search filter, and adds them to users or groups. Groups found here are expanded in turn
     * from their own member values.
     */
    private void fetchMembers(ActiveDirectoryResponse activeDirectoryResponse, DatabaseMapping.ActiveDirectoryMapping fetchQueries, SearchControls searchCtls,
                              String[] selectAttributes, String membersIdentifiers, String[] onlyGroupAttr, String[] onlyUserAttr) throws NamingException, IOException {
        final String userIdentifier = "(|(" + membersIdentifiers + "))";
        final String filter = "(&(" + generateSearchFilter(fetchQueries.getUserSearchOption().getFilter()) + ")" + userIdentifier + ")";
        setPagedResultsControl(null);
        do {
            final NamingEnumeration<SearchResult> response = ldapContext.search(fetchQueries.getSearchBase(), filter, searchCtls);
            // A single search returns the union of user and group attributes, so properties are
            // trimmed by type unless "*" was requested on either side.
            final boolean fetchAllAttributes = fetchQueries.getUserSearchOption().getAttributes().contains("*") || fetchQueries.getGroupSearchOption().getAttributes().contains("*");
            while (response.hasMoreElements()) {
                final JsonObject member = new JsonObject();
                final SearchResult searchResult = response.next();
                final Attributes resultAttributes = searchResult.getAttributes();
                String[] allAttributes = toArray(resultAttributes.getIDs().asIterator(), String.class);
                dataValidator.checkIfAttributesHaveId(resultAttributes, allAttributes, fetchQueries.getUserSearchOption().getPrimaryKey());
                final String[] attributesId = fetchAllAttributes ? allAttributes : selectAttributes;
                for (String attribute : attributesId) {
                    Attribute resultAttribute = resultAttributes.get(attribute);
                    if (resultAttribute == null || resultAttribute.size() == 0) {
                        continue;
                    }
                    processAttributeValue(member, attribute, resultAttribute);
                }
                final ObjectType type = getType(member);
                if (type == ObjectType.USER) {
                    if (!fetchAllAttributes) {
                        removeProperties(onlyGroupAttr, member);
                    }
                    activeDirectoryResponse.users.add(member);
                } else if (type == ObjectType.GROUP) {
                    if (!fetchAllAttributes) {
                        removeProperties(onlyUserAttr, member);
                    }
                    //Detects circular group membership
                    if (!activeDirectoryResponse.groups.contains(member)) {
                        activeDirectoryResponse.groups.add(member);
                        // Range starts at 0 again because this is a different group with its own
                        // member attribute.
                        processGroupMembers(activeDirectoryResponse, fetchQueries, selectAttributes, resultAttributes, fetchQueries.getGroupSearchOption().getPrimaryKey(), onlyGroupAttr, onlyUserAttr, 0);
                    } else {
                        LOG.warn("Detected circular group membership. '%s'", member.get(fetchQueries.getGroupSearchOption().getPrimaryKey()).getAsString());
                    }
                    activeDirectoryResponse.groups.add(member);
                }
            }
        } while (hasMorePages());
    }

    /**
     * Finds the direct members of one group by a memberOf search and records a group_id/member_id
     * row for each. Nested groups found this way are searched again with their own JSON object.
     * Returns early with a log line when the first page holds no match.
     */
    private void fetchMembersOf(ActiveDirectoryResponse activeDirectoryResponse, DatabaseMapping.ActiveDirectoryMapping fetchQueries,
                                String[] selectAttributes, JsonObject group, String[] onlyGroupAttr, String[] onlyUserAttr) throws NamingException, IOException {
        final String filter = "(&(" + generateSearchFilter(fetchQueries.getUserSearchOption().getFilter()) + ")" + generateMemberOfFilter(group) + ")";
        setPagedResultsControl(null);
        do {
            NamingEnumeration<SearchResult> response = ldapContext.search(fetchQueries.getSearchBase(), filter, buildSearchControl(selectAttributes));
            // The group's identifier is read from its primary-key property, so the group object
            // must already hold that key.
            final String groupIdentifier = group.get(fetchQueries.getGroupSearchOption().getPrimaryKey()).getAsString();
            final boolean fetchAllAttributes = fetchQueries.getUserSearchOption().getAttributes().contains("*") || fetchQueries.getGroupSearchOption().getAttributes().contains("*");
            LOG.trace("Searching members of '%s' using '%s' as filter", groupIdentifier, filter);
            if (!response.hasMoreElements()) {
                LOG.info("Members of '%s' could not be found using '%s' as search filter", groupIdentifier, filter);
                return;
            }
            while (response.hasMoreElements()) {
                final SearchResult searchResult = response.next();
                final Attributes resultAttributes = searchResult.getAttributes();
                final String[] attributesId = fetchAllAttributes ? toArray(resultAttributes.getIDs().asIterator(), String.class) : selectAttributes;
                dataValidator.checkIfAttributesHaveId(resultAttributes, attributesId, fetchQueries.getUserSearchOption().getPrimaryKey());
                final JsonObject member = new JsonObject();
                for (String attribute : attributesId) {
                    Attribute resultAttribute = resultAttributes.get(attribute);
                    if (resultAttribute == null || resultAttribute.size() == 0) {
                        continue;
                    }
                    processAttributeValue(member, attribute, resultAttribute);
                }
                final ObjectType type = getType(member);
                JsonObject mappedMember = new JsonObject();
                // Users are identified by the user primary key, and groups or objects of unknown
                // type by the group primary key.
                final String memberIdentifier = type == ObjectType.USER ? fetchQueries.getUserSearchOption().getPrimaryKey() : fetchQueries.getGroupSearchOption().getPrimaryKey();
                mappedMember.addProperty("member_id", member.get(memberIdentifier).getAsString());
                mappedMember.addProperty("group_id", groupIdentifier);
                activeDirectoryResponse.groupMembers.add(mappedMember);
                if (type == ObjectType.USER) {
                    if (!fetchAllAttributes) {
                        removeProperties(onlyGroupAttr, member);
                    }
                    activeDirectoryResponse.users.add(member);
                } else if (type == ObjectType.GROUP) {
                    if (!fetchAllAttributes) {
                        removeProperties(onlyUserAttr, member);
                    }
                    //Detects circular group membership
                    if (!activeDirectoryResponse.groups.contains(member)) {
                        activeDirectoryResponse.groups.add(member);
                        fetchMembersOf(activeDirectoryResponse, fetchQueries, selectAttributes, member, onlyGroupAttr, onlyUserAttr);
                    } else {
                        LOG.warn("Detected circular group membership. '%s'", member.get(memberIdentifier).getAsString());
                    }
                }
            }
        } while (hasMorePages());
    }

    /**
     * The objectClass property is the comma-joined string from processAttributeValue, for example
     * "top,person,organizationalPerson,user,", which contains "person" and so gives USER. User
     * names are tested first, so an object that matches both lists counts as a user.
     */
    private ObjectType getType(JsonObject adObject) {
        final String memberType = adObject.get(OBJECT_CLASS_ATTRIBUTE).getAsString();
        if (POSSIBLE_USER_OBJECT_CLASS.stream().anyMatch(memberType::contains))
            return ObjectType.USER;
        if (POSSIBLE_GROUP_OBJECT_CLASS.stream().anyMatch(memberType::contains))
            return ObjectType.GROUP;
        LOG.info("Type of '" + adObject + "' could not be determined");
        return null;
    }

    private SearchControls buildSearchControl(String[] selectAttributes) {
        final SearchControls searchCtls = new SearchControls();
        // Subtree scope searches the whole tree below the search base, not only its direct
        // children.
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(selectAttributes);
        return searchCtls;
    }

    /**
     * Splits the comma-separated attribute list and always appends objectClass, which getType
     * needs for every result. Only the first "member" entry is replaced, by its first ranged name
     * "member;range=0-1499". Trimming stops at that entry.
     */
    private String[] parseSelectAttributes(DatabaseMapping.SearchOption searchOption) throws UserImportException {
        if (isEmpty(searchOption.getAttributes())) {
            throw new UserImportException("Select attributes cannot be empty");
        }
        final String selectAttributes = searchOption.getAttributes() + "," + OBJECT_CLASS_ATTRIBUTE;
        final String[] attributes = selectAttributes.split(",");
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = attributes[i].trim();
            if (attributes[i].equalsIgnoreCase("member")) {
                attributes[i] = generateMemberStringAttribute(0);
                break;
            }
        }
        return attributes;
    }

    //
    // PRIVATE UTIL METHODS
    //


    private void processAttributeValue(JsonObject userOrGroup, String attribute, Attribute resultAttribute) throws NamingException {
        int attributeValueCount = 0;
        NamingEnumeration<?> attributeValues = resultAttribute.getAll();
        final boolean hasMultipleValues = resultAttribute.size() > 1;
        final boolean isObjectClassAttribute = OBJECT_CLASS_ATTRIBUTE.equals(attribute);
        final StringBuilder objectClassValues = new StringBuilder();
        String propertyName = attribute;
        while (attributeValues.hasMoreElements()) {
            final String attrValue = "" + attributeValues.next();
            if (!isObjectClassAttribute) {
                if (hasMultipleValues) {
                    propertyName = attribute + "_" + attributeValueCount++;
                }
                userOrGroup.addProperty(propertyName.toLowerCase(), attrValue);
            } else {
                objectClassValues.append(attrValue).append(",");
            }
        }
        if (isObjectClassAttribute) {
            // propertyName is never renamed for objectClass, so the key stays exactly
            // "objectClass", which getType reads.
            userOrGroup.addProperty(propertyName, objectClassValues.toString());
        }
    }

    /**
     * Strings without "=" are returned unchanged, as are strings LdapName cannot parse.
     */
    private String getAttributeValue(String attribute) {
        if (isEmpty(attribute)) {
            return "";
        }
        if (attribute.contains("=")) {
            // This keeps only the value of the first RDN; the rest of the name is dropped.
            try {
                final LdapName name = new LdapName(attribute);
                // LdapName numbers its RDNs from the right, so index size()-1 is the leftmost RDN.
                return "" + name.getRdn(name.size() - 1).getValue();
            } catch (InvalidNameException e) {
                return attribute;
            }
        }
        return attribute;
    }

    private String generateMemberStringAttribute(int index) {
        return "member;range=" + index + "-" + (index + GROUP_MEMBER_LIMIT - 1);
    }

    /**
     * An empty filter yields "(objectClass=*)". A filter such as "objectClass=group" is wrapped as
     * "(|(objectClass=group))", so callers pass filters without their outer parentheses.
     */
    private String generateSearchFilter(String... searchFilters) {
        if (searchFilters.length == 0) {
            return DEFAULT_FILTER;
        }
        boolean hasFilters = false;
        final StringBuilder filterBuilder = new StringBuilder();
        filterBuilder.append("(|(");
        for (String searchFilter : searchFilters) {
            if (!isEmpty(searchFilter)) {
                filterBuilder.append(searchFilter);
                hasFilters = true;
            }
        }
        filterBuilder.append("))");
        return hasFilters ? filterBuilder.toString() : DEFAULT_FILTER;
    }

    /**
     * Every property value of the group object becomes one OR clause. For {cn: "Sales"} this gives
     * "(|(memberOf=Sales))".
     */
    private String generateMemberOfFilter(JsonObject group) {
        final StringBuilder memberOf = new StringBuilder("(|");
        group.entrySet().forEach(entry -> {
            memberOf.append("(memberOf=").append(escapeFilterValue(entry.getValue().getAsString())).append(")");
        });
        memberOf.append(")");
        return memberOf.toString();
    }

    // Escapes the characters that have a special meaning in an LDAP filter value (RFC 4515)
    private String escapeFilterValue(String value) {
        final StringBuilder escaped = new StringBuilder();
        // Example: "a*(b)" becomes "a\2a\28b\29".
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void removeProperties(String[] properties, JsonObject jsonObject) {
        for (String property : properties) {
            // Names are removed exactly as given, and a name that is absent is simply skipped.
            jsonObject.remove(property);
        }
    }

    /**
     * Order is lost through the hash sets. For {cn, objectClass, x} minus {cn, objectClass}, the
     * result is {x}.
     */
    private String[] getAttributesDiff(String[] firstAttributes, String[] secondAttributes) {
        final Set<String> parsedFirstAttributes = Sets.newHashSet(firstAttributes);
        final Set<String> parsedSecondAttributes = Sets.newHashSet(secondAttributes);
        parsedFirstAttributes.removeAll(parsedSecondAttributes);
        return parsedFirstAttributes.toArray(String[]::new);
    }

    /**
     * Returns false when the last search sent back no paged-results control or a null cookie,
     * which marks the final page. Otherwise it sets the cookie as the request control for the next
     * search on the context.
     */
    private boolean hasMorePages() throws NamingException, IOException {
        Control[] responseControls = ldapContext.getResponseControls();
        byte[] cookie = null;
        if (responseControls != null) {
            for (Control responseControl : responseControls) {
                if (responseControl instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc =
                            (PagedResultsResponseControl) responseControl;
                    cookie = prrc.getCookie();
                }
            }
        }
        if (cookie == null) {
            return false;
        }
        LOG.info("Processing next page...");
        setPagedResultsControl(cookie);
        return true;
    }

    private void setPagedResultsControl(byte[] cookie) throws IOException, NamingException {
        if (cookie == null) {
            // Criticality true makes the server reject the search if it does not support paging,
            // rather than ignore the control.
            ldapContext.setRequestControls(new Control[]{new PagedResultsControl(pageSize, true)});
        } else {
            ldapContext.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, true)});
        }
    }

}
