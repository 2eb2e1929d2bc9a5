/*
 * Keeps the app's tasks, task joins, maps and task types, and pushes local edits to the server.
 * Tasks live in the database DAO. Joins, maps, task types and six outgoing queues are in-memory
 * lists, mirrored as JSON strings in persistenceServices through loadData and saveData. Most edit
 * methods first write the changed copy locally (updateItem, addItem and similar) and then append
 * it to a queue, which saves and calls syncSoon; after a 250 ms pause, sync posts the queued
 * tasks, joins and maps in one TaskPayload and removes them from the queues on success. While
 * logged out, edits go to the local queues instead, and sync sends the offline-assigned tasks once
 * a user id exists. The rest builds task trees from joins, templates and wrappers, picks the next
 * subtask or scan code, schedules due-date alarms and answers debug commands.
 */
package com.pelvovik.core.android.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.EditMapActivity
import com.pelvovik.core.android.activity.Fragtivity
import com.pelvovik.core.android.activity.PickImageActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.activity.TaskEditActivity
import com.pelvovik.core.android.fragment.TasksFragment
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.ScheduleItem
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskJoin
import com.pelvovik.core.android.model.entity.TaskType
import com.pelvovik.core.android.model.network.TaskPayload
import com.pelvovik.core.android.notifications.DueNotificationReceiver
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.JSONUtil.Companion.toMoshiValue
import com.pelvovik.core.android.util.addOrReplace
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.overlaps
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Works as a singleton. Construction loads all persisted state and stores itself in the
 * companion's _instance, so later getInstance calls return this object.
 */
class TaskManager : Debuggable {

    /* Private variables. */

    private val mediaManager = MediaManager.getInstance()
    private val networkServices = NetworkServices.getInstance()

    /**
     * Key-value store, Moshi instance and user identity. Some branches test isLoggedIn and others
     * test userId == null, so both decide which lists an edit goes to.
     */
    private val persistenceServices = PersistenceServices.getInstance()

    /**
     * Lets at most one postTasks call made by sync be in flight. sync sets it before posting, and
     * the subscriber clears it once the result arrives.
     */
    private var isTryingToSend = false
    /**
     * The delayed sync that syncSoon has scheduled but not yet run. It is cancelled and replaced
     * on every syncSoon call.
     */
    private var timerTask: TimerTask? = null
    /**
     * Emits after a successful upload in sync and after refreshTasks stores server data, so
     * observers can reload their lists.
     */
    val tasksUpdated = PublishSubject.create<Unit>()
    /**
     * Emits after refreshTasks refreshes taskTypes from the server.
     */
    val taskTypesUpdated = PublishSubject.create<Unit>()

    /* Local state. */

    private val keyMaps = "task.manager.maps"
    private val keyTasks = "task.manager.tasks"
    private val keyTaskTypes = "task.manager.taskTypes"
    private val keyJoins = "task.manager.joins"
    private val keyTasksQueue = "task.manager.tasks.queue"
    private val keyJoinsQueue = "task.manager.joins.queue"
    private val keyMapsQueue = "task.manager.maps.queue"
    /**
     * These keys hold the edits made while logged out, kept apart from the server-bound queues.
     */
    private val keyLocalTasksQueue = "task.manager.local.tasks.queue"
    private val keyLocalJoinsQueue = "task.manager.local.joins.queue"
    private val keyLocalMapsQueue = "task.manager.local.maps.queue"
    /**
     * The active task is stored under its own key by saveActiveTask, not by saveData.
     */
    private val keyActiveTask = "task.manager.active.task"

    /**
     * Replaced as a whole by refreshTaskTypes and persisted by saveData.
     */
    var taskTypes: List<TaskType> = listOf()
    /**
     * Parent-to-subtask links from the server and from logged-in edits. joinsOf, childrenOf,
     * rootId and isRootTask read only this list, not localJoinsQueue.
     */
    internal var joins: List<TaskJoin> = listOf()
    internal var maps: List<Surface> = listOf()
    /**
     * Server-bound copies of tasks, joins and maps edited while logged in. sync sends a snapshot
     * of each queue and subtracts what it sent.
     */
    internal var tasksQueue: List<TaskItem> = listOf()
    internal var joinsQueue: List<TaskJoin> = listOf()
    internal var mapsQueue: List<Surface> = listOf()
    /**
     * Logged-out edits. addItem stores nothing while logged out, so localTasksQueue is also where
     * offline tasks are read from by getTaskWithId, getMyTasks and getTasks.
     */
    internal var localTasksQueue: List<TaskItem> = listOf()
    internal var localJoinsQueue: List<TaskJoin> = listOf()
    internal var localMapsQueue: List<Surface> = listOf()
    /**
     * In-memory copy of the task the app treats as active. It is kept apart from the DAO and
     * written on every setActiveTask.
     */
    private var activeTask: TaskItem? = null

    /**
     * loadData runs first, so the lists are filled before anything else touches them.
     * debugSubscribe comes from Debuggable.
     */
    init {
        _instance = this
        loadData()
        loadActiveTask()
        debugSubscribe()
    }

    /**
     * For each list, a missing key, or JSON that parses to null, keeps the current value (empty on
     * first launch). Malformed JSON makes Moshi's fromJson throw, and the exception leaves
     * loadData and so the constructor.
     */
    private fun loadData() {
        // newParameterizedType gives Moshi the element type, so the list is filled with TaskJoin
        // objects rather than generic maps.
        joins = persistenceServices.getString(keyJoins)
                ?.let { persistenceServices.moshi.adapter<List<TaskJoin>?>(Types.newParameterizedType(List::class.java, TaskJoin::class.java)).fromJson(it) } ?: joins
        maps  = persistenceServices.getString(keyMaps)
                ?.let { persistenceServices.moshi.adapter<List<Surface>?>(Types.newParameterizedType(List::class.java, Surface::class.java)).fromJson(it) } ?: maps
        taskTypes = persistenceServices.getString(keyTaskTypes)
                ?.let { persistenceServices.moshi.adapter<List<TaskType>?>(Types.newParameterizedType(List::class.java, TaskType::class.java)).fromJson(it) } ?: taskTypes


        // The outgoing queues are restored too, so edits that were not yet sent survive a restart
        // and go out on the next sync.
        tasksQueue = persistenceServices.getString(keyTasksQueue)
                ?.let { persistenceServices.moshi.adapter<List<TaskItem>?>(Types.newParameterizedType(List::class.java, TaskItem::class.java)).fromJson(it) } ?: tasksQueue
        joinsQueue = persistenceServices.getString(keyJoinsQueue)
                ?.let { persistenceServices.moshi.adapter<List<TaskJoin>?>(Types.newParameterizedType(List::class.java, TaskJoin::class.java)).fromJson(it) } ?: joinsQueue
        mapsQueue  = persistenceServices.getString(keyMapsQueue)
                ?.let { persistenceServices.moshi.adapter<List<Surface>?>(Types.newParameterizedType(List::class.java, Surface::class.java)).fromJson(it) } ?: mapsQueue

        localTasksQueue = persistenceServices.getString(keyLocalTasksQueue)
            ?.let { persistenceServices.moshi.adapter<List<TaskItem>?>(Types.newParameterizedType(List::class.java, TaskItem::class.java)).fromJson(it) } ?: localTasksQueue
        localJoinsQueue = persistenceServices.getString(keyLocalJoinsQueue)
            ?.let { persistenceServices.moshi.adapter<List<TaskJoin>?>(Types.newParameterizedType(List::class.java, TaskJoin::class.java)).fromJson(it) } ?: localJoinsQueue
        localMapsQueue  = persistenceServices.getString(keyLocalMapsQueue)
            ?.let { persistenceServices.moshi.adapter<List<Surface>?>(Types.newParameterizedType(List::class.java, Surface::class.java)).fromJson(it) } ?: localMapsQueue
    }

    /**
     * Rewrites all nine lists on every call, even when only one changed. It is called after almost
     * every mutation. taskTypes is included, but activeTask is not.
     */
    internal fun saveData() {
        persistenceServices.putString(keyMaps,  persistenceServices.moshi.adapter(List::class.java).toJson(maps))
        persistenceServices.putString(keyJoins, persistenceServices.moshi.adapter(List::class.java).toJson(joins))
        persistenceServices.putString(keyTaskTypes, persistenceServices.moshi.adapter(List::class.java).toJson(taskTypes))
        persistenceServices.putString(keyTasksQueue,  persistenceServices.moshi.adapter(List::class.java).toJson(tasksQueue))
        persistenceServices.putString(keyJoinsQueue, persistenceServices.moshi.adapter(List::class.java).toJson(joinsQueue))
        persistenceServices.putString(keyMapsQueue,  persistenceServices.moshi.adapter(List::class.java).toJson(mapsQueue))
        persistenceServices.putString(keyLocalTasksQueue,  persistenceServices.moshi.adapter(List::class.java).toJson(localTasksQueue))
        persistenceServices.putString(keyLocalJoinsQueue, persistenceServices.moshi.adapter(List::class.java).toJson(localJoinsQueue))
        persistenceServices.putString(keyLocalMapsQueue,  persistenceServices.moshi.adapter(List::class.java).toJson(localMapsQueue))
    }

    /** Private functions. */

    private fun randomUUID(): String =
            UUID.randomUUID().toString()

    /* Local data operations. */

