package com.belvevik.app.notification_listener.util

import android.media.RemoteController

object UtilsControl {
    // Registered by NotificationsHandlerService once it is connected; UtilsControls tries it first.
    var remoteController: RemoteController? = null
}
