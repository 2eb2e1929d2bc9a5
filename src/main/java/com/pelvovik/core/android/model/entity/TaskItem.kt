/*
 * Holds one task as an immutable data class in which almost every field is nullable. Small
 * predicates derive status, evidence and location answers from those fields, and they treat a null
 * Boolean as false. Evidence items are nested data classes. withEvidenceReset returns a new
 * TaskItem with each item passed through Evidence.reset, leaving the original unchanged. The
 * Evidence companion builds blank items of a given type and lists the types that can be offered,
 * depending on whether checkbox evidence is allowed.
 */
package com.pelvovik.core.android.model.entity

import android.content.Context
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.extensions.description
import java.util.Date

/**
 * isValid rejects a blank id, but the default "UNSET" is not blank, so a task built without an id
 * still passes that check.
 */
data class TaskItem(
    val id : String = "UNSET",
    val oldId : String? = null,

    val templateId : String? = null,
    val wrapsId : String? = null,

    val siteId : String? = null,
    val businessClientId : String? = null,

    val scheduleKey : String = "UNSET",
    val schedule : ScheduleItem? = null,
    val expectedDuration : Int? = null,


    val isTemplate : Boolean? = null,

    val scanCode : String? = null,
    val scanAutoStart : Boolean? = null,
    val scanStartOnly : Boolean? = null,
    val subtasksSequentialOrder : Boolean? = null,
    val status: Status? = null,

    val assigneeImageUrl: String? = null,
    val assigneeFullName: String? = null,
    val assigneeId : String? = null,
    val assetId : String? = null,
    val name: String? = null,
    val taskTypeID: String? = null,
    val timeStarted: Date? = null,
    val timeFinished: Date? = null,
    val description: String? = null,
    val descriptionImageUrl: String? = null,
    val evidence: List<Evidence>? = null,
    val departmentIds: List<String>? = null,
    val evidenceShortcutEnabled: Boolean? = null,
    val surfaceId : String? = null,
    val surfaceU : Double? = null,
    val surfaceV : Double? = null,
    val surfaceViewPreferred : Boolean? = null,
    val hidden: Boolean?  = null,
    val categoryIcon: String? = null,
    val taskCategory: String?  = null,
    val severity: String?  = null,
    val severityRating: Event.General.SeverityRating? = null,
    val archived: Boolean? = null
) {
    /**
     * A null or blank needle matches every task. Otherwise the name must contain the needle,
     * ignoring case, so "pump" matches "Check Pump 3". A task with no name never matches a
     * non-blank needle.
     */
    fun matches(needle: String?)  = (needle == null || needle.isBlank())
            || (name?.contains(needle, ignoreCase = true) ?: false)
    val evidenceList get() = evidence ?: emptyList<Evidence>()

    fun hasMeta() = description != null || descriptionImageUrl != null

    /**
     * The template flag is checked first, so a task with isTemplate true and a templateId still
     * reads as a template. A task with neither falls through to creation mode.
     */
    fun getFlavour(context: Context) =
        if (isTemplate == true) context.getString(R.string.task_mode_template)
        else if (templateId != null) context.getString(R.string.task_mode_instance)
        else context.getString(R.string.task_mode_creation)

    /**
     * Unlike hasLocation, this also requires that no surface is set. Coordinates on a surface
     * therefore do not ask for a geographic map.
     */
    fun wantsGeoMap() = surfaceId == null && surfaceU != null && surfaceV != null
    /**
     * A null list counts as completed, and so does an empty list, since all on an empty list is
     * true. An item whose completed is null counts as not done.
     */
    fun hasEvidenceCompleted() = evidence?.all { it.completed == true } ?: true
    fun hasEvidence() = evidence?.isNotEmpty() ?: false
    /**
     * A null evidence list stays null rather than becoming empty.
     */
    fun withEvidenceReset() = copy(evidence = evidence?.map { it.reset() })

    fun isNew() = (status == Status.NEW)
    fun isInProgress() = (status == Status.IN_PROGRESS)

    /**
     * NEW, IN_PROGRESS, WAITING and a null status are all unresolved.
     */
    fun isResolved() = status in listOf(
        Status.RESOLVED_COMPLETE,
        Status.RESOLVED_INCOMPLETE,
        Status.RESOLVED_ABORTED
    )

    fun isResolvedSuccessfully() = status == Status.RESOLVED_COMPLETE

    /**
     * Requires exactly one evidence item. Two items, or a null list, disable the shortcut even
     * when the flag is set.
     */
    fun isShortcuttable() =
        evidenceShortcutEnabled == true && evidence?.size == 1

    fun shortcutEvidenceWhenLeaf() =
        if (isShortcuttable()) {
            evidence?.firstOrNull()
        } else null

    fun isTaskSurfaceViewPreferred() = surfaceViewPreferred == true

    fun isTaskSubtasksSequentialOrder() = subtasksSequentialOrder == true

    fun isTaskScanStartOnly() = scanStartOnly == true

    /**
     * Only a new task that is limited to scan-start counts. Once it is in progress, this returns
     * false.
     */
    fun isScan() = isTaskScanStartOnly() && isNew()

    fun isTaskScanAutoStart() = scanAutoStart == true

    fun isTaskTemplate() = isTemplate == true

    fun hasLocation() = (surfaceU != null && surfaceV != null)

    /**
     * The constructor receives surfaceV before surfaceU, and either value may be null.
     */
    val point: Point get() = Point(surfaceV, surfaceU)

    /**
     * Follows the same null and empty rules as hasEvidenceCompleted.
     */
    fun isEvidenceAllDone() = evidence?.all { it.completed == true } ?: true

    /**
     * A null hidden flag counts as visible.
     */
    val isNotHidden get() = hidden != true

    /**
     * Checks run in order, and the first failure returns false. Description, schedule and evidence
     * are not required.
     */
    fun isValid() = when {
        id.isBlank() -> false
        name.isNullOrBlank() -> false
        taskCategory == null -> false
        taskTypeID == null -> false
        status == null -> false
        else -> true
    }


    enum class Status {
        NEW,
        IN_PROGRESS,
        RESOLVED_COMPLETE,
        RESOLVED_INCOMPLETE,
        RESOLVED_ABORTED,
        WAITING
    }

    /**
     * id is the only field that can be reassigned after construction.
     */
    data class Evidence(
        var id: String? = null,
        val type: Type? = null,
        val mandatory: Boolean? = null,
        val description: String? = null,
        val completed: Boolean? = null,
        val contents: String? = null,
        val timestamp: Date? = null,
        val userPoint: Point? = null
    ) {
        // QR and option evidence keep their contents; other types are cleared.
        fun reset() : Evidence = copy(
            completed = false,
            contents = if (
                type == Type.QRCODE ||
                type == Type.OPTION_SINGLE ||
                type == Type.OPTION_MULTIPLE
                ) contents else null,
            timestamp = null,
            userPoint = null
        )

        fun isQREvidence() = type == Type.QRCODE
        fun isCompleted() = completed == true

        enum class Type {
            CHECKBOX,
            QRCODE,
            DESCRIPTION,
            AUDIO,
            IMAGE,
            VIDEO,
            NUMERIC,
            OPTION_SINGLE,
            OPTION_MULTIPLE,
            SIGNATURE,
            UNKNOWN
        }

        data class OptionEvidence(
            val options: List<Option>
        )

        /**
         * selected has no default, so every caller must pass it, even if only as null.
         */
        data class Option(
            val title: String? = null,
            val selected: Boolean?
        )

        companion object {
            /**
             * completed and contents stay null, so a new item counts as not completed.
             */
            fun ofType(type: Type, context: Context) : Evidence = Evidence(
                type = type,
                description = type.description(context)
            )

            /**
             * Neither list includes QRCODE, VIDEO or UNKNOWN. hasCheckbox only adds CHECKBOX at
             * the front.
             */
            fun enabledTypes(hasCheckbox: Boolean) : List<Type> =
                if (hasCheckbox) listOf(
                    Type.CHECKBOX,
                    Type.DESCRIPTION,
                    Type.AUDIO,
                    Type.IMAGE,
                    Type.NUMERIC,
                    Type.OPTION_SINGLE,
                    Type.OPTION_MULTIPLE,
                    Type.SIGNATURE,
                )
                else listOf(
                    Type.DESCRIPTION,
                    Type.AUDIO,
                    Type.IMAGE,
                    Type.NUMERIC,
                    Type.OPTION_SINGLE,
                    Type.OPTION_MULTIPLE,
                    Type.SIGNATURE,
                )
        }
    }
}
