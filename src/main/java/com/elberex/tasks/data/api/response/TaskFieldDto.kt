/*
 * Every field except id is nullable, so any of them may be absent and callers must handle null.
 */
package com.elberex.tasks.data.api.response

/** A task's form field; flags are Int (1 = true). */
class TaskFieldDto(
    val id: Int,
    val type: String?,
    val title: String?,
    val description: String?,
    val label: String?,
    val isRequired: Int?,
    val placeholder: String?,
    val placeholderExample: String?,
    val mask: String?,
    val allowOther: Int?,
    val selectionLimit: Int?,
    val options: List<OptionDto>?,
    val otherText: Int?,
    val otherTextLabel: String?,
    val format: String?,
    val interval: Int?,
    val isCameraOnly: Int?,
    val isCompileGeolocation: Int?
) {
    /**
     * One option of a choice field: its id and the label shown.
     */
    class OptionDto(val id: Int, val label: String?)
}
