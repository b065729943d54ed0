/*
 * Defines the kinds of component that a ComponentData item holds, one per class. Marker objects
 * carry no data and mark a state only by being present; data classes carry values and compare by
 * value, so ComponentData.contains matches an equal copy. takeIfInstance lets a caller holding a
 * plain Component read it as one particular kind.
 */
package com.elberex.core.data

import com.elberex.commonresources.data.api.Image

abstract class Component {
    /**
     * Returns this cast to T, or null when this is another kind; T is reified, so the check
     * happens at run time.
     */
    inline fun <reified T> takeIfInstance(): T? = this as? T
}

/**
 * Each marker is a single instance, so ComponentData.contains(IsGroupComponent) is true exactly
 * when this object is stored; ComponentData's equality and hash also read IsGroupComponent.
 */
object IsGroupComponent : Component()
object IsNewComponent : Component()
object IsErrorComponent : Component()
object IsFileErrorComponent : Component()
object IsSelectedComponent : Component()
object IsCheckedComponent : Component()
object IsExpandedComponent : Component()
object IsFavoriteComponent : Component()
object IsNecessarilyComponent : Component()
object IsCameraOnlyComponent : Component()
object IsCompileGeolocationComponent : Component()
object IsAllowCommentingComponent : Component()
object IsMultipleChoiceComponent : Component()
object IsAnswersLimitReachedComponent : Component()

/**
 * ComponentData equality and hash are built on this id, and CategoryComponentFilter matches on it.
 */
data class IdComponent(val id: Int) : Component()
data class ParentIdComponent(val id: Int) : Component()
data class ChildIdComponent(val id: Int) : Component()

/** 1 = checkbox option, 2 = radio option. */
data class TypeIdComponent(val typeId: Int) : Component()
data class TypeStringComponent(val type: String) : Component()
data class TitleComponent(val title: String?) : Component()
data class DescriptionComponent(val description: String?) : Component()
data class LabelComponent(val label: String, val isRequired: Boolean) : Component()
data class CommentComponent(val comment: String) : Component()
data class CommentsListComponent(val items: List<ComponentData>) : Component()
data class ListComponent(val items: List<ComponentData>) : Component()
/**
 * input is a var, so the typed text can change while the component stays stored, and its equality
 * changes with it.
 */
data class UserInputComponent(var input: String?) : Component()
data class IsFileComponent(val name: String, val size: Long?) : Component()

/** The server's token of an uploaded file. */
data class IsFileUploaded(val token: String) : Component()
data class ProgressDescriptionComponent(val description: String) : Component()
data class ImageComponent(val image: Image?) : Component()

/** Latitude first, then longitude. */
data class GeolocationComponent(val location: Pair<Double, Double>?) : Component()
data class TimestampComponent(val timeMs: Long) : Component()
data class AdapterPositionComponent(val position: Int) : Component()
data class PointsFromMaxPointsComponent(val earnPoints: Int, val maxPoints: Int) : Component()
data class ProgressComponent(val progress: Float, val max: Float) : Component()

/** Answer status: completed, failed, rejected, checking or none. */
data class IndicatorComponent(val status: String) : Component()

/**
 * Both flags are private and read through the two getters; equality still compares both.
 */
data class TaskSendingGeolocationComponent(
    private val whenStarting: Boolean,
    private val whenSending: Boolean
) : Component() {
    fun isGeolocationWhenStarting() = whenStarting
    fun isGeolocationWhenSending() = whenSending
}
