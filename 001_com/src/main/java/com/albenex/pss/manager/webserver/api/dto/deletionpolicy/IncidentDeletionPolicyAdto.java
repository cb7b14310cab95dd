/*
 * Holds incident deletion settings as public fields: a configuration type, a selected category
 * field name, two String-keyed maps of restrictions, two display-name maps, a retention
 * restriction and two boolean flags. The name field and the four maps start non-null and empty,
 * while configurationType and incidentRetentionPeriod start null and the flags start false. The
 * class only stores these values; toString, equals and hashCode each cover all nine fields, so two
 * instances with the same settings compare equal and hash alike.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class IncidentDeletionPolicyAdto {

    public IncidentDeletionPolicy.ConfigurationType configurationType;

    /**
     * Starts as an empty string rather than null, so a fresh instance prints with empty quotes.
     */
    public String selectedIncidentCategoryFieldName = "";

    /**
     * Declared as LinkedHashMap, so iteration and toString follow the insertion order of the outer
     * keys. The order inside each inner map depends on the map that was put in.
     */
    public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionPolicies = new LinkedHashMap<>();

    /**
     * A plain HashMap, so its iteration order is unspecified, unlike the category-specific map
     * above.
     */
    public Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionPolicies = new HashMap<>();

    public Map<String, String> categoryDisplayNames = new HashMap<>();

    public Map<String, Map<String, String>> categoryValueDisplayNames = new HashMap<>();

    public IncidentDeleteRestriction incidentRetentionPeriod;

    public boolean incidentRetentionDefinedByAutoDeleteField;

    public boolean notifyWhenIncidentsNearDeletion;

    @Override
    public String toString() {
        // Quotes only the category field name. The maps print through their own toString, the
        // linked one in insertion order.
        return "IncidentDeletionPolicyAdto{" +
                "configurationType=" + configurationType +
                ", selectedIncidentCategoryFieldName='" + selectedIncidentCategoryFieldName + '\'' +
                ", incidentCategorySpecificDeletionPolicies=" + incidentCategorySpecificDeletionPolicies +
                ", incidentCategoryDefaultDeletionPolicies=" + incidentCategoryDefaultDeletionPolicies +
                ", categoryDisplayNames=" + categoryDisplayNames +
                ", categoryValueDisplayNames=" + categoryValueDisplayNames +
                ", incidentRetentionPeriod=" + incidentRetentionPeriod +
                ", incidentRetentionDefinedByAutoDeleteField=" + incidentRetentionDefinedByAutoDeleteField +
                ", notifyWhenIncidentsNearDeletion=" + notifyWhenIncidentsNearDeletion +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IncidentDeletionPolicyAdto)) return false;
        IncidentDeletionPolicyAdto that = (IncidentDeletionPolicyAdto) o;
        // Compares the two booleans and the enum with ==, which holds for enum constants, and the
        // rest with Objects.equals. Objects.equals treats two nulls as equal and compares maps by
        // their entries, so a LinkedHashMap equals a HashMap with the same entries in a different
        // order.
        return incidentRetentionDefinedByAutoDeleteField == that.incidentRetentionDefinedByAutoDeleteField && notifyWhenIncidentsNearDeletion == that.notifyWhenIncidentsNearDeletion && configurationType == that.configurationType && Objects.equals(selectedIncidentCategoryFieldName, that.selectedIncidentCategoryFieldName) && Objects.equals(incidentCategorySpecificDeletionPolicies, that.incidentCategorySpecificDeletionPolicies) && Objects.equals(incidentCategoryDefaultDeletionPolicies, that.incidentCategoryDefaultDeletionPolicies) && Objects.equals(categoryDisplayNames, that.categoryDisplayNames) && Objects.equals(categoryValueDisplayNames, that.categoryValueDisplayNames) && Objects.equals(incidentRetentionPeriod, that.incidentRetentionPeriod);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares. A map's hash is the sum of its entry
        // hashes, so insertion order does not change the result, and changing any map after use as
        // a hash key changes the hash.
        return Objects.hash(configurationType, selectedIncidentCategoryFieldName, incidentCategorySpecificDeletionPolicies, incidentCategoryDefaultDeletionPolicies, categoryDisplayNames, categoryValueDisplayNames, incidentRetentionPeriod, incidentRetentionDefinedByAutoDeleteField, notifyWhenIncidentsNearDeletion);
    }
}
