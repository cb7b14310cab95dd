/*
 * Declares one visit method per concrete custom field type plus optional before and after hooks.
 * It also ships an empty base implementation, so a visitor only overrides the cases it handles.
 */
package com.albenex.pss.manager.model.custom_fields;

/**
 * Implementation of the visitor pattern for easily implementing behaviour for
 * all types of custom fields without resorting to using instanceof.
 */
public interface CustomFieldVisitor {

	/**
	 * Hooks with empty defaults; implementations override them only when they need work before or
	 * after visiting.
	 */
	default void beforeVisit() {
	}

	default void afterVisit() {
	}

	void visitCustomBoolField(CustomBoolField boolField);

	void visitCustomTextField(CustomTextField textField);

	void visitCustomTextListField(CustomTextListField textListField);

	void visitCustomDateField(CustomDateField dateField);

	void visitCustomTimestampField(CustomTimestampField timestampField);

	void visitCustomEnumerationField(CustomEnumerationField enumerationField);

	void visitCustomUrlField(CustomUrlField urlField);

	void visitCustomComputedField(CustomComputedField computedField);

	void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField computedAutoDeleteField);

	void visitCustomTagListField(CustomTagListField tagListField);

	/**
	 * Implements every visit method as a no-op, so subclasses override only what they need and
	 * unhandled field types are silently ignored. A visit method added to the interface must also
	 * be added here, since this class is concrete.
	 */
	class CustomFieldSimpleVisitor implements CustomFieldVisitor {

		@Override
		public void visitCustomTextField(CustomTextField f) {
		}

		@Override
		public void visitCustomTextListField(CustomTextListField f) {
		}

		@Override
		public void visitCustomTagListField(CustomTagListField f) {
		}

		@Override
		public void visitCustomBoolField(CustomBoolField customBoolField) {
		}

		@Override
		public void visitCustomDateField(CustomDateField customDateField) {
		}

		@Override
		public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
		}

		@Override
		public void visitCustomEnumerationField(CustomEnumerationField customEnumerationField) {
		}

		@Override
		public void visitCustomUrlField(CustomUrlField customUrlField) {
		}

		@Override
		public void visitCustomComputedField(CustomComputedField customComputedField) {
		}

		@Override
		public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
		}
	}

}
