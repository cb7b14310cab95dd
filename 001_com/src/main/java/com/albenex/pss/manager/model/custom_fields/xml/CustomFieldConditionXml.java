/*
 * Carries one custom-field condition for XML binding as a field name and a string value. It is
 * built from a CustomFieldCondition and is ordered by field name, then by value.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.util.ObjectUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder =
{
})
public class CustomFieldConditionXml implements Comparable<CustomFieldConditionXml>
{
    @XmlElement(name="field", required=true, nillable=false)
    public String fieldName;
    
    @XmlElement(required=true, nillable=false)
    public String value;
    
    // JAXB needs a no-argument constructor to create instances when it reads XML.
    @SuppressWarnings("unused")
    protected CustomFieldConditionXml() {}
    
    public CustomFieldConditionXml(CustomFieldCondition condition)
    {
        this.fieldName = condition.getField().getName();
        // The condition's value is turned into text by CustomFieldXml.valueAsString, using the
        // value type of the condition's own field.
        this.value = CustomFieldXml.valueAsString(condition.getValue(), condition.getField().getValueType());
    }

    @Override
    public int compareTo(CustomFieldConditionXml rhs)
    {
        // A tie on field name falls through to comparing the value strings, so two conditions on
        // one field are ordered by value.
        int result = ObjectUtil.compare(fieldName, rhs.fieldName);
        if (result == 0)
            result = ObjectUtil.compare(value, rhs.value);
        return result;
    }
}
