/*
 * Registers an android.media.RemoteController with the AudioManager once the notification listener
 * connects, and hands that controller to the UtilsControl and UtilsControls holders. The connected
 * instance is kept in the companion so that updateRegisterRemoteController can register again from
 * other code. Disconnection clears that instance.
 */
package com.belvevik.app.notification_listener

import android.content.Context
import android.media.AudioManager
import android.media.RemoteController
import android.service.notification.NotificationListenerService
import android.util.Log

import com.belvevik.app.notification_listener.util.UtilsControl
import com.belvevik.app.notification_listener.util.UtilsControls

class NotificationsHandlerService : NotificationListenerService(), RemoteController.OnClientUpdateListener {

    companion object {
        // The connected service; null while none is connected.
        private var instance: NotificationsHandlerService? = null

        /**
         * Each call builds and registers a new controller, and it does nothing while no service is
         * connected.
         */
        fun updateRegisterRemoteController() {
            instance?.registerRemoteController()
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // The instance is stored before registering, so a call to updateRegisterRemoteController
        // made after this point reaches this service.
        instance = this
        registerRemoteController()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        instance = null
    }

    private fun registerRemoteController() {
        // The controller takes its listener component from this class, so this service must be
        // its listener.
        val remoteController = RemoteController(this, this)
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // On failure neither holder is touched, so any controller stored earlier stays in place.
        if (audioManager.registerRemoteController(remoteController)) {
            UtilsControl.remoteController = remoteController
            UtilsControls.setRemoteController(remoteController)
        } else {
            Log.e("dev", "registerRemoteController failed")
        }
    }

    /**
     * All client updates are ignored here.
     */
    override fun onClientChange(clearing: Boolean) {}

    override fun onClientPlaybackStateUpdate(state: Int) {}

    override fun onClientPlaybackStateUpdate(state: Int, stateChangeTimeMs: Long, currentPosMs: Long, speed: Float) {}

    override fun onClientTransportControlUpdate(transportControlFlags: Int) {}

    override fun onClientMetadataUpdate(metadataEditor: RemoteController.MetadataEditor?) {}
}