    fun getJoinWithId(id: String): TaskJoin? =
            joins.firstOrNull { it.id == id }
                    ?: localJoinsQueue.firstOrNull { it.id == id }

    /**
     * The DAO is checked first; the offline local queue is the fallback, which covers tasks
     * created while logged out.
     */
    fun getTaskWithId(id: String): TaskItem? =
            BaseApplication.instance.database.taskItemDao().getTaskById(id)
                    ?: localTasksQueue.firstOrNull { it.id == id }

    /**
     * The predicate does not look at the element: the whole local queue is returned when there is
     * no user id, and an empty list otherwise.
     */
    private fun getMyOfflineTasks() = localTasksQueue.filter { persistenceServices.userId == null }

    /**
     * Logged in, this gives the DAO tasks assigned to the current user (the offline part is then
     * empty). With no user id, only the local queue is returned.
     */
    fun getMyTasks() = (persistenceServices.userId?.let { userId -> BaseApplication.instance.database.taskItemDao().getAllTasks().filter { it.assigneeId == userId } } ?: listOf()) + getMyOfflineTasks()

    private fun getOfflineTasks() = localTasksQueue.filter { persistenceServices.userId == null }

    /**
     * All DAO tasks, plus the local queue when there is no user id.
     */
    fun getTasks(): List<TaskItem> = BaseApplication.instance.database.taskItemDao().getAllTasks() + getOfflineTasks()

    fun getTemplateTasks(): List<TaskItem> = BaseApplication.instance.database.taskItemDao().getTasksByIsTemplate(true)

    /**
     * Visible templates are those not hidden and not archived, with an empty department list, or
     * with departments overlapping the current user's.
     */
    fun getNotHiddenTemplateTasks() = getTemplateTasks().filter {
        if (!it.isNotHidden) return@filter false
        // archived is force-unwrapped, so a template with archived == null throws here.
        if (it.archived!!) return@filter false
        val departments = it.departmentIds
        // No departments set means visible to everyone.
        if (departments != null && departments.isEmpty()) return@filter true
        // A null department list makes the template hidden. A non-empty list needs at least one
        // department shared with UserManager's.
        return@filter departments?.overlaps(UserManager.getInstance().departments.toList()) ?: false
    }

    /**
     * Logged out, only maps created offline are shown; logged in, only the synced maps list.
     */
    fun getMaps(): List<Surface> = if (persistenceServices.userId == null) localMapsQueue else maps

    /**
     * Looks in both lists regardless of login, synced maps first.
     */
    fun getMapWithId(id: String): Surface? =
            maps.firstOrNull { it.id == id } ?: localMapsQueue.firstOrNull { it.id == id }

    fun getTaskWithCode(
        code: String,
        task: TaskItem? = null
    ): TaskItem? {
        val db = BaseApplication.instance.database
        // With a task given, the search covers only its subtasks (actual children, then missing
        // template subtasks) and returns from inside also, never falling back to the DAO.
        task?.also { return getAllSubtasks(it).firstOrNull { it.scanCode == code } }
        return db.taskItemDao().getTaskByScanCode(code)
    }

    /**
     * Finds the join that makes item a subtask, synced joins first.
     */
    fun getJoinWithTask(item: TaskItem): TaskJoin? =
            joins.firstOrNull { it.subtaskId == item.id }
                    ?: localJoinsQueue.firstOrNull { it.subtaskId == item.id }

    /**
     * True when subtask is linked under task by an actual join.
     */
    fun isOneOfDirectChild(
        task: TaskItem,
        subtask: TaskItem
    ): Boolean =
            childrenOf(task).any { it.id == subtask.id }

    /**
     * True when subtask is a template subtask that task still lacks a clone of.
     */
    fun isOneOfMissingChild(
        task: TaskItem,
        subtask: TaskItem
    ): Boolean =
            missingTasksOf(task).any { it.id == subtask.id }

    /**
     * Compares ids against all subtasks, missing template subtasks included. A null taskId matches
     * only a subtask whose id is null.
     */
    fun isNotOneOfTheSubasks(
        task: TaskItem,
        taskId: String?
    ): Boolean =
            getAllSubtasks(task).none { it.id == taskId }

    fun isOneOfTheSubasks(
        task: TaskItem,
        taskId: String?
    ): Boolean =
            !isNotOneOfTheSubasks(task, taskId)

    /**
     * Done means there are no uncloned template subtasks and every actual child is resolved. A
     * task with no children and no expected joins counts as done.
     */
    fun isSubtasksAllDone(task: TaskItem): Boolean =
            missingTasksOf(task).isEmpty() && childrenOf(task).all(TaskItem::isResolved)

    /**
     * On top of being all done, each child must also be resolved successfully.
     */
    fun isSubtasksAllGood(task: TaskItem): Boolean =
            isSubtasksAllDone(task) && childrenOf(task).all(TaskItem::isResolvedSuccessfully)

    /**
     * Finds the subtask cloned from the given template. Clones carry their template's id in
     * templateId.
     */
    fun getSubtaskFromTemplateId(task: TaskItem, taskId: String?): TaskItem? =
        getAllSubtasks(task).firstOrNull { it.templateId == taskId }

    /**
     * Children come before missing ones; futureSubtasks depends on this order when it drops
     * entries by index.
     */
    fun getAllSubtasks(task: TaskItem): List<TaskItem> =
            childrenOf(task) + missingTasksOf(task)

    /**
     * Re-reads a task from storage so later copy-and-save steps start from the latest fields, not
     * a stale object held by the caller.
     */
    fun mostRecentVersionOf(task: TaskItem): TaskItem {
        // The ?: return inside the argument exits early with the given task when its id is null or
        // empty. If nothing is stored under the id, the task is returned as well.
        return getTaskWithId(task.id.takeIf { !it.isNullOrEmpty() } ?: return task) ?: task
    }

    /**
     * Debug lookup: an id prefix match is tried over all maps before any case-insensitive name
     * match.
     */
    private fun mapMatching(needle: String): Surface? =
            maps.firstOrNull { it.id?.startsWith(needle) ?: false }
                    ?: maps.firstOrNull { it.name?.contains(needle, ignoreCase = true) ?: false }

    /**
     * Debug lookups that pass the needle to the DAO's matching queries.
     */
    private fun tasksMatching(needle: String): List<TaskItem> = BaseApplication.instance.database.taskItemDao().matchTasks(needle)
    private fun taskMatching(needle: String): TaskItem? = BaseApplication.instance.database.taskItemDao().matchTask(needle)
    /**
     * Matches on an id prefix, synced joins only.
     */
    private fun joinMatching(needle: String): TaskJoin? = joins.firstOrNull { it.id?.startsWith(needle) ?: false }
    /**
     * Resolves a partial id typed in a debug command to a full task id.
     */
    private fun taskIdMatching(needle: String): String? = taskMatching(needle)?.id

    /* Remote data operations. */

    private fun updateItem(item: TaskItem) {
        // Logged in, the DAO write replaces the stored task. Logged out, any entry with the same
        // id is removed and the copy is appended, so it moves to the end of localTasksQueue. It
        // does not queue an upload; callers pair it with queueItem.
        if(persistenceServices.isLoggedIn) {
            BaseApplication.instance.database.taskItemDao().insertTaskItem(item)
        } else {
            localTasksQueue = localTasksQueue.filter { it.id != item.id } + item
        }
        saveData()
    }
    /**
     * Written as a lambda invoked at once, so the body runs on each call and the function returns
     * Unit. Logged in, the join replaces any with the same id in joins; logged out, in
     * localJoinsQueue.
     */
    private fun updateJoin(join: TaskJoin) = {
        if(persistenceServices.isLoggedIn) {
            joins = joins.filter { it.id != join.id } + join
        } else {
            localJoinsQueue = localJoinsQueue.filter { it.id != join.id } + join
        }
        saveData()
    }()
    /**
     * Same replace-by-id pattern as updateJoin, for maps. It does not queue an upload;
     * setMapHomographies adds queueMap itself.
     */
    fun updateMap(map:  Surface)    = {
        if(persistenceServices.isLoggedIn) {
            maps = maps.filter { it.id != map.id } + map
        } else {
            localMapsQueue = localMapsQueue.filter { it.id != map.id } + map
        }
        saveData()
    }()

    /**
     * Stores only when logged in. While logged out nothing is written here, and the task reaches
     * localTasksQueue through the queueItem call that follows.
     */
    private fun addItem(item: TaskItem): TaskItem {
        if(persistenceServices.isLoggedIn) {
            BaseApplication.instance.database.taskItemDao().insertTaskItem(item)
            saveData()
        }
        return item
    }
    /**
     * Appends without checking for an existing id. Logged out, nothing is stored here and
     * queueJoin puts the join into localJoinsQueue.
     */
    private fun addJoin(join: TaskJoin): TaskJoin {
        if(persistenceServices.isLoggedIn) {
            joins += join
            saveData()
        }
        return join
    }
    /**
     * Same pattern as addJoin, for maps.
     */
    private fun addMap(map:  Surface):  Surface  {
        if(persistenceServices.isLoggedIn) {
            maps += map
            saveData()
        }
        return map
    }

