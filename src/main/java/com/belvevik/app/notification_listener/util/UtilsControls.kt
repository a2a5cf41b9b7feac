/*
 * Static Android helpers for a notification-listener app: checking and opening notification-access
 * settings, finding and launching store and other apps, sending media key presses, detecting
 * running services, enabling or disabling the listener component, converting drawables and hashing
 * strings. Media commands go first to the remoteController held by UtilsControl. When that is
 * null, most of them fall back to the controller stored here through setRemoteController. If
 * notification access is granted, they also call
 * NotificationsHandlerService.updateRegisterRemoteController. That stored controller is the
 * object's only mutable state, and getCurrentMs reads it too.
 */
package com.belvevik.app.notification_listener.util

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.RemoteController
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

import androidx.core.app.NotificationManagerCompat

import com.belvevik.app.notification_listener.NotificationsHandlerService

import java.math.BigInteger
import java.security.MessageDigest

object   UtilsControls{
    /**
     * 获取是否有通知使用权
     *
     * @return 有通知使用权时返回true
     */
    fun isNotificationListenerEnabled(context: Context): Boolean {
        // Checks by package only, so any enabled listener component of this app counts.
        val packageNames = NotificationManagerCompat.getEnabledListenerPackages(context)
        return packageNames.contains(context.packageName)
    }

    fun openPermissionSettings(context: Context): Boolean {
        try {
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            // NEW_TASK lets a non-Activity context, such as a service or the application, start
            // the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }
    fun getInstallMarkets(context: Context): List<String>{
        // 获取应用微市场
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Only the market scheme and path matter here, for finding which installed apps handle
        // store detail links.
        intent.data = Uri.parse("market://details?id=")
        val queryIntentActivities =
            context.packageManager.queryIntentActivities(intent, 0)
        val packageNames: MutableList<String> = ArrayList()
        // A package appears once per matching activity, so one with several activities is listed
        // more than once; nothing is deduplicated.
        for (resolve in queryIntentActivities) {
            packageNames.add(resolve.activityInfo.packageName)
        }
        return packageNames
    }

    fun exist(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // An intent with only a package set matches that package's activities, so an installed
        // package with no activities still yields false.
        val intent = Intent().setPackage(packageName)
        val resolveinfoList = packageManager
            .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS)
        return resolveinfoList.size > 0
    }

    fun toThirdApp(context: Context, packageName: String?) {
        if (packageName != null && packageName.isNotEmpty()) {
            try {
                val intent =
                    context.packageManager.getLaunchIntentForPackage(packageName)

                // getLaunchIntentForPackage returns null for packages without a launcher entry;
                // then nothing is started and nothing is reported.
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The store page opened is always this app's own package, read through getPackageInfo, which
     * declares NameNotFoundException. The packageName argument only pins which store app handles
     * the link; a null or empty one lets the system choose.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun toMarket(context: Context, packageName: String?) {
        try {
            val uri = Uri.parse(
                "market://details?id=" + context.packageManager
                    .getPackageInfo(context.packageName, 0).packageName
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (packageName != null && packageName.isNotEmpty()) {
                intent.setPackage(packageName)
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught, e.g. when no store app, or not the pinned
            // one, can show the link.
            e.printStackTrace()
        }
    }
    /**
     * Fallback controller for the media methods; null until setRemoteController is called, and
     * cleared by passing null.
     */
    private var remoteController: RemoteController? = null
    fun setRemoteController(remoteController: RemoteController?) {
        UtilsControls.remoteController = remoteController
    }

    /**
     * Returns 0 when no controller is stored here; otherwise the controller's estimated playback
     * position.
     */
    fun getCurrentMs():Long{
        var currentMs:Long=0
        if (remoteController != null) {
            currentMs=remoteController?.estimatedMediaPosition ?:0
        }
        return currentMs
    }
    fun previousSong(context: Context) {
        Log.e("dev", "previousSong")
        // The controller held by UtilsControl takes priority; this object's own field is used only
        // when that one is null.
        if (UtilsControl.remoteController != null) {
            // A press is sent as ACTION_DOWN followed by ACTION_UP so the receiving player sees
            // one complete key stroke; the two Boolean results are only logged.
            val down1 = UtilsControl.remoteController!!.sendMediaKeyEvent(
                KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            )
            val up1 = UtilsControl.remoteController!!.sendMediaKeyEvent(
                KeyEvent(
                    KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS
                )
            )
            Log.e("dev", "down==$down1----up=$up1")
        } else {
            if (remoteController != null) {
                remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
                remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
            }

            // Runs even after the fallback controller sent the key, asking the service to register
            // a controller again, but only when notification access is granted.
            if (permissionGiven(context)) {
                NotificationsHandlerService.updateRegisterRemoteController()
                Log.e("dev", "remoteController = null")
            }
        }
    }

    fun nextSong(context: Context) {
        Log.e("dev", "nextSong")
        if (UtilsControl.remoteController != null) {
            val down = UtilsControl.remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
            val up = UtilsControl.remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT))
            Log.e("dev", "down==$down----up=$up")
        } else if (permissionGiven(context)) {
            NotificationsHandlerService.updateRegisterRemoteController()
            Log.e("dev", "remoteController = null")
        }
    }

    fun pauseMusic(context: Context) {
        Log.e("dev", "pauseMusic")
        // Same order as previousSong: UtilsControl's controller, else the stored one plus a
        // re-registration request.
        if (UtilsControl.remoteController != null) {
            val down1 = UtilsControl.remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
            val up1 = UtilsControl.remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE))
            Log.e("dev", "down==$down1----up=$up1")
        } else {
            if (remoteController != null) {
                remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
                remoteController!!.sendMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE))
            }

            if (permissionGiven(context)) {
                NotificationsHandlerService.updateRegisterRemoteController()
                Log.e("dev", "remoteController = null")
            }
        }
    }

