/*
 * Hibernate entity for a named, categorised saved incident search with a permission group, a list
 * position and a filter DTO. The annotations sit on the getters, so properties are mapped through
 * them. The filter is persisted through the IncidentFilterAdtoUserType custom type.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.IncidentFilterAdto;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class IncidentSavedSearch extends SerializableHibernateEntity {

   public static final String DEFAULT_CATEGORY = "";
   public static final CustomField.FieldPermGroup DEFAULT_PERMISSION_GROUP = CustomField.FieldPermGroup.PUBLIC;

   private static final long serialVersionUID = -1476000696806789494L;

   private String name;
   private String category = DEFAULT_CATEGORY;
   private CustomField.FieldPermGroup permissionGroup = DEFAULT_PERMISSION_GROUP;
   private int positionInList;
   private IncidentFilterAdto filter;

   /**
    * Name and category are mapped to CLOB columns through JdbcTypeCode rather than a
    * length-limited string column.
    */
   @NotNull
   @JdbcTypeCode(Types.CLOB)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @JdbcTypeCode(Types.CLOB)
   @NotNull
   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category == null ? DEFAULT_CATEGORY : category;
   }

   @NotNull
   public CustomField.FieldPermGroup getPermissionGroup() {
      return permissionGroup;
   }

   public void setPermissionGroup(CustomField.FieldPermGroup permissionGroup) {
      this.permissionGroup = permissionGroup == null ? DEFAULT_PERMISSION_GROUP : permissionGroup;
   }

   @NotNull
   public Integer getPositionInList() {
      return this.positionInList;
   }

   public void setPositionInList(Integer positionInList) {
      this.positionInList = positionInList;
   }

   @NotNull
   @Type(IncidentFilterAdto.IncidentFilterAdtoUserType.class)
   public IncidentFilterAdto getFilter() {
      return filter;
   }

   public void setFilter(IncidentFilterAdto filter) {
      this.filter = filter;
   }
}
