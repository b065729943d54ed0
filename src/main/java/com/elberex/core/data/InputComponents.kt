package com.elberex.core.data

/** Form inputs of a task field as the server describes them; `value` is the stored answer. */
data class TextInputComponent(val name: String, val requestField: RequestField, val value: String?) : Component() {
    data class RequestField(val fieldId: Int, val mask: String?, val maskExample: String, val eventName: String)
}

/**
 * The value stays text here; nothing in this class parses it as a number.
 */
data class NumberInputComponent(val name: String, val requestField: RequestField, val value: String?) : Component() {
    data class RequestField(val fieldId: Int, val eventName: String)
}

data class PhoneInputComponent(val requestField: PhoneRequestField, val format: String?, val value: String?) : Component() {
    data class PhoneRequestField(val fieldId: Int, val eventName: String)
}

data class EmailInputComponent(val requestField: EmailRequestField, val format: String?, val value: String?) : Component() {
    data class EmailRequestField(val fieldId: Int, val eventName: String)
}

/** `value`: the ids of the chosen options. */
data class DropdownInputComponent(
    val allowOther: Boolean,
    val selectionLimit: Int?,
    val options: List<DropdownItem>?,
    val value: List<Int>?
) : Component() {
    data class DropdownItem(val id: Int, val label: String)
}

data class MultiChoiceInputComponent(
    val allowOther: Boolean,
    val options: List<MultiChoiceItem>?,
    val selectionLimit: Int?,
    val detailsRequired: Boolean,
    val detailsLabel: String?,
    val value: RequestField?
) : Component() {
    data class MultiChoiceItem(val id: Int, val label: String)

    /** `other`: the text typed for the "other" option; `options`: the chosen option ids. */
    data class RequestField(val other: String?, val options: List<Int>)
}

data class DateTimeInputComponent(
    val description: String?,
    val format: String?,
    val isInterval: Boolean,
    val value: DateTimeRequestField?
) : Component() {
    /** `valueTo` is empty unless the field is an interval. */
    data class DateTimeRequestField(val valueFrom: String?, val valueTo: String?)
}

/** A field whose answer is files: the attached files of the answer as items. */
abstract class ImageInputComponent(val description: String?, val value: List<ImageInputItem>?) : Component() {
    data class ImageInputItem(val url: String?, val isLoading: Boolean)
}

/**
 * Not a data class: equals is identity, so two instances with the same description and value are
 * different components.
 */
class PhotoInputComponent(description: String?, value: List<ImageInputItem>?) : ImageInputComponent(description, value)

class DocumentInputComponent(description: String?, value: List<ImageInputItem>?) : ImageInputComponent(description, value)