    fun startPlayMusic(context: Context) {
        Log.e("dev", "startPlayMusic")
        if (UtilsControl.remoteController != null) {
            val down = UtilsControl.remoteController!!.sendMediaKeyEvent(
                KeyEvent(
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PLAY
                )
            )
            val up = UtilsControl.remoteController!!.sendMediaKeyEvent(
                KeyEvent(
                    KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PLAY
                )
            )
            Log.e(
                "dev",
                "down==" + down + "----up=" + up
            )
        } else {
            // The fallback path here also logs both key results, tagged separately from the
            // primary path.
            if (remoteController != null) {
                val down = remoteController!!.sendMediaKeyEvent(
                    KeyEvent(
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PLAY
                    )
                )
                val up = remoteController!!.sendMediaKeyEvent(
                    KeyEvent(
                        KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_MEDIA_PLAY
                    )
                )


                Log.e(
                    "dev",
                    "remoteController__down:" + down + "--up:" + up
                )

            }

            if (permissionGiven(context)) {
                NotificationsHandlerService.updateRegisterRemoteController()
                Log.e("dev", "remoteController = null")
            }
        }

    }

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val serviceInfo = getRunningService(context, serviceClass)
        return serviceInfo != null
    }

    private fun getRunningService(
        context: Context,
        serviceClass: Class<*>
    ): ActivityManager.RunningServiceInfo? {
        //获取ActivityManager
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE puts no limit on how many entries are returned, so the whole list is
        // scanned.
        val runningServiceInfos = activityManager.getRunningServices(Int.MAX_VALUE)
        for (serviceInfo in runningServiceInfos) {
            // Compares fully qualified class names only; the first match is returned, and no match
            // gives null.
            if (serviceClass.name == serviceInfo.service.className) {
                Log.d("dev-UtilsControls", "getRunningService---"+serviceClass.name +": "+ serviceInfo.service.className)
                return serviceInfo
            }
        }
        return null
    }


    /**
     * Reads the enabled_notification_listeners secure setting directly and returns true if any
     * listed component belongs to this app; an empty setting or any exception gives false.
     */
    fun permissionGiven(context: Context): Boolean {
        val pkg = context.packageName
        try {
            NotificationManagerCompat.getEnabledListenerPackages(context)

            val enabledNotificationListeners = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            )

            if (!TextUtils.isEmpty(enabledNotificationListeners)) {
                // The setting holds flattened component names joined by ':'. For example,
                // "a.b/a.b.Svc:c.d/.L" splits into two entries, and with pkg "a.b" the first one
                // matches and true is returned.
                val flatNames = enabledNotificationListeners.split(":").toTypedArray()

                for (i in flatNames.indices) {
                    // A malformed entry unflattens to null, so cn?.packageName is null and the
                    // comparison is false instead of throwing.
                    val cn = ComponentName.unflattenFromString(flatNames[i])
                    if (TextUtils.equals(pkg, cn?.packageName)) {

                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("CrashHandler", "permissionGiven__${e.printStackTrace()}")
        }

        return false
    }
    fun enableServiceSettings(context: Context) {
        toggleServiceSettings(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
    }

    fun disableServiceSettings(context: Context) {
        toggleServiceSettings(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
    }

    /**
     * Sets the enabled state of NotificationsHandlerService's component; DONT_KILL_APP keeps the
     * app process running through the change.
     */
    private fun toggleServiceSettings(context: Context,status: Int) {
        val componentName = ComponentName(context, NotificationsHandlerService::class.java)
        context.packageManager.setComponentEnabledSetting(
            componentName,
            status,
            PackageManager.DONT_KILL_APP
        )
    }

    fun Drawable.toBitmap(): Bitmap {
        // A BitmapDrawable hands back its own bitmap, so the caller shares it with the drawable.
        if (this is BitmapDrawable) {
            return this.bitmap
        }

        // Other drawables are drawn at their intrinsic size onto a new ARGB_8888 bitmap.
        // createBitmap rejects non-positive sizes, so a drawable with no intrinsic size, which
        // reports -1, makes this throw.
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds are set to cover the canvas; otherwise draw would use whatever bounds the
        // drawable already had.
        this.setBounds(0, 0, canvas.width, canvas.height)
        this.draw(canvas)
        return bitmap
    }

    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Signum 1 keeps the digest positive. toString(16) drops leading zero digits, so a digest
        // beginning 0x0a gives 31 hex characters, and padStart restores the fixed 32.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }

}
