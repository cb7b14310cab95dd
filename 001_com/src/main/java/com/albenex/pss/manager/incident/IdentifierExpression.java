/*
 * Expression-tree leaf that refers to a custom field and keeps the field set it came from
 * alongside it; visitors receive it through accept, and toString shows the field's name.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;

public class IdentifierExpression extends Expression {

	private final CustomField identifier;
	private final CustomFieldSet fieldSet;

	public IdentifierExpression(CustomField identifier, CustomFieldSet fieldSet, ExpressionSourcePosition position) {
		super(position);
		this.identifier = identifier;
		this.fieldSet = fieldSet;
	}

	public CustomField getIdentifier() {
		return identifier;
	}

	public CustomFieldSet getFieldSet() {
		return fieldSet;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return identifier.getName();
	}

}