    /**
     * Logged in with replace = true, only the newest copy per id stays queued; with false, every
     * edit appends another copy, and all are sent in order. Logged out, a task already in
     * localTasksQueue is left as is here, because updateItem has already refreshed it. Both paths
     * persist and schedule a sync.
     */
    private fun queueItem(item: TaskItem, replace: Boolean = false): TaskItem {
        if(persistenceServices.isLoggedIn) {
            tasksQueue = when( replace ) {
                true -> tasksQueue.filter { it.id != item.id } + item
                false -> tasksQueue + item
            }
        } else {
            if (localTasksQueue.none { it.id == item.id }) {
                localTasksQueue += item
            }
        }
        saveData()
        syncSoon()
        return item
    }
    /**
     * Like queueItem but syncs at once and returns the upload Observable. If there is no user id
     * or a sync is already running, the returned Observable completes at once and the item waits
     * in the queue for a later sync.
     */
    private fun syncItem(item: TaskItem): Observable<Result<TaskPayload>> {

        // No replace-by-id here, so an older queued copy of the same task stays in tasksQueue as
        // well.
        if( persistenceServices.isLoggedIn ) {
            tasksQueue += item
        } else {
            if (localTasksQueue.none { it.id == item.id }) {
                localTasksQueue += item
            }
        }
        saveData()
        return sync()
    }

    /**
     * Logged in, the join is always appended; logged out, only if its id is not yet in
     * localJoinsQueue. It then persists and schedules a sync.
     */
    private fun queueJoin(join: TaskJoin): TaskJoin {
        if(persistenceServices.isLoggedIn) {
            joinsQueue += join
        } else {
            if (localJoinsQueue.none { it.id == join.id }) {
                localJoinsQueue += join
            }
        }
        saveData()
        syncSoon()
        return join
    }

    /**
     * Same as queueJoin, for maps.
     */
    private fun queueMap(map: Surface): Surface {
        if(persistenceServices.isLoggedIn) {
            mapsQueue += map
        } else {
            if (localMapsQueue.none { it.id == map.id }) {
                localMapsQueue += map
            }
        }
        saveData()
        syncSoon()
        return map
    }


