/*
 * Pairs a local custom field with a vault field, flattening each one to its name, display name and
 * value type.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldValueType;

public class CCVaultCustomFieldMappingAdto {
	
	public String localFieldName;
	public String localFieldDisplayName;
	public CustomFieldValueType localFieldType;
	
	public String vaultFieldName;
	public String vaultFieldDisplayName;
	public CustomFieldValueType vaultFieldType;
	
	/**
	 * Both arguments must be non-null, because their getters are called without any check.
	 */
	public CCVaultCustomFieldMappingAdto(CustomField localField, CustomField vaultField) {
		this.localFieldName = localField.getName();
		this.localFieldDisplayName = localField.getDisplayName();
		this.localFieldType = localField.getValueType();
		
		this.vaultFieldName = vaultField.getName();
		this.vaultFieldDisplayName = vaultField.getDisplayName();
		this.vaultFieldType = vaultField.getValueType();
	}
	
	/**
	 * Used when only the vault field's name is known: that name doubles as the display name and
	 * the type is fixed to TEXT. For example, the name "caseRef" gives display name "caseRef" and
	 * type TEXT.
	 */
	public CCVaultCustomFieldMappingAdto(CustomField localField, String vaultFieldName) {
		this.localFieldName = localField.getName();
		this.localFieldDisplayName = localField.getDisplayName();
		this.localFieldType = localField.getValueType();
		
		this.vaultFieldName = vaultFieldName;
		this.vaultFieldDisplayName = vaultFieldName;
		this.vaultFieldType = CustomFieldValueType.TEXT;
	}


}
