/*
 * Erases one signed-in account's secret data when a matching erasure request arrives, and keeps a
 * pending receipt in SharedPreferences so an interrupted erasure resumes on later calls. accept
 * checks the request against the current session, writes the receipt and calls runPendingErasure.
 * runPendingErasure deletes the account's music tree, works out who owns the vault, and calls wipe
 * only when that owner is the receipt's user. If the owner cannot be proven, the receipt stays
 * pending until recover either forces the erase or switches to a fresh namespace. ensureResolved
 * throws while a receipt is pending or while the current token hashes to the stored credential.
 */
package app.session

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * wipe defaults to clearing a PreKeyManager built over the same vault; namespace selects the
 * preferences file that holds the receipt, the credential hash and the applied markers.
 */
class SecretErasure(
  private val context: Context,
  private val vault: SecureVault,
  private val namespace: String = "main",
  private val wipe: () -> Unit = { PreKeyManager(vault).clear() },
) {
  private val preferences = context.getSharedPreferences("dorbedex_secret_erasure_$namespace", Context.MODE_PRIVATE)
  // Reset at the start of every runPendingErasure, and true only if that same call deleted the
  // music tree.
  var musicErased = false
    private set

  fun accept(
    credential: String,
    id: String,
    userId: String,
    force: Boolean,
    requestedAt: Long?,
    reconcile: Boolean,
  ) = SessionStorage.readSession(context) {
    // A null session yields a null token, which never equals the credential, so the request is
    // rejected.
    val accepted = credential.isNotBlank() && it?.optString("accessToken") == credential
    val name = it?.optString("id").orEmpty()
    // Without force, id must be non-blank and userId must equal the session id; an empty userId
    // passes only with force. For example, force=true with id="" and userId="" passes, but
    // force=false with id="" is rejected. A reconcile request also needs a positive requestedAt.
    if (!(accepted && name.isNotBlank() &&
      (force || (id.isNotBlank() && userId == name)) &&
      (userId.isEmpty() || userId == name) &&
      (!reconcile || (requestedAt != null && requestedAt > 0)))
    ) {
      mapOf("accepted" to false)
    } else if (id.isNotBlank() && (
        preferences.getBoolean(appliedKey(name, id), false) ||
          preferences.getBoolean("preserved/${appliedKey(name, id)}", false)
        )) {
      // An already applied or preserved request still stores the credential hash when it is not a
      // reconcile. ensureResolved then treats that token as revoked.
      if (!reconcile) check(preferences.edit().putString("credential", hashCredential(credential)).commit())
      mapOf("accepted" to true, "userId" to name, "wiped" to false)
    } else {
      val existing = preferences.getString("pending", null)?.let(::JSONObject)
      // Only one account's receipt may be pending at a time.
      if (existing != null && existing.getString("userId") != name) error("Another account erasure requires recovery")
      // A reconcile request never replaces an existing receipt; it only resumes it.
      if (existing == null || !reconcile) {
        // A blank id gets a random UUID. The deleting flag carries over so an interrupted wipe
        // resumes. musicErased carries over only when the existing receipt has the same non-blank
        // id.
        val next = JSONObject()
          .put("id", id.ifBlank { java.util.UUID.randomUUID().toString() })
          .put("userId", name)
          .put("deleting", existing?.optBoolean("deleting") ?: false)
          .put("musicErased", id.isNotBlank() && existing?.optString("id") == id && existing?.optBoolean("musicErased") == true)
          .put("requestedAt", requestedAt ?: 0L)
          .put("reconcile", reconcile)
        // The receipt and the credential hash are committed together, so either both are saved or
        // neither is.
        val editor = preferences.edit().putString("pending", next.toString()).apply {
          if (!reconcile) putString("credential", hashCredential(credential))
        }
        check(editor.commit())
      }
      if (!reconcile) context.getSystemService(NotificationManager::class.java)!!.cancelAll()
      // Any failure counts as not wiped, and the receipt stays pending for a later run.
      val wiped = try {
        runPendingErasure()
      } catch (e: Exception) {
        false
      }
      mapOf(
        "accepted" to true,
        "userId" to name,
        "wiped" to wiped,
        "musicErased" to musicErased,
        "pending" to preferences.contains("pending"),
        "recovery" to (getPendingStatus() ?: emptyMap<String, Any>()),
      )
    }
  } as Map<String, Any>

  // Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters. It hashes credentials,
  // user ids and receipt ids.
  fun hashCredential(credential: String): String = MessageDigest.getInstance("SHA-256")
    .digest(credential.toByteArray())
    .joinToString(separator = "") { "%02x".format(it) }

  private fun deleteMusic(userId: String) {
    // Only real directories are descended into, so symbolic links are removed rather than followed.
    fun deleteTree(file: File) {
      // When the canonical path differs from the absolute path, the entry is a link and is deleted
      // rather than entered.
      if (file.canonicalFile == file.absoluteFile && file.isDirectory) {
        requireNotNull(file.listFiles()).forEach { deleteTree(it) }
      }
      // If a file is left behind, this throws before musicErased is persisted, so the next run
      // retries the deletion.
      check(file.delete() || !file.exists()) { "Music erasure incomplete" }
    }
    val music = File(context.filesDir.canonicalFile, "music")
    if (!music.exists()) return
    check(music.canonicalFile == music.absoluteFile) { "Unsafe music root" }
    // Each user's music folder is named by the hash of the user id.
    val owner = File(music, hashCredential(userId))
    if (!owner.exists()) return
    check(owner.canonicalFile == owner.absoluteFile) { "Unsafe music owner" }
    deleteTree(owner)
  }

  fun runPendingErasure(): Boolean {
    musicErased = false
    val existing = preferences.getString("pending", null)?.let(::JSONObject) ?: return false
    if (!existing.optBoolean("musicErased")) {
      deleteMusic(existing.getString("userId"))
      // Persisting musicErased before the vault step lets a resumed run skip the music deletion.
      check(preferences.edit().putString("pending", existing.put("musicErased", true).toString()).commit())
      musicErased = true
    }
    val owner = resolveOwner()
    // An empty vault with no wipe in progress leaves nothing to erase, so the receipt is closed
    // without wiping.
    if (owner == null && vault.listKeys("").isEmpty() && !existing.optBoolean("deleting")) {
      markApplied(existing)
      return false
    }
    // A missing or non-numeric timestamp gives null, which turns off the newer-vault check below.
    val createdAt = vault.readBytes("signal/created_at")?.toString(Charsets.UTF_8)?.toLongOrNull()
    // A vault created after the erasure request belongs to a newer session and is kept.
    if (existing.optBoolean("reconcile") && owner == existing.getString("userId") && createdAt != null && existing.optLong("requestedAt") > 0 && createdAt > existing.optLong("requestedAt")) return false
    // A vault owned by another user is left alone and the receipt is dropped.
    if (owner != null && owner != existing.getString("userId")) {
      check(preferences.edit().remove("pending").commit())
      return false
    }
    // A persisted "deleting" flag resumes an interrupted wipe even when no owner can be resolved
    // from what is left.
    if (owner != null || existing.optBoolean("deleting")) {
      // deleting is committed before wipe, so a crash during wipe resumes it even if the owner can
      // no longer be found.
      if (!existing.optBoolean("deleting")) check(preferences.edit().putString("pending", existing.put("deleting", true).toString()).commit())
      wipe()
      // Notifications are cancelled only when nobody is signed in or the erased user is still
      // signed in.
      SessionStorage.readSession(context) { current ->
        if (current == null || current.optString("id") == existing.getString("userId")) {
          context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        }
      }
      markApplied(existing)
      return true
    }
    // Reached when the owner is unknown, the vault is not empty and no wipe has begun, so the
    // receipt stays pending for recover.
    return false
  }

  fun getPendingStatus() = SessionStorage.readSession(context) {
    preferences.getString("pending", null)?.let { pending ->
      val existing = JSONObject(pending)
      // Status is shown only to the account named in the receipt; any other session gets null.
      if (it?.optString("id") != existing.getString("userId")) return@readSession null
      val owner = try {
        resolveOwner()
      } catch (e: Exception) {
        null
      }
      mapOf(
        "canErase" to (owner == existing.getString("userId")),
        "userId" to existing.getString("userId"),
      )
    }
  } as Map<String, Any>?

  fun ensureResolved() {
    // Runs the erasure first, so an erasure that can finish now does not fail the check.
    runPendingErasure()
    check(!preferences.contains("pending")) { "Secret erasure ownership is unresolved" }
    SessionStorage.readSession(context) {
      check(
        preferences.getString("credential", null) == null ||
          it?.optString("accessToken").orEmpty().let { token -> token.isNotEmpty() && hashCredential(token) != preferences.getString("credential", null) },
      ) { "Secret session is revoked" }
    }
  }

  // A credential whose hash was stored by accept is refused, so a revoked token cannot drive
  // recovery.
  fun recover(credential: String, userId: String, action: String) = SessionStorage.readSession(context) {
    check(
      credential.isNotBlank() && it?.optString("accessToken") == credential &&
        it?.optString("id") == userId && hashCredential(credential) != preferences.getString("credential", null),
    ) { "Recovery requires the current signed-in account" }
    val pending = JSONObject(requireNotNull(preferences.getString("pending", null)))
    check(pending.getString("userId") == userId)
    val owner = try {
      resolveOwner()
    } catch (e: Exception) {
      null
    }
    when (action) {
      "eraseOwned" -> {
        check(owner == userId) { "Cannot erase an unproven owner" }
        // Clearing reconcile turns off the newer-vault check, so a proven owner's vault is always
        // wiped.
        pending.put("reconcile", false)
        check(preferences.edit().putString("pending", pending.toString()).commit())
        check(runPendingErasure()) { "Erasure still requires recovery" }
        mapOf("accepted" to true, "wiped" to true)
      }
      "preserveUnknown" -> {
        check(owner == null && !pending.optBoolean("deleting")) {
          "Preservation is only for unowned storage"
        }
        val sourceNamespace = resolveNamespace(context, namespace)
        // Later resolveNamespace calls return this fresh namespace. The old namespace is saved in
        // preserved_vaults together with its receipt.
        val targetNamespace = "${namespace}_${UUID.randomUUID()}"
        val preserved = JSONArray(preferences.getString("preserved_vaults", "[]"))
          .put(JSONObject().put("namespace", sourceNamespace).put("receipt", pending))
        // One commit switches the namespace, drops the receipt and marks the request preserved, so
        // a repeat of the request is then treated as already handled.
        check(
          preferences.edit()
            .putString("active_namespace", targetNamespace)
            .putString("preserved_vaults", preserved.toString())
            .remove("pending")
            .putBoolean(
              "preserved/${appliedKey(userId, pending.getString("id"))}",
              true,
            )
            .commit(),
        )
        mapOf("accepted" to true, "wiped" to false, "preserved" to true)
      }
      else -> throw IllegalArgumentException("Invalid recovery action")
    }
  } as Map<String, Any>

  // Returns the active_namespace stored in that namespace's preferences file, or the namespace
  // itself if none is stored.
  companion object NamespaceResolver {
    fun resolveNamespace(context: Context, namespace: String = "main"): String =
      context.getSharedPreferences("dorbedex_secret_erasure_$namespace", Context.MODE_PRIVATE)
        .getString("active_namespace", namespace)!!
  }

  private fun resolveOwner(): String? {
    // A stored owner is used directly and skips the scan.
    vault.readBytes("signal/owner")?.toString(Charsets.UTF_8)?.takeIf(String::isNotBlank)?.let { return it }
    val owners = linkedSetOf<String>()
    // A blank id or one longer than 128 characters throws, and the catch below turns that into an
    // unknown owner.
    fun add(owner: String) { require(owner.isNotBlank() && owner.length <= 128); owners.add(owner) }
    // The owner is only known when every stored message and pairing request names the same user.
    try {
      vault.listKeys("outbox/").forEach { key -> add(JSONObject(vault.readBytes(key)!!.toString(Charsets.UTF_8)).getString("senderUserId")) }
      vault.listKeys("inbox/").filter { it.contains("/context") }.forEach { key -> add(JSONObject(vault.readBytes(key)!!.toString(Charsets.UTF_8)).getString("local")) }
      vault.readBytes("app/chats")?.toString(Charsets.UTF_8)?.let { chats ->
        val pending = JSONObject(chats).optJSONArray("pending") ?: JSONArray()
        val authDevice = vault.readBytes("app/auth_device")?.toString(Charsets.UTF_8)
        repeat(pending.length()) {
          val item = pending.getJSONObject(it)
          // A pending item with another protocol, or from a device other than the stored auth
          // device, makes the owner unknown.
          require(item.getString("protocol") == "dorbedex.secret.device-pair.v1")
          val device = item.getString("fromDevice")
          require(device.isNotBlank() && (authDevice == null || authDevice == device))
          add(item.getString("fromUser"))
        }
      }
    } catch (e: Exception) {
      return null
    }
    // Exactly one distinct user is cached and returned. With none or with two, for example outbox
    // naming a and inbox naming b, the result is null.
    return owners.singleOrNull()?.also { vault.writeBytes("signal/owner", it.toByteArray()) }
  }

  // The receipt is removed and the request marked applied in one commit, so a repeated id is later
  // treated as already handled.
  private fun markApplied(pending: JSONObject) = check(preferences.edit().remove("pending").putBoolean(appliedKey(pending.getString("userId"), pending.getString("id")), true).commit())
  private fun appliedKey(userId: String, id: String) = "applied/${hashCredential(userId)}/${hashCredential(id)}"
}
