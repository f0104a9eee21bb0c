/*
 * Decides visibility of conditional form items. Each item flagged conditional whose id has an
 * entry in conditionalLogicMap gets isShow set from how many of that entry's rules are met by
 * forms in the same list. While conditionalLogicMap is null, no form changes.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor
import com.lannoren.appmakerstorenative.data.realm.Rules
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.BaseForm

class ConditionalLogicManager {

    var conditionalLogicMap: Map<Long, ConditionalLogicFormEditor>? = null

    fun validateFormItems(formItems: List<BaseForm>?) {
        if (formItems != null) {
            val conditionalForms = formItems.filter { bf -> bf.item.isConditional }
            for (form in conditionalForms) {
                val conditionalLogic = conditionalLogicMap?.get(form.item.id)

                when (conditionalLogic) {
                    null -> continue
                    else -> {
                        val isShow = conditionalLogic.actionType == "show"
                        val isCondition = conditionalLogic.logicType == "any"

                        // A rule adds at most 1 even if several forms share its fieldId, and only
                        // forms implementing ConditionValidator can meet it.
                        var trueCount = conditionalLogic.rules.fold(0) { acc, item: Rules ->
                            val isEqual = item.operator == "is"

                            val conditionForms = formItems.filter { it.item.id == item.fieldId }

                            val meetCondition = conditionForms
                                    .filterIsInstance<ConditionValidator>()
                                    .firstOrNull { it.meetCondition(item.inputId, isEqual) }

                            acc + (if (meetCondition != null) 1 else 0)
                        }

                        // With "any", one met rule is enough; otherwise every rule must be met.
                        // For example, 1 of 3 met under "any" is true, and any actionType other
                        // than "show" then hides the form.
                        val isTrue = if (isCondition && trueCount > 0) true else !isCondition && trueCount == conditionalLogic.rules.size

                        if (isTrue) {
                            form.isShow = isShow
                        } else {
                            form.isShow = !isShow
                        }
                    }
                }
            }
        }
    }
}
