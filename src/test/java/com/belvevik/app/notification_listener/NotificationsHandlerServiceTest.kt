/*
 * Robolectric tests for the service's controller registration, plus helpers shared with
 * UtilsControlsTest. The helpers connect the service, grant notification access through the secure
 * setting, add a media session controller with a known playback position, and collect the key
 * events it received. Each test connects the service and then adds the player, and both holders
 * are cleared before every test so controllers from earlier tests do not carry over.
 */
package com.belvevik.app.notification_listener

import android.content.ComponentName
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent

import com.belvevik.app.notification_listener.util.UtilsControl
import com.belvevik.app.notification_listener.util.UtilsControls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.*
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Position reported by the player's playback state; getCurrentMs is expected to return it
 * unchanged.
 */
const val PLAYER_POSITION_MS = 4321L

// Built, created and connected as the system does once notification access is granted.
fun connectService(): NotificationsHandlerService =
    Robolectric.buildService(NotificationsHandlerService::class.java).create().get().apply { onListenerConnected() }

/**
 * Makes this service's flattened component the only entry of the enabled_notification_listeners
 * setting, which the access checks read.
 */
fun grantNotificationAccess() {
    val app = RuntimeEnvironment.getApplication()
    val own = ComponentName(app, NotificationsHandlerService::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", own)
}

// The device's active media player, a stand-in made in the tests alone.
fun addPlayer(): MediaController {
    val player = mock(MediaController::class.java)
    // Sets the transport-controls flag, makes every media button dispatch report success, and
    // reports a playing state at PLAYER_POSITION_MS.
    `when`(player.flags).thenReturn(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS.toLong())
    `when`(player.dispatchMediaButtonEvent(any())).thenReturn(true)
    `when`(player.playbackState)
        .thenReturn(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, PLAYER_POSITION_MS, 1f).build())
    val sessions = RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager::class.java)
    shadowOf(sessions).addController(player)
    // Runs queued main-looper work so session-change callbacks have seen the new controller before
    // this returns.
    shadowOf(Looper.getMainLooper()).idle()
    return player
}

fun receivedKeys(player: MediaController): List<Pair<Int, Int>> {
    val events = ArgumentCaptor.forClass(KeyEvent::class.java)
    // atLeast(0) lets verify pass even when nothing was sent, so an empty list can come back.
    // Clearing afterwards means each call reports only the keys sent since the previous call.
    verify(player, atLeast(0)).dispatchMediaButtonEvent(events.capture())
    clearInvocations(player)
    // Each event becomes an (action, keyCode) pair, for example ACTION_DOWN to KEYCODE_MEDIA_PLAY.
    return events.allValues.map { it.action to it.keyCode }
}

@RunWith(RobolectricTestRunner::class)
class NotificationsHandlerServiceTest {

    @Before
    fun clearHolders() {
        UtilsControl.remoteController = null
        UtilsControls.setRemoteController(null)
    }

    @Test
    fun connectedServiceRegistersAControllerInBothHolders() {
        connectService()
        addPlayer()

        // A true result from the UtilsControl controller, together with the player's position read
        // through UtilsControls, shows that both holders were filled.
        assertTrue(UtilsControl.remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
        assertEquals(PLAYER_POSITION_MS, UtilsControls.getCurrentMs())
    }

    @Test
    fun updateRegisterRemoteControllerRegistersAgainFromTheRunningService() {
        connectService()
        // Emptying the holder means a later non-null value can only come from the re-registration.
        UtilsControl.remoteController = null

        NotificationsHandlerService.updateRegisterRemoteController()
        addPlayer()

        assertTrue(UtilsControl.remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
    }
}
