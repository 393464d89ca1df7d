/*
 * Stand-in for the firebase_messaging plugin's service (the plugin is not served). It is the real
 * FirebaseMessagingService; each message it gets is handed on to the Dart side by a broadcast in
 * this app that carries the RemoteMessage.
 */
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class FlutterFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sendBroadcast(
            Intent(ACTION_REMOTE_MESSAGE).setPackage(packageName).putExtra(EXTRA_REMOTE_MESSAGE, remoteMessage),
        )
    }

    companion object {
        const val ACTION_REMOTE_MESSAGE = "io.flutter.plugins.firebase.messaging.NOTIFICATION"
        const val EXTRA_REMOTE_MESSAGE = "notification"
    }
}
