/*
 * Bridges a Flutter method channel to Android call-log permission handling and to background reads
 * of the phonebook and per-contact history. handleCall answers "status" at once. For "request" it
 * may park the Result in pendingResult until onPermissionResult answers it with the status map.
 * "phonebook" and "read" run on one background thread, which posts each reply back to the UI
 * thread. dispose sets cancelled, which turns every later background reply into a no-op, and it
 * also fails any parked permission request.
 */
package app.session

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors

class ContactHistoryPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
  private val channel = MethodChannel(messenger, "chat.dorbedex.com/contact_history")
  /**
   * A single worker thread means phonebook and read jobs run one at a time, in the order they were
   * submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Non-null only while a "request" call waits for the system permission dialog; a second request
   * in that window is rejected as busy.
   */
  private var pendingResult: Result? = null
  /**
   * Checked by each reply helper once a background job ends; after dispose sets it, replies are
   * dropped instead of reaching the channel.
   */
  @Volatile private var cancelled = false

  init {
    channel.setMethodCallHandler { call, result -> handleCall(call, result) }
  }

  /**
   * Ignores other request codes and calls with no parked Result, and answers with the whole status
   * map whether or not the user granted the permission.
   */
  fun onPermissionResult(requestCode: Int) {
    if (requestCode != requestCallLog) return
    val result = pendingResult ?: return
    result.success(buildStatus())
    pendingResult = null
  }

  fun dispose() {
    // Set first, so a job that finishes after shutdownNow interrupts it still finds the flag and
    // posts no reply.
    cancelled = true
    channel.setMethodCallHandler(null)
    pendingResult?.error("cancelled", "Activity closed", null)
    pendingResult = null
    executor.shutdownNow()
  }

  private fun handleCall(call: MethodCall, result: Result) {
    when (call.method) {
      "status" -> result.success(buildStatus())
      "phonebook" -> {
        executor.execute {
          loadContacts(result)
        }
      }

      "request" -> {
        // Only "calls" maps to a permission; a missing or any other source becomes null and gets
        // invalid_source.
        val permission =
            when (call.argument<String>("source")) {
              "calls" -> Manifest.permission.READ_CALL_LOG
              else -> null
            }
        if (permission == null) {
          result.error("invalid_source", "Unknown source", null)
          return
        }
        if (pendingResult != null) {
          result.error("busy", "Permission request in progress", null)
          return
        }
        // When the permission is already granted, the answer comes at once with no dialog, and
        // pendingResult stays null.
        if (hasPermission(permission)) {
          result.success(buildStatus())
          return
        }
        pendingResult = result
        activity.requestPermissions(arrayOf(permission), requestCallLog)
      }

      "read" -> {
        // A missing list counts as empty; the size check runs before queuing, so 500 entries are
        // accepted and 501 rejected.
        val contacts = call.argument<List<Any?>>("contacts") ?: emptyList()
        if (contacts.size > maxContacts) {
          result.error("too_many_contacts", "Maximum 500 per batch", null)
          return
        }
        val includeCalls = call.argument<Boolean>("calls") == true
        executor.execute {
          loadHistory(contacts, includeCalls, result)
        }
      }

      else -> result.notImplemented()
    }
  }

  private fun loadHistory(
      contacts: List<Any?>,
      includeCalls: Boolean,
      result: Result,
  ) {
    try {
      val reader = CallLogReader(activity.applicationContext)
      val payload = reader.collectContactEvents(contacts, includeCalls, false) as Map<String, Any?>
      activity.runOnUiThread { replyHistory(result, payload) }
    } catch (_: Exception) {
      activity.runOnUiThread { replyHistoryUnavailable(result) }
    }
  }

  private fun loadContacts(result: Result) {
    try {
      val reader = ContactsReader(activity.applicationContext)
      val payload = reader.readContacts() as List<Map<String, Any?>>
      activity.runOnUiThread { replyContacts(result, payload) }
    } catch (_: SecurityException) {
      activity.runOnUiThread { replyContactsDenied(result) }
    } catch (_: Exception) {
      activity.runOnUiThread { replyContactsUnavailable(result) }
    }
  }

  /**
   * Each reply helper runs on the UI thread and returns silently once dispose has run, leaving
   * that Result unanswered.
   */
  private fun replyContacts(result: Result, payload: List<Map<String, Any?>>) {
    if (cancelled) return
    result.success(payload)
  }

  private fun replyHistory(result: Result, payload: Map<String, Any?>) {
    if (cancelled) return
    result.success(payload)
  }

  private fun replyContactsDenied(result: Result) {
    if (cancelled) return
    result.error("contacts_denied", "Contacts permission required", null)
  }

  private fun replyContactsUnavailable(result: Result) {
    if (cancelled) return
    result.error("contacts_unavailable", "Could not read phonebook", null)
  }

  private fun replyHistoryUnavailable(result: Result) {
    if (cancelled) return
    result.error("history_unavailable", "Could not read device history", null)
  }

  /**
   * "calls" reflects the current grant each time it is built; "sms" is always false.
   */
  private fun buildStatus(): Map<String, Boolean> =
      mapOf(
          "calls" to hasPermission(Manifest.permission.READ_CALL_LOG),
          "sms" to false,
      )

  private fun hasPermission(permission: String): Boolean {
    return activity.checkSelfPermission(permission) ==
        PackageManager.PERMISSION_GRANTED
  }

  private companion object {
    /**
     * Matched in onPermissionResult to pick out the answer to this plugin's own permission dialog.
     */
    private const val requestCallLog = 5842
    private const val maxContacts = 500
  }
}
