/*
 * configureFlutterEngine wires each handler to the engine's binary messenger and keeps four of
 * them in fields for later callbacks: shared text for incoming intents, contact history for
 * permission results, and call tones and music metadata for release in onDestroy. The remaining
 * handlers are created there and not referenced again in this class.
 */
package ru.selnedor.dorbedex

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import app.network.NetworkCheckHandler
import app.network.NetworkTransports
import app.session.CallTonePlayer
import app.session.ContactHistoryPlugin
import app.session.MusicMetadataReader
import app.session.SecureCryptoPlugin
import app.session.SessionStorage
import app.session.SharedTextChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The start: registers every platform channel on the engine and hands intents and results on. */
class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine runs, which is why every later use goes through a safe
     * call.
     */
    private var contactHistory: ContactHistoryPlugin? = null
    private var callTones: CallTonePlayer? = null
    private var sharedText: SharedTextChannel? = null
    private var musicMetadata: MusicMetadataReader? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        SecureCryptoPlugin(this).attachToEngine(flutterEngine)
        SessionStorage(this, messenger)
        contactHistory = ContactHistoryPlugin(this, messenger)
        ProjectionController(this, messenger)
        callTones = CallTonePlayer(this, messenger)
        sharedText = SharedTextChannel(this, messenger)
        musicMetadata = MusicMetadataReader(this, messenger)
        MethodChannel(messenger, "ru.selnedor.dorbedex/network").setMethodCallHandler(
            NetworkCheckHandler(NetworkTransports(getSystemService(ConnectivityManager::class.java))),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate is where FlutterActivity configures its engine, so by now sharedText
        // exists and gets the launching intent.
        sharedText?.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored first so that a later getIntent returns this newest intent rather than the
        // launching one.
        setIntent(intent)
        sharedText?.handleIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code is forwarded; the permission names and grant results are not
        // passed on.
        contactHistory?.onPermissionResult(requestCode)
    }

    override fun onDestroy() {
        contactHistory?.dispose()
        callTones?.release()
        musicMetadata?.dispose()
        super.onDestroy()
    }
}
