/*
 * Models an XML mapping document through JAXB: four run options as attributes of the root element,
 * then wrapped lists of table mappings, SQL command texts and select queries. A table mapping
 * points at its data through a file path or two source flags, with optional Azure and directory
 * mapping elements. The directory mapping's search options return their filter, attributes and key
 * in lower case. Each select query pairs its text with an import target that is resolved to an
 * ImportType constant only when read.
 */
package com.albenex.pss.user.importer.tool.model.db;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseMapping {

    /**
     * These are root attributes: an absent boolean attribute stays false and an absent dumpFileDir
     * stays null.
     */
    @XmlAttribute()
    private String dumpFileDir;
    @XmlAttribute()
    private boolean interactiveMode;
    @XmlAttribute()
    private boolean printTableData;
    @XmlAttribute()
    private boolean dryRunMode;
    /**
     * Each list is read from a wrapper element holding repeated child elements, for example
     * <tableMappings><tableMapping …/></tableMappings>.
     */
    @XmlElementWrapper(name = "tableMappings")
    @XmlElement(name = "tableMapping")
    private List<TableMapping> tableMappings;
    @XmlElementWrapper(name = "sqlCommands")
    @XmlElement(name = "sqlCommand")
    private List<SqlCommand> sqlCommands;
    @XmlElementWrapper(name = "selectQueries")
    @XmlElement(name = "selectQuery")
    private List<SelectQuery> selectQueries;

    public String getDumpFileDir() {
        return dumpFileDir;
    }

    public boolean getInteractiveMode() {
        return interactiveMode;
    }

    public boolean getPrintTableData() {
        return printTableData;
    }

    public boolean isDryRunMode() {
        return dryRunMode;
    }

    public List<TableMapping> getTableMappings() {
        return tableMappings;
    }

    public List<SqlCommand> getSqlCommands() {
        return sqlCommands;
    }

    public List<SelectQuery> getSelectQueries() {
        return selectQueries;
    }

    /**
     * Both source flags are plain attributes, and nothing in this class ties a flag to the
     * presence of its matching mapping element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TableMapping {
        @XmlAttribute()
        private String name;
        @XmlAttribute()
        private String fromFilePath;
        @XmlAttribute()
        private boolean fromAzureActiveDirectory;
        @XmlAttribute()
        private boolean fromLocalActiveDirectory;
        @XmlElement()
        private AzureMapping azureMapping;
        @XmlElement()
        private ActiveDirectoryMapping activeDirectoryMapping;

        public String getName() {
            return name;
        }

        public String getFromFilePath() {
            return fromFilePath;
        }

        public boolean isFromAzureActiveDirectory() {
            return fromAzureActiveDirectory;
        }

        public boolean isFromLocalActiveDirectory() {
            return fromLocalActiveDirectory;
        }

        public AzureMapping getAzureMapping() {
            return azureMapping;
        }

        public ActiveDirectoryMapping getActiveDirectoryMapping() {
            return activeDirectoryMapping;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SqlCommand {
        @XmlValue()
        private String sqlCommand;

        public String getSqlCommand() {
            return sqlCommand;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AzureMapping {
        @XmlElement()
        private String memberQuery;
        @XmlElement()
        private String groupQuery;
        @XmlElement()
        private String userQuery;

        public String getMemberQuery() {
            return memberQuery;
        }

        public String getGroupQuery() {
            return groupQuery;
        }

        public String getUserQuery() {
            return userQuery;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ActiveDirectoryMapping {
        @XmlElement()
        private String searchBase;
        @XmlElement()
        private SearchOption groupSearchOption;
        @XmlElement()
        private SearchOption userSearchOption;

        public String getSearchBase() {
            return searchBase;
        }

        public SearchOption getGroupSearchOption() {
            return groupSearchOption;
        }

        public SearchOption getUserSearchOption() {
            return userSearchOption;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SearchOption {
        @XmlAttribute()
        private String filter;
        @XmlAttribute()
        private String attributes;
        @XmlAttribute()
        private String primaryKey;

        /**
         * Each getter lower-cases on every call using the JVM default locale; an attribute left
         * out of the XML is null here, and the call then throws NullPointerException.
         */
        public String getFilter() {
            return filter.toLowerCase();
        }

        public String getAttributes() {
            return attributes.toLowerCase();
        }

        public String getPrimaryKey() {
            return primaryKey.toLowerCase();
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SelectQuery {
        /**
         * Holds a target name such as users or users_wifi, which getImportInto matches without
         * regard to case.
         */
        @XmlAttribute()
        private String importInto;
        /**
         * The query text is the element body, paired with the importInto attribute above.
         */
        @XmlValue()
        private String selectQuery;

        /**
         * Each predicate tests for exactly one constant, so callers can branch without comparing
         * enum values themselves.
         */
        public enum ImportType {
            USERS, GROUPS, ROLES, RELATIONSHIPS, USERS_WIFI;

            public boolean isUsersData() {
                return this == ImportType.USERS;
            }

            public boolean isGroupsData() {
                return this == ImportType.GROUPS;
            }

            public boolean isRolesData() {
                return this == ImportType.ROLES;
            }

            public boolean isRelationshipsData() {
                return this == ImportType.RELATIONSHIPS;
            }

            public boolean isUserWifiData() {
                return this == ImportType.USERS_WIFI;
            }

        }

        public ImportType getImportInto() {
            // Upper-cases the attribute in the default locale and then looks it up by constant
            // name: "Users_Wifi" becomes USERS_WIFI. A name with no matching constant, such as
            // "user", throws IllegalArgumentException, and a missing attribute throws
            // NullPointerException.
            return ImportType.valueOf(importInto.toUpperCase());
        }

        public String getSelectQuery() {
            return selectQuery;
        }

    }
}
