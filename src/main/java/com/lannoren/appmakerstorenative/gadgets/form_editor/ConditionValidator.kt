package com.lannoren.appmakerstorenative.gadgets.form_editor

/**
 * A form field that other fields' conditional rules can test.
 */
interface ConditionValidator {
    /**
     * @param fieldId the option a rule names
     * @param equalityRule true for an "is" rule, false for "is not"
     * @return whether the field's current value satisfies the rule
     */
    fun meetCondition(fieldId: Long, equalityRule: Boolean): Boolean
}
