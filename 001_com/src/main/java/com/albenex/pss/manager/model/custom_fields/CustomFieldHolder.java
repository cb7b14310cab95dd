package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;
import java.util.Map;

/**
 * An object that carries custom field values, along with the ownership, restriction and deletion
 * details that come with them.
 */
public interface CustomFieldHolder {

	/**
	 * Returns a map of custom fields to their properties.
	 * 
	 * @return map of properties.
	 */
	Map<CustomField, Variant> getProperties();

	/**
	 * Returns a value given a custom field object. If the field has a
	 * derivedValue, it will attempt to compute it, otherwise behaves similar
	 * to getProperties()
	 * 
	 * @param f the custom field object
	 * @return a variant object corresponding to the field
	 */
	Variant getDerivedValue(CustomField f);
	
	/**
	* @return the Timestamp until when the data has been deleted from the custom fields  
	*/
	Date getCfDeletionTimeStamp();

	/**
	* @return <code>true</code> if the holder is restricted
	*/
	boolean isRestricted();

	/**
	* @return the owning user or group
	*/
	PssUserOrGroup getOwner();

}
