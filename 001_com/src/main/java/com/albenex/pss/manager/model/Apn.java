/*
 * Persistent record of mobile data access point settings for one mobile country code and network
 * code pair. A table-level unique constraint allows at most one row per pair. Instances come from
 * explicit values, from an ApnMetadata object, or from the protected no-argument constructor used
 * by JPA. Validation and column mapping sit on the getters.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.ApnMetadata;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "mobileCountryCode", "mobileNetworkCode" }))
public class Apn extends SerializableHibernateEntity
{
   private static final long serialVersionUID = 2337910042749755970L;
   
   private String mobileCountryCode;
   private String mobileNetworkCode;
   // A primitive int, so it reads 0 until it is set, and none of the constructors set it.
   private int priority;
   private String apn;
   private String userName;
   private String password;
   
   public Apn(String mobileCountryCode, String mobileNetworkCode, String apn)
   {
      // Fills the user name and password with empty strings rather than null, so the NotNull
      // checks on those getters still pass.
      this(mobileCountryCode, mobileNetworkCode, apn, "", "");
   }
   
   public Apn(String mobileCountryCode, String mobileNetworkCode, String apn, String userName, String password)
   {
      this.mobileCountryCode = mobileCountryCode;
      this.mobileNetworkCode = mobileNetworkCode;
      this.apn = apn;
      this.userName = userName;
      this.password = password;
   }
   
   // Copies each field straight from the metadata. Priority stays at 0, and any null values passed
   // through would fail NotNull validation on save.
   public Apn(ApnMetadata apnMetadata)
   {
      this.mobileCountryCode = apnMetadata.getMcc();
      this.mobileNetworkCode = apnMetadata.getMnc();
      this.apn = apnMetadata.getApn();
      this.userName = apnMetadata.getUser();
      this.password = apnMetadata.getPassword();
   }
   
   // Needed by JPA to create instances when loading rows.
   protected Apn()
   {
   }
   
   @NotNull
   @Column(length = 3)
   public String getMobileCountryCode()
   {
      return mobileCountryCode;
   }
   
   public void setMobileCountryCode(String mobileCountryCode)
   {
      this.mobileCountryCode = mobileCountryCode;
   }
   
   @NotNull
   @Column(length = 3)
   public String getMobileNetworkCode()
   {
      return mobileNetworkCode;
   }
   
   public void setMobileNetworkCode(String mobileNetworkCode)
   {
      this.mobileNetworkCode = mobileNetworkCode;
   }
   
   @NotNull
   public int getPriority()
   {
      return priority;
   }
   
   public void setPriority(int priority)
   {
      this.priority = priority;
   }
   
   // Mapped as a CLOB, so values are not cut to a fixed column length.
   @NotNull
   @JdbcTypeCode(Types.CLOB)
   public String getApn()
   {
      return apn;
   }
   
   public void setApn(String apn)
   {
      this.apn = apn;
   }
   
   @NotNull
   @JdbcTypeCode(Types.CLOB)
   public String getUserName()
   {
      return userName;
   }
   
   public void setUserName(String user)
   {
      this.userName = user;
   }
   
   @NotNull
   @JdbcTypeCode(Types.CLOB)
   public String getPassword()
   {
      return password;
   }
   
   public void setPassword(String password)
   {
      this.password = password;
   }
}
