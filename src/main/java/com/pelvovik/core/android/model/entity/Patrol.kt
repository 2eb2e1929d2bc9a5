/*
 * Models one patrol as an ordered route of scan locations (the first location followed by the
 * rest) plus a status history kept newest first. Checkpoints are the route's non-waypoint
 * locations. The last checkpoint with a timestamp divides past checkpoints from future ones, and
 * the next-code and code-lookup helpers are built on that split. Status changes return a new copy
 * instead of mutating this one.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class Patrol(
  val firstLocation: PatrolScanLocation? = null,
  val locations: List<PatrolScanLocation>? = null,
  val patrolDefinition: PatrolDefinition? = null,
  val patroller: User? = null,
  val statusAudit: List<StatusAudit<Status>>? = emptyList(), // Most recent first
  val currentStatus: Status? = null,
  val currentStatusTimestamp: Date? = null,
  val id: String? = null
) {

  data class PatrolScanLocation(
    val definedLocation: PatrolDefinition.PatrolLocation? = null,
    val timestamp: Date? = null,
    val userPoint: Point? = null,
    val taskSuccessful: Boolean? = null, // if false, skipped
    val taskId: String? = null
  )

  /**
   * Falls back to the newest audit entry, and then to IN_PROGRESS when both are null or empty.
   */
  fun currentStatus() = currentStatus ?: statusAudit?.firstOrNull()?.status ?: Status.IN_PROGRESS

  private fun isNew(): Boolean {
    return currentStatus() == Status.NEW
  }

  private fun inProgress(): Boolean {
    return currentStatus() == Status.IN_PROGRESS
  }

  /**
   * Any status other than NEW or IN_PROGRESS counts as resolved, so only the three RESOLVED values
   * qualify.
   */
  fun isResolved(): Boolean {
    return !isNew() && !inProgress()
  }

  fun isNotResolved(): Boolean {
    return !isResolved()
  }

  /**
   * Prepending keeps the audit newest first, which is the order the currentStatus() fallback
   * relies on.
   */
  fun copyWithStatus(status: Status, userId: String?): Patrol {
    val now = Date()
    return copy(
      statusAudit = listOf(StatusAudit(now, status, userId)) + (statusAudit ?: emptyList()),
      currentStatus = status
    )
  }

  fun allLocations(): List<PatrolScanLocation> {
    // Throws when firstLocation is null, so every checkpoint helper below throws too.
    val first = listOf(firstLocation ?: throw Exception("Null first location."))
    val others = locations ?: listOf()
    return first + others
  }

  /**
   * A null definedLocation, point or isWaypoint drops the location, because only an explicit false
   * passes.
   */
  fun allCheckpoints() = allLocations().filter { it.definedLocation?.point?.isWaypoint == false }

  /**
   * For example, with four checkpoints where only indices 0 and 2 have timestamps, past is 0..2
   * and future is index 3, even though index 1 was never scanned. With none scanned, the index is
   * -1, so past is empty.
   */
  fun pastLocations() = allCheckpoints().take(indexOfLastScanned() + 1)

  fun futureLocations() = allCheckpoints().drop(indexOfLastScanned() + 1)
  fun futureCodes() = futureLocations().mapNotNull { it.definedLocation?.qrCode }

  /**
   * Only searches future checkpoints, so a code that has already been passed returns null.
   */
  fun locationWithCode(code: String) =
    futureLocations().firstOrNull { it.definedLocation?.qrCode == code }

  fun nextCode() = futureCodes().firstOrNull()
  /**
   * last() throws when there are no checkpoints, and finalCheckPoint does the same, while
   * indexOfFinalCheckPoint returns -1.
   */
  fun lastCode() = allCheckpoints().last().definedLocation?.qrCode

  fun indexOfLastScanned(): Int = allCheckpoints().indexOfLast { it.timestamp != null }
  fun indexOfFinalCheckPoint(): Int = allCheckpoints().size - 1
  fun finalCheckPoint(): PatrolScanLocation = allCheckpoints().last()

  /**
   * A checkpoint counts as skipped if it was never scanned or if taskSuccessful is false. A
   * scanned checkpoint with a null taskSuccessful counts as done.
   */
  fun hasSkippedCheckpoints() = allCheckpoints().any { !(it.timestamp != null && it.taskSuccessful != false) }
  fun hasNotSkippedCheckpoints() = !hasSkippedCheckpoints()

  /**
   * A null or blank needle matches every patrol. Otherwise the match is a case-insensitive
   * substring search on the patroller or definition name.
   */
  fun matches(needle: String?): Boolean {
    return if (needle.isNullOrBlank()) true
    else patroller?.displayName()?.contains(needle, true) == true ||
        patrolDefinition?.definitionName?.contains(needle, true) == true
  }

  enum class Status {
    NEW, IN_PROGRESS, RESOLVED_SUCCESSFUL, RESOLVED_INCOMPLETE, RESOLVED_ABORTED;

    companion object {
      val newStatuses = listOf(NEW)
      val inProgressStatuses = listOf(IN_PROGRESS)
      val abortedStatuses = listOf(RESOLVED_ABORTED)
      val completedSuccessfullyStatuses = listOf(RESOLVED_SUCCESSFUL)
      val completedUnsuccessfullyStatuses = listOf(RESOLVED_INCOMPLETE)
    }
  }

  class ScanError {
    companion object {
      const val qrCodeInvalid = "QR_CODE_INVALID"
      const val patrollerIncorrectSite = "PATROLLER_INCORRECT_SITE"
      const val patrollerNoInduction = "PATROLLER_NO_INDUCTION"
      const val patrollerMissingService = "PATROLLER_MISSING_SERVICE"
    }
  }
}
