/*
 * Serializable row for incident lists, built from query columns whose Number and Boolean wrappers
 * are normalised to primitives. Custom field values and clip rows are added afterwards through
 * addFieldValue and addClip. getFieldValue computes derived fields from the core columns and reads
 * all other fields from the name-keyed map. Equality and hash code depend on id alone.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IncidentSummary implements Serializable {
   private static final long serialVersionUID = 1L;
   public Long id;
   public String signature;
   public int numClips;
   public Date creationTimeStamp;
   public Date editTimeStamp;
   public Date deletionTimeStamp;
   public String ownerName;
   public String ownerUsername;
   public boolean restricted;
   public int userRelationship;
   /**
    * The map is keyed by field name, not by the CustomField object, and addFieldValue overwrites
    * an existing entry with the same name.
    */
   public Map<String, Variant> fieldValues;
   public List<IncidentDao.IncidentClipRow> clips;

   public IncidentControlState controlState;

   /**
    * The no-argument constructor leaves fieldValues, clips and controlState null.
    */
   protected IncidentSummary() {
   }

   /**
    * Null id stays null, null counts become 0 and null restricted becomes false. ownerName is
    * combined from username and display name by PssUserOrGroup.toName.
    */
   public IncidentSummary(Number id,
                          String signature,
                          Date creationTimeStamp,
                          Date editTimeStamp,
                          Date deletionTimeStamp,
                          String ownerUsername,
                          String ownerDisplayName,
                          Number numClips,
                          Boolean restricted,
                          Number controlState,
                          Number userRelationship) {
      this.id = id == null ? null : id.longValue();
      this.signature = signature;
      this.creationTimeStamp = creationTimeStamp;
      this.editTimeStamp = editTimeStamp;
      this.deletionTimeStamp = deletionTimeStamp;
      ownerName = PssUserOrGroup.toName(ownerUsername,
                                        ownerDisplayName);
      this.ownerUsername = ownerUsername;
      this.numClips = numClips == null ? 0 : numClips.intValue();
      this.restricted = restricted != null && restricted;
      this.userRelationship = userRelationship == null ? 0 : userRelationship.intValue();
      fieldValues = new HashMap<>();
      clips = new ArrayList<>();
      // controlState is an ordinal into IncidentControlState.values(). A null value throws
      // NullPointerException, an out-of-range one throws ArrayIndexOutOfBoundsException, and
      // reordering the enum changes the mapping.
      this.controlState = IncidentControlState.values()[controlState.intValue()];
   }

   /**
    * ownerName is passed where the display name goes, so the copy's ownerName is recomputed by
    * toName. The copy starts with empty fieldValues and clips because only the constructor columns
    * are carried over.
    */
   public IncidentSummary copy() {
      return new IncidentSummary(id,
                                 signature,
                                 creationTimeStamp,
                                 editTimeStamp,
                                 deletionTimeStamp,
                                 ownerUsername,
                                 ownerName,
                                 numClips,
                                 restricted,
                                 controlState.ordinal(),
                                 userRelationship);
   }

   public boolean isDeleted() {
      return this.deletionTimeStamp != null;
   }

   /**
    * The ids are listed in iteration order and include null for unsaved summaries.
    */
   public static List<Long> getIds(Collection<IncidentSummary> incidents) {
      List<Long> ids = new ArrayList<>(incidents.size());
      for (IncidentSummary i : incidents) {
         ids.add(i.id);
      }
      return ids;
   }

   @Override
   public int hashCode() {
      return ObjectUtil.hashCode(id);
   }

   /**
    * Two summaries with null ids are equal to each other, and hashCode hashes the same id, which
    * keeps both methods consistent.
    */
   @Override
   public boolean equals(Object object) {
      if (object instanceof IncidentSummary) {
         IncidentSummary other = (IncidentSummary)object;
         if (this.id == null) {
            return other.id == null;
         } else {
            return this.id.equals(other.id);
         }
      } else {
         return false;
      }
   }

   /**
    * Derived fields bypass the map. Any other field returns null when no value was added under its
    * name.
    */
   public Variant getFieldValue(CustomField field) {
      if (field.isDerived()) {
         return this.getFieldDerivedValue(field);
      }
      return this.fieldValues.get(field.getName());
   }

   private Variant getFieldDerivedValue(CustomField f) {
      switch (f.getFieldType()) {
      case CLIP_COUNT: {
         // The count is returned as text, so 3 clips give "3".
         final int clipCount = this.numClips;
         return Variant.text("" + clipCount);
      }
      case CREATION_TIME:
         return Variant.timestamp(this.creationTimeStamp);
      case OWNER:
         return Variant.text(ownerName);
      case SIGNATURE:
         return Variant.text(this.signature);
      case UPDATE_TIME:
         return Variant.timestamp(this.editTimeStamp);
      // Only derived fields should reach this switch, because getFieldValue sends user-defined
      // fields to the map.
      case USER_DEFINED:
         throw new IllegalArgumentException(
               "Should not call getDerivedValue for a non-derived field.");
      default:
         throw new UnsupportedOperationException(
               "Cannot derive value for field type " + f);
      }
   }

   public void addFieldValue(String customFieldName, Variant variant) {
      this.fieldValues.put(customFieldName, variant);
   }

   public void addClip(IncidentDao.IncidentClipRow clip) {
      this.clips.add(clip);
   }

   @Override
   public String toString() {
      // Field values are printed as key:value pairs, while clips are shown only by their count.
      return "IncidentSummary{" +
             "id=" + id +
             ", signature='" + signature + '\'' +
             ", numClips=" + numClips +
             ", creationTimeStamp=" + creationTimeStamp +
             ", editTimeStamp=" + editTimeStamp +
             ", deletionTimeStamp=" + deletionTimeStamp +
             ", ownerName='" + ownerName + '\'' +
             ", ownerUsername='" + ownerUsername + '\'' +
             ", restricted=" + restricted +
             ", userRelationship=" + userRelationship +
             ", fieldValues=" + fieldValues
                                      .entrySet()
                                      .stream()
                                      .map(e -> e.getKey() + ":" + e.getValue())
                                      .collect(Collectors.joining(", ")) +
             ", clips=" + clips.size() +
             ", controlState=" + controlState +
             '}';
   }
}