    /**
     * Debounces uploads: each call cancels the pending task, so calls at 0, 100 and 200 ms lead to
     * one sync at about 450 ms. Each call creates a new Timer, and sync runs on that timer's
     * thread, not the caller's.
     */
    fun syncSoon() {
        timerTask?.cancel()
        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                sync()
            }
        }
        // Delay in milliseconds before the batched upload starts.
        timer.schedule( timerTask, 250 )
        this.timerTask = timerTask
    }

    /**
     * Removes the task from the DAO only. Joins that point at it stay, and nothing is queued.
     */
    private fun delItem(item: TaskItem) = BaseApplication.instance.database.taskItemDao().deleteTaskItem(item)
    /**
     * Removes by equality from the synced joins only, then persists. Nothing is queued for the
     * server.
     */
    private fun delJoin(join: TaskJoin) {
        joins -= join
        saveData()
    }

    /**
     * Clean way to get list of joins based on task.
     */
    fun joinsOf(item: TaskItem): List<TaskJoin> =
        joins.filter { it.taskId == item.id }.sortedBy { it.sequence }

    /**
     * Counts only actual joins; template-expected subtasks do not stop a task from being a leaf.
     */
    private fun isLeaf(task: TaskItem): Boolean =
            joinsOf(task).isEmpty()

    /**
     * A clone expects its template's joins, or the joins of the task the template wraps when it
     * wraps one. A task with no template expects the joins of the task it wraps. Otherwise nothing
     * is expected.
     */
    private fun expectedJoinsOf(task: TaskItem): List<TaskJoin> {
        templateOf(task)
            ?.also {  return wrappedTask(it)?.let { joinsOf(it) } ?: joinsOf(it) }
        wrappedTask(task)
            ?.also {  return joinsOf(it) }

        return emptyList()
    }

    /**
     * Counts resolved children, so a join whose subtask id is not found in storage is not counted.
     */
    fun childCount(item: TaskItem): Int = childrenOf(item).size
    /**
     * Walks joins in sequence order and silently drops joins whose subtask is null or not found.
     */
    fun childrenOf(item: TaskItem): List<TaskItem> = joinsOf(item).mapNotNull { it.subtaskId?.let { getTaskWithId(it) } }

    /**
     * The task this one wraps, looked up by wrapsId; null when there is none or it is not stored.
     */
    private fun wrappedTask(task: TaskItem): TaskItem? = task.wrapsId?.let { getTaskWithId(it) }
    /**
     * The template this task was cloned from, looked up by templateId; null when unset or not
     * stored.
     */
    private fun templateOf(task: TaskItem): TaskItem? = task.templateId?.let { getTaskWithId(it) }

    /**
     * A task is a root when no synced join lists it as a subtask; joins made offline are not
     * consulted.
     */
    fun isRootTask(item: TaskItem): Boolean = joins.none { it.subtaskId == item.id }

    /**
     * Climbs parent links recursively. With joins A→B and B→C, rootId(C) returns A, and a task
     * with no parent returns its own id.
     */
    private fun rootId(subtaskId: String): String =
        joins.firstOrNull { it.subtaskId == subtaskId }?.taskId?.let { rootId(it) } ?: subtaskId

    /**
     * Keeps the expected joins whose id is not the templateId of any actual join of item. Example:
     * the template has joins j1 and j2, and item has a join with templateId j1, so only j2 is
     * missing.
     */
    fun missingJoinsOf(item: TaskItem): List<TaskJoin> =
        expectedJoinsOf(item).let { e -> joinsOf(item).map { it.templateId }.let { done -> e.filterNot { done.contains( it.id ) } } }

    /**
     * Maps each missing join to its subtask, which is a template task from the template's tree,
     * not a clone.
     */
    fun missingTasksOf(item: TaskItem): List<TaskItem> =
            missingJoinsOf(item).mapNotNull { it.subtaskId?.let { getTaskWithId(it) } }

    /**
     * Non-leaf tasks never offer a shortcut. With reset, the leaf's shortcut evidence is returned
     * through reset().
     */
    fun shortcutEvidence(task: TaskItem, reset: Boolean = false): TaskItem.Evidence? =
            if(!isLeaf(task)) null else (if (reset) task.shortcutEvidenceWhenLeaf()?.reset() else task.shortcutEvidenceWhenLeaf())

    /**
     * With reset null, each task's shortcut evidence is reset before the QR test, the same as
     * passing true; false tests the evidence as stored.
     */
    fun isShortcuttableQREvidence(taskItems: List<TaskItem>, reset: Boolean? = null): Boolean =
            taskItems.firstOrNull { (if (reset == null) shortcutEvidence(it)?.reset() else shortcutEvidence(it, reset))?.isQREvidence() == true } != null

    /**
     * Checks all subtasks, including missing template ones, and returns the first whose QR
     * shortcut contents equal the code.
     */
    fun getTaskByShortcuttableQRCode(code: String, task: TaskItem): TaskItem? {
        getShortcuttableQREvidences(getAllSubtasks(task) ?: listOf()).forEach {
            if( it.value.contents == code ) return it.key
        }
        return null
    }

    /**
     * The result is a LinkedHashMap, so it keeps the order of the given list; non-leaf tasks and
     * non-QR evidence are left out.
     */
    fun getShortcuttableQREvidences(taskItems: List<TaskItem>): Map<TaskItem, TaskItem.Evidence> {
        val ret = mutableMapOf<TaskItem, TaskItem.Evidence>()
        taskItems.forEach { e -> shortcutEvidence(e)?.also { if( it.isQREvidence() ) ret[ e ] = it }  }
        return ret
    }

    /**
     * Marks the evidence done, stamps it with the current time and LocationManager's current
     * point, and leaves the rest as is.
     */
    fun completedCopyWithContents(evidence: TaskItem.Evidence): TaskItem.Evidence =
            evidence.copy(completed = true, timestamp = Date(), userPoint = LocationManager.getInstance().myPoint)

    /**
     * Contents of the leaf's QR shortcut evidence; null for non-leaves and non-QR evidence.
     */
    fun getShortcuttableQRCode(taskItem: TaskItem) =
            shortcutEvidence(taskItem)?.let { if( it.isQREvidence() ) it.contents else null }

    /**
     * Completes a subtask with the given evidence, replacing its shortcut evidence entry. With a
     * join, the template subtask is first cloned under taskItem and the clone is completed.
     * Returns the id of the task that was completed.
     */
    fun handleEvidence(taskItem: TaskItem, join: TaskJoin? = null, evidence: TaskItem.Evidence): String? {
        if (join != null) {
            // Cloning creates both the clone and a join whose templateId is join.id, so the
            // expected join stops counting as missing.
            val clone = cloneJoin(taskItem, join)
            updateTaskEvidenceAsync(clone, evidence, clone.shortcutEvidenceWhenLeaf())
            // Re-read so the status change starts from the copy that already holds the new
            // evidence. Using clone directly would save a copy without that evidence over it.
            setTaskStatus(mostRecentVersionOf(clone), TaskItem.Status.RESOLVED_COMPLETE)
            return clone.id
        } else {
            updateTaskEvidenceAsync(taskItem, evidence, taskItem.shortcutEvidenceWhenLeaf())
            setTaskStatus(mostRecentVersionOf(taskItem), TaskItem.Status.RESOLVED_COMPLETE)
            return taskItem.id
        }
    }
    
    /**
     * Index within actual children only; -1 when none is resolved.
     */
    private fun indexOfLastCompletedSubtask(task : TaskItem) : Int {
        return childrenOf(task).indexOfLast{ it.isResolved() }
    }

    fun futureSubtasks(task: TaskItem): List<TaskItem> {
        // Example: children [a resolved, b, c resolved] and missing [m] give last index 2, so only
        // [m] remains. With nothing resolved, -1 + 1 = 0 drops nothing.
        return getAllSubtasks(task).drop(indexOfLastCompletedSubtask(task)+1)
    }

    /**
     * The first remaining subtask after the last resolved child, or null when none remain.
     */
    fun nextSubtask(task : TaskItem) : TaskItem? {
        return futureSubtasks(task).firstOrNull()
    }

    /**
     * One entry per remaining subtask, null where a subtask has no usable code, so positions line
     * up with futureSubtasks.
     */
    fun futureCodes(task : TaskItem) : List<String?> {
        return futureSubtasks(task).map { getCode(it) }
    }

    fun futureSubtaskIds(task: TaskItem) : List<String?> {
        return futureSubtasks(task).map{ it.id }
    }

    /**
     * Code of the first remaining subtask; null if there is none or it has no code.
     */
    fun nextCode(task : TaskItem) : String? {
        return futureCodes(task).firstOrNull()
    }

    /**
     * A non-scan task with a non-empty QR shortcut uses that shortcut. Otherwise a non-empty
     * scanCode is used, and failing both the result is null.
     */
    private fun getCode(taskItem: TaskItem) : String? {
        var shortcuttableQRCode = getShortcuttableQRCode(taskItem)
        val scanCode = taskItem.scanCode
        if(!taskItem.isScan() && shortcuttableQRCode != null && shortcuttableQRCode.length > 0) {
            shortcuttableQRCode = shortcuttableQRCode
        } else {
            if (scanCode != null && scanCode.length > 0) {
                shortcuttableQRCode = scanCode
            } else {
                shortcuttableQRCode = null
            }
        }
        return shortcuttableQRCode
    }

    /**
     * Goes up one level only. When no synced join lists the task as a subtask, the argument itself
     * is returned.
     */
    fun getParentId(subtaskId: String): String =
            joins.firstOrNull { it.subtaskId == subtaskId }?.taskId ?: subtaskId

    /**
     * For a task with no parent this returns the task itself, since getParentId falls back to the
     * same id.
     */
    fun getParentTask(subtaskId: String): TaskItem? =
            getTaskWithId(getParentId(subtaskId))

    /**
     * Just creates a random task item and stores it in the local
     * database. It will be synched to the cloud.
     *
     * @return The task item.
     */
    fun createTask(name: String): TaskItem {
        // A new NEW task with a random id, stored when logged in and always queued for upload.
        val item = TaskItem(
                id = randomUUID(),
                status = TaskItem.Status.NEW,
                name = name)
        addItem(item)
        queueItem(item)
        return item
    }

    /**
     * Throws when the task has no id. A task not yet stored is added, otherwise updated, and then
     * the IN_PROGRESS copy is queued and returned.
     */
    fun startTask(task: TaskItem): TaskItem {
        return task.copy(status = TaskItem.Status.IN_PROGRESS).also {
            if( getTaskWithId(it.id ?: throw Exception("Task with no ID.")) == null )
                addItem(it)
            else
                updateItem(it)
            queueItem(it)
        }
    }

    /**
     * Only makes the copy; it is neither stored nor queued.
     */
    fun getTaskWithNewUUID(task:TaskItem): TaskItem {
        return task.copy(id= randomUUID())
    }


    /**
     * Links child under parent and queues the join. templateId names the template join this one
     * satisfies, which missingJoinsOf reads.
     */
    fun createJoin(parent: TaskItem, child: TaskItem, sequence: Int? = null, templateId: String? = null) {
        // Without a sequence, the join goes after the current children: a parent with 2 resolvable
        // children gets sequence 3.
        val order = sequence ?: (childCount(parent) + 1)
        val join = TaskJoin(
            id = randomUUID(),
            templateId = templateId,
            taskId = parent.id,
            subtaskId = child.id,
            sequence = order)
        addJoin(join)
        queueJoin(join)
    }

    /**
     * This copies a task from a template, resetting information like
     * any evidence, status, assignment, etc. so that the task can be
     * treated as a real unit of work.
     *
     * @param template The template task.
     * @return The copied task.
     */
    fun copyTaskFromTemplate(template: TaskItem): TaskItem =
            template.withEvidenceReset().copy(
                id = UUID.randomUUID().toString(),
                templateId = template.id,
                wrapsId = null,
                schedule = null,
                isTemplate = false,
                status = TaskItem.Status.NEW,
                name = ("Copy -" + template.name)?.trim()?.take(50),
                assigneeId = persistenceServices.userId ?: "OFFLINE_USER"
            )

    /**
     * This creates a copy of this task, and associates its template
     * property to point to the passed in task as its "parent". The
     * generated copy will be a real task and so is not a template.
     *
     * @param template The task this has a templateId pointing to.
     * @param id The new taask id, or a random UUID if nil.
     * @return The copied task.
     */
    fun cloneTask(
            template: TaskItem,
            id: String? = null
    ): TaskItem {
        // The clone is stored, queued, IN_PROGRESS and unassigned, and its evidence is reset.
        // Unlike copyTaskFromTemplate, it keeps the template's schedule and name.
        val copy = template.withEvidenceReset().copy(
                id = id ?: randomUUID(),
                templateId = template.id,
                wrapsId = null,
                isTemplate = false,
                status = TaskItem.Status.IN_PROGRESS,
                assigneeId = null)
        addItem(copy)
        queueItem(copy)
        return copy
    }

    /**
     * Clone the specified join under the specified task.
     *
     * @param task The task to clone under.
     * @param join The join to clone.
     * @return The new task, attached but preserving the join id.
     */
    fun cloneJoin(task: TaskItem, join: TaskJoin): TaskItem {
        // 1-based position after the existing resolvable children.
        val counter = childrenOf(task).size + 1
        // Throws when the join has no subtask id or the template subtask is not stored.
        val child = getTaskWithId(join.subtaskId ?: throw Exception("Join with no subtask.")) ?: throw Exception("No subtask template.")
        val clone = cloneTask(child)
        // Passing join.id as templateId marks this expected join as done for missingJoinsOf.
        createJoin(task, clone, counter, join.id)
        return clone
    }

    /**
     * Clones the template with the given id and assigns the copy to the
     * current user.
     *
     * @param templateId The template.
     * @return The cloned task.
     */
    fun cloneTaskByIdAndAssignMe(templateId: String): TaskItem? {
        // Returns null when logged out or when no task with templateId is stored.
        val userId = persistenceServices.userId ?: return null
        return getTaskWithId(templateId)?.let {
            it.withEvidenceReset().copy(id = randomUUID(),
                    templateId = templateId,
                    wrapsId = null,
                    isTemplate = false,
                    status = TaskItem.Status.IN_PROGRESS,
                    assigneeId = userId
            ).also {
                addItem(it)
                queueItem(it)
            }
        }
    }

    /**
     * The wrapper gets no joins of its own; expectedJoinsOf takes its expected subtasks from the
     * wrapped task.
     */
    private fun wrapTask(item: TaskItem, name: String) {
        val wrapper = TaskItem(
                id = randomUUID(),
                wrapsId = item.id,
                name = name)
        addItem(wrapper)
        queueItem(wrapper)
    }

    /**
     * Returns a hidden template task without storing or queueing it.
     */
    fun createPatrolTask(name: String) =
        TaskItem(
            id = randomUUID(),
            isTemplate = true,
            status = TaskItem.Status.NEW,
            name = name,
            hidden = true
        )

    /**
     * Place the tasks into a singular talk transaction and queue them.
     *
     * @param tasks The list of tasks to submit to the ether.
     */
    fun uploadTasks(tasks: List<TaskItem>) {
        // The DAO write happens whether or not the user is logged in; only the queue choice
        // depends on login.
        updateItems(tasks)
        queueItems(tasks)
    }

    private fun updateItems(items: List<TaskItem>) =
            BaseApplication.instance.database.taskItemDao().insertTaskItems(items)

    /**
     * Appends the whole batch without any id check, so tasks already queued can be queued twice.
     */
    private fun queueItems(items: List<TaskItem>) {
        if(persistenceServices.isLoggedIn){
            tasksQueue += items
        } else {
            localTasksQueue += items
        }
        saveData()
        syncSoon()
    }

    /**
     * Logged out, the task is tagged OFFLINE_USER; sync later rewrites that tag to the real user
     * id before upload.
     */
    fun setTaskAssigneeMe(item: TaskItem) =
        setTaskAssignee(item, persistenceServices.userId ?: "OFFLINE_USER")

    fun setTaskAssignee(task: TaskItem, assigneeId: String?) {
        updateItem( task.copy( assigneeId = assigneeId ) )
        // The stored copy keeps the plain assignee value, while the queued copy has it passed
        // through toMoshiValue.
        queueItem( task.copy( assigneeId = assigneeId.toMoshiValue()))
    }

    fun setHiddenTask(task: TaskItem, how : Boolean) {
        updateItem( task.copy( hidden = how ) )
        queueItem(task.copy(hidden = how))
    }

    /**
     * The stored and queued copies are both made from the task passed in, so callers pass the
     * latest version (see handleEvidence).
     */
    fun setTaskStatus(task: TaskItem, status: TaskItem.Status) {
        updateItem( task.copy( status = status ) )
        queueItem( task.copy( status = status ))
    }

    fun setTaskName(task: TaskItem, name: String) {
        updateItem( task.copy( name=name ) )
        queueItem( task.copy( name=name ) )
    }

    /**
     * Returns an updated copy only; nothing is stored or queued until the caller submits it.
     */
    fun setTaskLocation(task: TaskItem,
                  mapId: String?,
                  mapU: Double?,
                  mapV: Double?)= task.copy(surfaceId= mapId, surfaceU= mapU, surfaceV= mapV)

    fun setTaskScanCode(task: TaskItem, scanCode: String?) {
        updateItem( task.copy( scanCode=scanCode ) )
        queueItem( task.copy( scanCode= scanCode.toMoshiValue()))
    }

    /**
     * A task without a schedule gets a new ScheduleItem with a random id. Only a copy is returned.
     */
    fun setTaskStartAfter(task: TaskItem, date: Date?): TaskItem {
        val sched = (task.schedule ?: ScheduleItem(randomUUID())).copy(startAfter = date)
        return task.copy(schedule = sched)
    }

    /**
     * Same as setTaskStartAfter, for the finish date.
     */
    fun setTaskEndBefore(task: TaskItem, date: Date?): TaskItem {
        val sched = (task.schedule ?: ScheduleItem(randomUUID())).copy(finishBefore = date)
        return task.copy(schedule = sched)
    }

    /**
     * Returns a copy only.
     */
    fun setTaskExpectedDuration(task: TaskItem, seconds: Int?) =
            task.copy(expectedDuration = seconds)

    /**
     * Takes the business client from the site when the site is known; otherwise the task's current
     * client is kept.
     */
    fun setTaskSite(task: TaskItem, siteId: String?): TaskItem {
        val site = RegionManager.getInstance().siteWithId(siteId)
        return task.copy(siteId = siteId, businessClientId = site?.businessClient?.id ?: task.businessClientId)
    }

    fun setTaskBusinessClient(task: TaskItem, businessClientId: String?): TaskItem {
        val found = RegionManager.getInstance().siteWithId(task.siteId)?.businessClient?.id
        // The site is kept only when it belongs to the new client. Example: a site of client X and
        // businessClientId Y give siteId null. A site that RegionManager cannot find is also
        // cleared, unless businessClientId is null too.
        return task.copy(siteId = if (found != businessClientId) null else task.siteId, businessClientId = businessClientId)
    }

    /**
     * Each flag setter stores the changed copy and then queues the same change for upload.
     */
    fun setTaskIsTemplate(task: TaskItem, how : Boolean = true) {
        updateItem( task.copy( isTemplate = how ) )
        queueItem(task.copy(isTemplate = how))
    }

    fun setTaskScanAutoStart(task: TaskItem, how : Boolean = true) {
        updateItem( task.copy( scanAutoStart = how ) )
        queueItem(task.copy(scanAutoStart = how))
    }

    fun setTaskScanStartOnly(task: TaskItem, how : Boolean = true) {
        updateItem( task.copy( scanStartOnly = how ) )
        queueItem(task.copy(scanStartOnly = how))
    }

    /**
     * Sets both flags in one stored copy and one queued copy, instead of two separate edits.
     */
    fun setTaskScanAutoStartAndStartOnly(task: TaskItem, auto : Boolean, only : Boolean) {
        updateItem( task.copy( scanAutoStart = auto, scanStartOnly = only ) )
        queueItem(task.copy(scanAutoStart = auto, scanStartOnly = only))
    }

    fun setTaskSurfaceViewPreferred(task: TaskItem, how : Boolean = true) {
        updateItem( task.copy( surfaceViewPreferred = how ))
        queueItem( task.copy( surfaceViewPreferred = how ))
    }

    fun setTaskSubtasksSequentialOrder(task: TaskItem, how: Boolean = true) {
        updateItem( task.copy( subtasksSequentialOrder= how ))
        queueItem(task.copy(subtasksSequentialOrder = how))
    }

    fun setTaskEvidenceShortcuttable(task: TaskItem, how: Boolean = true) {
        updateItem(task.copy(evidenceShortcutEnabled = how))
        queueItem(task.copy(evidenceShortcutEnabled = how))
    }

    /**
     * Appends the evidence, since no old entry is given to replace.
     */
    fun addTaskEvidence(task: TaskItem, nuu: TaskItem.Evidence) = updateTaskEvidenceAsync(task, nuu)

    fun updateTaskEvidenceAsync(
            task: TaskItem,
            nuu: TaskItem.Evidence,
            old: TaskItem.Evidence? = null
    ) {
        val existing = task.evidenceList
        // Finds the position of the entry to replace by matching old's id; -1 means the new
        // evidence is appended.
        val index = existing.indexOfFirst { it.id == old?.id }
        mutableListOf<TaskItem.Evidence>().also { new ->
            new.addAll(task.evidence ?: mutableListOf())
            if (index == -1) new.add(nuu)
            else {
                new.removeAt(index)
                // Removing and inserting at the same index keeps the replaced entry's position in
                // the list.
                new.add(index, nuu)
            }
        }.also {
            updateTaskEvidenceListAsync(task, it)
        }
    }

    fun updateTaskEvidenceListAsync(
            task: TaskItem, evidence: List<TaskItem.Evidence>
    ) {
        updateItem(task.copy(evidence = evidence))
        // replace = true keeps only the newest copy of this task in tasksQueue, so repeated
        // evidence edits don't stack up in the queue.
        queueItem(task.copy(evidence = evidence), true)
    }

    fun updateTaskEvidence(
            task: TaskItem,
            nuu: TaskItem.Evidence,
            old: TaskItem.Evidence? = null
    ) = updateTaskEvidenceList(task, task.evidenceList.addOrReplace(nuu, old))
    
    /**
     * Stores the copy and starts an upload at once through syncItem, returning its Observable,
     * instead of waiting for syncSoon.
     */
    fun updateTaskEvidenceList(
            task: TaskItem, evidence: List<TaskItem.Evidence>
    ): Observable<Result<TaskPayload>> {
        updateItem(task.copy(evidence = evidence))
        return syncItem(task.copy(evidence = evidence))
    }

    fun updateLocalTaskEvidence(
            task: TaskItem,
            nuu: TaskItem.Evidence,
            old: TaskItem.Evidence? = null
    ) = updateLocalTaskEvidenceList(task, mutableListOf<TaskItem.Evidence>().also { new ->
        new.addAll(task.evidenceList)
        // Entries are removed by equality, so a changed copy of old that is not equal to it stays
        // in the list.
        old?.also { new.remove(it) }
        new.remove(nuu)
        // The new evidence always ends up last, even when it replaces an existing entry.
        new.add(nuu)
    })

    /**
     * Updates local storage only: nothing is queued, so the change is not sent unless a later edit
     * queues this task.
     */
    fun updateLocalTaskEvidenceList(
            task: TaskItem,
            evidence: List<TaskItem.Evidence>
    ) {
        updateItem(task.copy(evidence = evidence))
        saveData()
    }

    /**
     * Defaults to the current time.
     */
    fun setTimeStarted(task: TaskItem, date: Date = Date()) {
        updateItem( task.copy( timeStarted=date) )
        queueItem( task.copy( timeStarted = date))
    }

    fun setTimeFinished(task: TaskItem, date: Date = Date()) {
        updateItem( task.copy( timeFinished =date ))
        queueItem(task.copy(timeFinished = date))
    }

    /* Map operations. */
    
    /**
     * Create a new map and return it.
     *
     * @param name The name of the map.
     * @param url  The url of the image map.
     * @return A brand new map.
     */
    private fun createSurface(name: String, url: String): Surface {
        // The new map is stored while logged in and always queued for upload.
        val surface = Surface(id= randomUUID(), name=name, imageUrl=url)
        addMap(surface)
        queueMap(surface)
        return surface
    }

    /**
     * Sets the homographies of the map.
     *
     * @param map    The map to operate on.
     * @param toGeo  The image-to-lat/lng homography.
     * @param fromGeo The lat/lng-to-image homography.
     */
    fun setMapHomographies(
        map: Surface,
        toGeo: Surface.Homography,
        fromGeo: Surface.Homography
    ) {
        // updateMap replaces the stored map by id; queueMap then appends the change, so earlier
        // queued copies of this map stay queued too.
        map.copy(toGeo= toGeo, fromGeo= fromGeo).also {
            updateMap(it)
            queueMap(it)
        }
    }

    /**
     * Only U is checked when set, and V is used when U is null. A task with no surfaceId passes;
     * with one, its map must be found and have a toGeo homography.
     */
    fun canGetLatLonFor(task: TaskItem): Boolean {
        val coords = task.surfaceU ?: task.surfaceV
        if( coords == null ) return false
        // The return inside also exits canGetLatLonFor with false.
        task.surfaceId?.also { if (getMapWithId(it)?.toGeo == null) return false }
        return true
    }

    /**
     * A placeholder with no id, standing for the live geographical map; getAllSurfaces lists it
     * first.
     */
    fun getGoogleMapSurface() = Surface(name = "Geographical Map", description="Add directly to live map.")
    fun getAllSurfaces(): List<Surface> {
        return listOf( getGoogleMapSurface() ) + getMaps()
    }

    /**
     * Sync tasks (if we're logged in).
     */

    fun updateTasks() {
        // Only uploads the queues; downloading server data is refreshTasks.
        sync()
    }

    /**
     * Uploads one snapshot of all six queues and, on success, removes exactly what was sent. Work
     * queued while the request runs stays for the next sync.
     */
    private fun sync(): Observable<Result<TaskPayload>> {

        // If logged out, we can't talk to the server.
        if( persistenceServices.userId == null )
            // The returned Observable completes without emitting, so the queues are left for a
            // later sync.
            return Observable.create { it.onComplete() }

        // If we're already talking, don't send nothen.
        if( isTryingToSend )
            return Observable.create { it.onComplete() }
        // Set before the request; cleared in the subscriber on success or error.
        isTryingToSend = true

        // Grab the present queues.
        val tqc = tasksQueue
        // Only offline tasks tagged OFFLINE_USER are sent, and each is re-tagged with the current
        // user id in the sent copy. Other local tasks stay local.
        val tqc_local = localTasksQueue.filter { it.assigneeId == "OFFLINE_USER" }.map { it.copy(assigneeId = persistenceServices.userId) }
        val jqc = joinsQueue
        val jqc_local = localJoinsQueue
        val mqc = mapsQueue
        val mqc_local = localMapsQueue

        // And say, something is syncing.
        if (tqc.isNotEmpty() || jqc.isNotEmpty() || mqc.isNotEmpty() || tqc_local.isNotEmpty() || jqc_local.isNotEmpty() || mqc_local.isNotEmpty())
            // The tray notice is shown only when something is queued, but the post below is made
            // even when all queues are empty.
            notifyUploading()

        // Send to them over the talk.
        val observable = networkServices.tasksAPI.postTasks(TaskPayload(tqc + tqc_local, jqc + jqc_local, mqc + mqc_local))
        observable.subscribeOnce {
            it.onSuccess {
                // Drop what was sent from the queues.
                tasksQueue = tasksQueue - tqc
                joinsQueue = joinsQueue - jqc
                mapsQueue = mapsQueue - mqc
                // Compared by id, because the sent copies were re-tagged and no longer equal the
                // queued ones.
                localTasksQueue = localTasksQueue.filter { task -> tqc_local.none { sent -> sent.id == task.id } }
                localJoinsQueue = localJoinsQueue - jqc_local
                localMapsQueue = localMapsQueue - mqc_local
                saveData()
                notifyUploadingSucceeded(true)
                tasksUpdated.onNext(Unit)
            }
            // On failure the queues are left intact, so the same data is sent again on the next
            // sync.
            it.onError {
                notifyUploadingSucceeded(false)
            }
            // Runs after either outcome, letting the next sync post again.
            isTryingToSend = false
        }
        return observable
    }

    /**
     * Update local task list.
     */

    fun refreshTasks() {
        // Server tasks are inserted into the DAO; nothing stored is removed. Joins and maps are
        // replaced only when the payload has them. Errors are ignored.
        networkServices.tasksAPI.getTasks().subscribeOnce {
            it.onSuccess { payload ->
                BaseApplication.instance.database.taskItemDao().insertTaskItems(payload.tasks ?: listOf())
                joins = payload.joins ?: joins
                maps = payload.surfaces ?: maps
                saveData()
                // Alarms are rescheduled from the freshly stored tasks before observers are told.
                scheduleDueNotification()
                tasksUpdated.onNext(Unit)
            }
            it.onError { }
        }
    }

    fun refreshTaskTypes() {
        // Errors are ignored, so the persisted task types stay in use.
        networkServices.tasksAPI.getTaskTypes().subscribeOnce {
            it.onSuccess { types ->
                taskTypes = types
                saveData()
                taskTypesUpdated.onNext(Unit)
            }
            it.onError { }
        }
    }

    /**
     * The current user's IN_PROGRESS tasks; this is not the single activeTask field.
     */
    fun getActiveTask(): List<TaskItem> = getMyTasks().filter { it.status == TaskItem.Status.IN_PROGRESS }

    /**
     * Schedule local notifications.
     */

    private fun scheduleDueNotification() {

        // Get a list of tasks that have a due date and have not yet been completed.
        val upcomingTasks = getMyTasks().filter {
            val due = it.schedule?.finishBefore
            due?.after(Date()) ?: false
                    && it.status != TaskItem.Status.RESOLVED_INCOMPLETE
                    && it.status != TaskItem.Status.RESOLVED_COMPLETE
                    && it.status != TaskItem.Status.RESOLVED_ABORTED
        }
        // One alarm per task with a future finish date.
        for (it in upcomingTasks) {
            val calendar = Calendar.getInstance()
            // continue skips a task whose date is unset, which the filter already excludes.
            calendar.time = it.schedule?.finishBefore ?: continue
            val app = BaseApplication.instance
            val intent = Intent(app, DueNotificationReceiver::class.java)
            intent.putExtra("task_id", it.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 23 the PendingIntent is made immutable as well as update-current.
            val mutableflag = when (Build.VERSION.SDK_INT) {
                in 23..Int.MAX_VALUE -> PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else -> PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The request code is the task id's hash, so each task has its own PendingIntent and
            // rescheduling a task targets the same alarm.
            val cancelIntent = PendingIntent.getBroadcast(app, it.id.hashCode(), intent, mutableflag)
            val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The earlier alarm and intent are cancelled first, so a changed due date does not
            // leave the old alarm behind.
            alarmManager.cancel(cancelIntent)
            cancelIntent.cancel()
            val pendingIntent = PendingIntent.getBroadcast(app, it.id.hashCode(), intent, mutableflag)
            // From API 23 the alarm may fire while the device is idle; older versions use
            // setExact.
            when (Build.VERSION.SDK_INT) {
                in 23..Int.MAX_VALUE -> alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                else -> alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            }
        }
    }

    /**
     * Return true if the queued tasks, joins, and maps are synced.
     *
     * @return True if all synced, false otherwise.
     */

    fun isSynced(): Boolean =
            tasksQueue.isEmpty() && joinsQueue.isEmpty() && mapsQueue.isEmpty()

    /* Task Notifications */

    private val notificationId = 93320

    /**
     * Uses the fixed notificationId, so the success or failure notice replaces this tray entry.
     */
    private fun notifyUploading() {
        BaseApplication.instance.apply {
            val string = getString(R.string.task_syncing_notification_label)
            val heading = getString(R.string.task_syncing_notification_label)
            NotificationManager.getInstance().passiveNotificationToTray(notificationId, heading, string, android.R.drawable.stat_sys_upload,
                    true)
        }
    }

    /**
     * Success removes the uploading notice; failure replaces it with an error notice.
     */
    internal fun notifyUploadingSucceeded(success: Boolean) {
        BaseApplication.instance.apply {
            val heading = getString(R.string.task_syncing_notification_label)
            if (success) NotificationManager.getInstance().removeFromTray(notificationId)
            else {
                val content = getString(R.string.task_syncing_notification_error)
                NotificationManager.getInstance().passiveNotificationToTray(notificationId, heading, content, android.R.drawable.stat_notify_error,
                        false)
            }
        }
    }

    /* Active task. */

    fun getActiveTaskItem(): TaskItem? = activeTask
    /**
     * Every change is written at once, so the active task survives a restart.
     */
    fun setActiveTask(value: TaskItem?) {
        activeTask = value
        saveActiveTask()
    }
    /**
     * A missing key gives null, which is also set and saved.
     */
    private fun loadActiveTask() {
        persistenceServices.getString(keyActiveTask)?.let {
            persistenceServices.moshi.adapter<TaskItem>(TaskItem::class.java).fromJson(it)
        }.also {
            setActiveTask(it)
        }
    }
    /**
     * Writes activeTask alone, separate from saveData.
     */
    private fun saveActiveTask() {
        persistenceServices.putString(keyActiveTask, persistenceServices.moshi.adapter<TaskItem>(TaskItem::class.java).toJson(activeTask))
    }

    /* Task activity sugar sugar. */

    private val newTaskId = "new_task"
    
    /**
     * A draft task with the fixed placeholder id; submitTask swaps that id for a random one.
     */
    private fun newTask(assigneeId: String? = null, isTemplate: Boolean = false) = TaskItem(id = newTaskId, isTemplate = isTemplate, status = TaskItem.Status.NEW, assigneeId = assigneeId)
    
    /**
     * Logged out, the draft is assigned to OFFLINE_USER so sync can re-tag it later.
     */
    fun myNewTask() = newTask(assigneeId = persistenceServices.userId ?: "OFFLINE_USER", isTemplate = false)

    /**
     * A draft with the placeholder id is added under a new random id; any other task is updated in
     * place. The returned copy has its optional fields passed through toMoshiValue and is queued.
     */
    fun submitTask(task: TaskItem) = task.let {
        if( it.id == newTaskId ) addItem(it.copy(id = randomUUID())) else it.also { updateItem(it) }
    }.let { task ->
        task.schedule.let {
            // Only the copy that is queued and returned gets the converted fields; the stored copy
            // keeps its plain values.
            task.copy(
                siteId = task.siteId.toMoshiValue(),
                businessClientId = task.businessClientId.toMoshiValue(),
                schedule = it?.copy(
                    startAfter = it.startAfter.toMoshiValue(),
                    finishBefore = it.finishBefore.toMoshiValue()
                ),
                expectedDuration = task.expectedDuration.toMoshiValue(),
                assigneeId = task.assigneeId.toMoshiValue(),
                descriptionImageUrl = task.descriptionImageUrl.toMoshiValue(),

                surfaceId = task.surfaceId.toMoshiValue(),
                surfaceU = task.surfaceU.toMoshiValue(),
                surfaceV = task.surfaceV.toMoshiValue()
            )
        }
    }.also {
        // Queues the converted copy, which also persists and schedules a sync.
        queueItem(it)
    }

    /* Pretty prints. */

    private fun prefix(last: String, isClone: Boolean? = false, isLast: Boolean = false): String =
        last   .replace("═", " ")
                .replace("─", " ")
                .replace("┄", " ")
                .replace("╰", " ")
                .replace("╘", " ")
                .replace("├", "│")
                .replace("╞", "│") +
                "     " +
                (if (isLast) {
                    // Builds tree branches: the parent's prefix has its horizontals and corners
                    // blanked and its tees turned into verticals, then 5 spaces and a new branch
                    // are added. Example: "" gives "     ├── ", and its last child gets "     │
                    // ╰── ". Clones draw double lines, plain tasks single lines, missing ones
                    // dotted.
                    when (isClone) { true -> "╘══"; false -> "╰──"; null -> "╰┄┄" }
                } else {
                    when (isClone) { true -> "╞══"; false -> "├──"; null -> "├┄┄" }
                }) + ' '

    /**
     * Lists actual children first, then missing template subtasks, each drawn through taskString
     * one level shallower.
     */
    private fun joinString(task: TaskItem?, prefix: String = "", levels: Int = 99): String {
        if( task == null ) return "Task not found."
        var finalResult = ""
        val children = childrenOf(task)
        val missing = missingJoinsOf(task)
        for (it in children.withIndex()) {
            val isClone = it.value.templateId != null
            // A child is drawn as the last branch only when no missing entries follow it.
            val isLast = it.index == children.lastIndex && missing.isEmpty()
            finalResult += taskString(it.value, prefix(prefix, isClone, isLast), levels-1, null)
        }
        for (it in missing.withIndex()) {
            val subtaskId = it.value.subtaskId
            // For clones, missing entries show a "task do" debug command that would clone them.
            val command =
                    if (task.templateId != null) "task do ${task.id?.take(4)} ${it.value.id?.take(4)}"
                    else null
            // Missing entries are looked up by id match and drawn with dotted branches.
            finalResult += if (subtaskId != null) taskString(taskMatching(subtaskId), prefix(prefix, null, it.index == missing.lastIndex), levels-1, command)
            else "Error."
        }
        return finalResult
    }

    /**
     * Renders one line: name, 4-character id, template, wrapped task, assignee and a status mark,
     * then the subtree until levels reaches 0.
     */
    fun taskString(task: TaskItem?, prefix: String = "", levels: Int = 99, command: String? = null): String {
        task ?: return "Task not found."
        val result = StringBuilder(prefix)
        result.append("${task.name} ${task.id?.take(4)}")
        // The template's short id is shown in square brackets; the wrapped task follows in braces.
        templateOf(task)?.also {
            result.append(" [${it.id?.take(4)}]")
        }
        wrappedTask(task)?.also {
            result.append(" {\uD83C\uDF6C${it.id?.take(4)}}")
        }
        task.assigneeId?.also { result.append(" (\uD83D\uDC64" + it.take(4) + ")") }
        if( task.status == TaskItem.Status.NEW ) result.append(" \uD83D\uDCE6")
        if( task.status == TaskItem.Status.IN_PROGRESS ) result.append(" \uD83D\uDE97")
        if( task.status == TaskItem.Status.RESOLVED_COMPLETE ) result.append(" ✓")
        if( task.status == TaskItem.Status.RESOLVED_INCOMPLETE ) result.append(" ✗")
        if( task.status == TaskItem.Status.RESOLVED_ABORTED ) result.append(" ✗✗")
        command?.also { result.append(" → $it") }
        result.append("\n")
        // The recursion stops when levels reaches 0; at 99 the whole tree is drawn.
        if (levels > 0) { result.append(joinString(task, prefix, levels))
        }
        return result.toString()
    }

    /**
     * "*" lists all tasks, "-" tasks without a template, "=" clones; any other needle goes to the
     * DAO match.
     */
    private fun findTasks(needle: String, levels: Int = 0): String {
        val all = BaseApplication.instance.database.taskItemDao().getAllTasks()
        return (when( needle ) {
            "*" -> all
            "-" -> all.filter { it.templateId == null }
            "=" -> all.filter { it.templateId != null }
            else -> tasksMatching(needle)
        }).map { taskString(it, "", levels, null) }.join("")
    }

    /**
     * Keeps only local tasks tagged OFFLINE_USER or assigned to the current user. The result is
     * not saved here.
     */
    fun clearLocalTask() {
        localTasksQueue = localTasksQueue.filter { it.assigneeId == "OFFLINE_USER" || it.assigneeId == persistenceServices.userId }
    }

    /* Debug. */

    @Throws(IOException::class)
    override fun debugProcess(s: List<String>, n: Int): Any? =
            BaseApplication.instance.database.taskItemDao().let { dao ->
                dao.getAllTasks().let { all ->
                    when {
                        // With no words after the command name, a count summary is returned. The
                        // branches below read s[2] and s[3] directly, so those words must be
                        // present.
                        n == 0 -> {
                            "Have ${all.size} items and ${joins.size} joins."
                        }
                        // The clear branches empty in-memory lists without calling saveData; the
                        // next save or reload decides what persists.
                        s[1] == "clear" && s[2] == "items" -> {
                            dao.clearTasks()
                            "Cleared."
                        }
                        s[1] == "clear" && s[2] == "joins" -> {
                            joins = listOf()
                            "Cleared."
                        }
                        s[1] == "clear" && s[2] == "maps" -> {
                            maps = listOf()
                            "Cleared."
                        }
                        // Reloads all lists from the store, replacing in-memory changes that were
                        // not saved.
                        s[1] == "load" && n < 2 -> {
                            loadData()
                            "Loaded from persistence store."
                        }
                        // Imports a JSON task list from the clipboard into the DAO.
                        s[1] == "load" && s[2] == "items" -> {
                            val clipboard = BaseApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            persistenceServices.moshi.adapter<List<TaskItem>>(Types.newParameterizedType(List::class.java, TaskItem::class.java)).fromJson(clipboard.primaryClip?.getItemAt(0)?.text.toString())?.also { items ->
                                dao.insertTaskItems(items)
                            }
                            "Loaded items from clipboard."
                        }
                        s[1] == "load" && s[2] == "joins" -> {
                            val clipboard = BaseApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Replaces joins with the clipboard's JSON list without saving.
                            persistenceServices.moshi.adapter<List<TaskJoin>>(Types.newParameterizedType(List::class.java, TaskJoin::class.java)).fromJson(clipboard.primaryClip?.getItemAt(0)?.text.toString())?.also { items ->
                                joins = items
                            }
                            "Loaded joins from clipboard."
                        }
                        // Writes the in-memory lists to the store.
                        s[1] == "save" && n < 2 -> {
                            saveData()
                            "Saved to persistence store."
                        }
                        // Copies all DAO tasks as JSON to the clipboard; "load items" reads the
                        // same form back.
                        s[1] == "save" && s[2] == "items" -> {
                            val text = persistenceServices.moshi.adapter(List::class.java).toJson(all)
                            val clipboard = BaseApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("", text))
                            "Saved items to clipboard."
                        }
                        s[1] == "save" && s[2] == "joins" -> {
                            val text = persistenceServices.moshi.adapter(List::class.java).toJson(joins)
                            val clipboard = BaseApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("", text))
                            "Saved joins to clipboard."
                        }
                        s[1] == "items" -> ( all)
                        s[1] == "joins" -> ( joins)
                        (s[1] == "queue" || s[1] == "q") && n == 1 -> "${tasksQueue}\n\n${joinsQueue}\n\n${mapsQueue}"
                        (s[1] == "queue" || s[1] == "q") && s[2] == "clear" -> {
                            // Empties only the server-bound queues; the local offline queues are
                            // kept.
                            tasksQueue = listOf()
                            joinsQueue = listOf()
                            mapsQueue = listOf()
                            saveData()
                            "Queues all cleared."
                        }
                        // An optional depth argument draws subtrees under each match.
                        s[1] == "find"  -> findTasks(s.getOrNull(2) ?: "*", s.getOrNull(3)?.toInt() ?: 0)
                        // Draws the tree of a matched task, 99 levels deep by default.
                        s[1] == "tree"  -> taskString(taskMatching(s[2]), "", s.getOrNull(3)?.toInt() ?: 99)
                        // Finds the top of the tree the matched task belongs to by following
                        // parent joins.
                        s[1] == "root"  -> taskIdMatching(s[2])
                                ?.let { rootId(it) }
                                ?.let { taskMatching(it) }
                                ?.let { "${taskString(it, levels=0).replace("\n", "")} → task tree ${it.id?.take(4)}" }
                                ?: "Could not find task."
                        s[1] == "mine"  -> {
                            val start = s.getOrNull(2) ?: (persistenceServices.userId ?: "xxx")
                            all.filter { it.assigneeId?.contains(start) ?: false }.map { taskString(it, "", levels=0) }.join("")
                        }
                        // Shows a task first, then a join, matching on the given text.
                        s[1] == "raw"   -> taskMatching(s[2]) ?: joinMatching(s[2]) ?: "Could not find task or join."

                        s[1] == "schedule" || s[1] == "s"   -> taskMatching(s[2])?.schedule

                        s[1] == "children" -> taskMatching(s[2])?.let { childrenOf(it) } ?: "Could not find task."
                        s[1] == "missing" -> taskMatching(s[2])?.let { missingJoinsOf(it) } ?: "Could not find task."

                        // Lists 8-character ids of tasks wrapping or cloned from the task, and of
                        // joins where it is parent or subtask.
                        s[1] == "refs"  -> taskIdMatching(s[2])?.let { root ->
                            val wrapping = all.filter { it.wrapsId == root }.mapNotNull { it.id?.take(8) }
                            val cloning = all.filter { it.templateId == root }.mapNotNull { it.id?.take(8) }
                            val joinsWhereTask = joins.filter { it.taskId == root }.mapNotNull { it.id?.take(8) }
                            val joinsWhereSubtask = joins.filter { it.subtaskId == root }.mapNotNull { it.id?.take(8) }
                            "Wrapping: $wrapping\nCloning: $cloning\nJoinsWhereTask: $joinsWhereTask\nJoinsWhereSubtask: $joinsWhereSubtask"
                        } ?: "Could not find task."

                        // Opens the editor on whatever activity is visible; nothing opens when
                        // none is.
                        s[1] == "edit" -> taskMatching(s[2])?.also { task -> ActivityManager.getInstance().visibleActivity?.also {
                            TaskEditActivity.Builder().apply {
                                taskId = task.id
                            }.startFrom(it)
                        } }?.let { "Launched task activity." } ?: "Could not find task."
                        s[1] == "open" -> taskMatching(s[2])?.also {
                            TaskActivity.startForTask(ActivityManager.getInstance().visibleActivity, task = it)
                        }?.let { "Launched task activity." } ?: "Could not find task."

                        // Deletes the task from the DAO only.
                        s[1] == "del" -> (taskMatching(s[2])?.also { delItem(it) }).let { "Deleted." }
                        s[1] == "unjoin" -> joinMatching(s[2])?.also { delJoin(it) }?.let { "Deleted the join." }
                                ?: "Could not find join."

                        s[1] == "maps"  -> maps
                        // Starts a download in the background and returns before it finishes.
                        s[1] == "get"   -> {
                            refreshTasks()
                            "Getting tasks and joins."
                        }
                        // Only "1" sets the flag; any other value clears it.
                        s[1] == "local" -> {
                            DebugActivity.poke("task.manager.local", if (s.getOrNull(2) == "1") "1" else "0")
                            "Set use local data only parameter."
                        }
                        // Starts an upload at once, skipping the syncSoon delay.
                        s[1] == "put"   -> {
                            sync()
                            "Putting queued items in background."
                        }

                        s[1] == "name"  -> taskMatching(s[2])?.also { setTaskName(it, s[3]) }?.let { "Renamed the task." }
                                ?: "Could not find task."
                        // Unknown or missing status words mean RESOLVED_COMPLETE.
                        s[1] == "status" -> {
                            taskMatching(s[2])?.also { setTaskStatus(it,
                                when( s.getOrNull(3) ) {
                                    "new"       -> TaskItem.Status.NEW
                                    "progress"  -> TaskItem.Status.IN_PROGRESS
                                    "aborted"   -> TaskItem.Status.RESOLVED_ABORTED
                                    "incomplete"-> TaskItem.Status.RESOLVED_INCOMPLETE
                                    else        -> TaskItem.Status.RESOLVED_COMPLETE
                                })
                            }?.let { "Status was set." } ?: "Could not find task."
                        }
                        s[1] == "assign" -> taskMatching(s[2])?.also {
                            setTaskAssignee(it,s[3])
                        }?.let { "Assigned." } ?: "Could not find task."
                        s[1] == "take" -> taskMatching(s[2])?.also { setTaskAssigneeMe(it) }
                                ?.let { "Assigned to me." }
                                ?: "Could not find task."
                        s[1] == "auto" -> taskMatching(s[2])?.also { setTaskScanAutoStart(it, s.getOrNull(3) != "0") }
                                ?.let { "Updated scan auto start setting." }
                                ?: "Could not find task."
                        s[1] == "code" -> taskMatching(s[2])?.also { setTaskScanCode(it, s[3]) }
                                ?.let { "Updated scan code." }
                                ?: "Could not find task."
                        s[1] == "shortcut" -> taskMatching(s[2])?.also { setTaskEvidenceShortcuttable(it, s.getOrNull(3) != "0") }
                                ?.let { "Updated evidence shortcut value." }
                                ?: "Could not find task."
                        s[1] == "prefer" -> taskMatching(s[2])?.also { setTaskSurfaceViewPreferred(it, s.getOrNull(3) != "0") }
                                ?.let { "Updated preferred view value." }
                                ?: "Could not find task."
                        s[1] == "sequence" -> taskMatching(s[2])?.also { setTaskSubtasksSequentialOrder(it, s.getOrNull(3) != "0") }
                                ?.let { "Updated subtasks sequential order flag." }
                                ?: "Could not find task."
                        s[1] == "scanstartonly" -> taskMatching(s[2])?.also { setTaskScanStartOnly(it, s.getOrNull(3) != "0") }
                                ?.let { "Updated scan start only value." }
                                ?: "Could not find task."
                        // With a parent given, the new task is also joined under it, with an
                        // optional sequence as the fifth word.
                        s[1] == "add" -> {
                            val newTask = createTask(s[2])
                            if( n < 3 ) "Created task ${newTask.id?.take(4)}."
                            else {
                                val parent = taskMatching(s[3])
                                    ?: return "Created task but could not find parent."
                                createJoin(
                                    parent,
                                    newTask,
                                    s.getOrNull(4)?.toInt(),
                                    null
                                )
                                "Created task ${newTask.id?.take(4)} as child of ${parent.id?.take(4)}."
                            }
                        }
                        // Both tasks must be found; the message reports the last synced join.
                        s[1] == "join" -> {
                            createJoin(
                                    taskMatching(s[2])?: return "Could not find parent task.",
                                    taskMatching(s[3])?: return "Could not find child task.",
                                    s.getOrNull(4)?.toInt(),
                                    null)
                            "Created join ${joins.last().id?.take(4)}"
                        }

                        s[1] == "wrap"  -> taskMatching(s[2])?.also { wrapTask(it, s[3]) }?.let { "Wrapped ${it.id?.take(4)} as ${all.last().id?.take(4)}." }
                                ?: "Could not find task."
                        s[1] == "clone" -> taskMatching(s[2])?.also { cloneTask(it) }?.let { "Cloned ${it.id?.take(4)} as ${all.last().id?.take(4)}." }
                                ?: "Could not find task."
                        s[1] == "template" -> taskMatching(s[2])?.also { setTaskIsTemplate(it, s.getOrNull(3) != "0") }?.let { "Marked as template: ${s.getOrNull(3) != "0"}." }
                                ?: "Could not find task."
                        // Clones the first missing join whose id contains the fourth word.
                        s[1] == "do" -> {
                            val task = taskMatching(s[2]) ?: return "Could not find task."
                            missingJoinsOf(task).firstOrNull { it.id?.contains(s[3]) ?: false }
                                    ?.let { cloneJoin(task, it) }?.let { "Joined subtask ${all.last().id?.take(4)} under ${task.id?.take(4)}." }
                                    ?: "Could not find join."
                        }

                        // "add" with a URL creates the map at once; without one, an image is
                        // picked and uploaded first. "homography" opens the map editor.
                        s[1] == "surface" -> {
                            if (s[2] == "add") {
                                if( n < 4 ) {
                                    ActivityManager.getInstance().visibleActivity?.let {
                                        PickImageActivity.Builder().apply {
                                            cropAsSquareNotRectangle = false
                                            // Runs when the picker returns, so the map is created
                                            // only after the image upload returns a URL.
                                            outputString = { createSurface(s[3], mediaManager.getUrlAndUploadImage(it, MediaManager.Service.TASK)) }
                                        }.startFrom(it)
                                    }
                                    "Launched image picker for new surface."
                                } else createSurface(s[3], s[4])
                            } else if (s[2] == "homography") {
                                (mapMatching(s[3]) ?: return "Could not find map.").also { map ->
                                    ActivityManager.getInstance().visibleActivity?.also {
                                        EditMapActivity.Builder().apply {
                                            this.map = map
                                        }.startFrom(it)
                                    }
                                }.let {
                                    "Map homography calculator opened."
                                }
                            } else "-"
                        }

                        // Shows the task list on the visible activity.
                        s[1] == "list" -> {
                            Fragtivity.with(ActivityManager.getInstance().visibleActivity, TasksFragment())
                            "Opened task list fragtivity."
                        }

                        // Echoes the scan text without acting on it.
                        s[1] == "scan" -> "Scan → return ${s[2]}"

                        else -> "-"
                    }
                }
            }

    /* Singleton instance. */

    companion object {

        /**
         * Also assigned by the constructor, so any TaskManager constructed becomes the shared
         * instance.
         */
        private var _instance: TaskManager? = null

        /**
         * Builds the manager on first use; the constructor loads persisted state at that point.
         */
        fun getInstance(): TaskManager {
            if (_instance == null) {
                _instance = TaskManager()
            }
            return _instance!!
        }
    }
}
