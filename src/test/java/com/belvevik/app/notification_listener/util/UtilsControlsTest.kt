/*
 * Robolectric tests of UtilsControls. They cover notification-access checks against the secure
 * setting, starting settings, other apps and store pages as new tasks, listing store activities,
 * sending media keys through the registered controllers, and reading the playback position. They
 * also cover running-service lookup, switching the listener component, Drawable-to-Bitmap
 * conversion and MD5 formatting. Package manager, activity manager and started activities are set
 * and read through Robolectric shadows, and both controller holders are reset before each test.
 */
package com.belvevik.app.notification_listener.util

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.KeyEvent

import com.belvevik.app.notification_listener.*
import com.belvevik.app.notification_listener.util.UtilsControls.toBitmap

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsControlsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(context.packageManager)
    private val ownPackage = "com.belvevik.app.notification_listener"
    /**
     * The package/class form that the access checks look for among the colon-separated entries of
     * the setting.
     */
    private val ownListener = "$ownPackage/$ownPackage.NotificationsHandlerService"
    /**
     * Activities with this filter view market: URIs, and getInstallMarkets is expected to list
     * exactly those.
     */
    private val marketFilter = IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("market")
    }
    private val launcherFilter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    /**
     * Each media function is paired with the key code it should send.
     */
    private val mediaKeys = listOf<Pair<(Context) -> Unit, Int>>(
        UtilsControls::previousSong to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        UtilsControls::nextSong to KeyEvent.KEYCODE_MEDIA_NEXT,
        UtilsControls::pauseMusic to KeyEvent.KEYCODE_MEDIA_PAUSE,
        UtilsControls::startPlayMusic to KeyEvent.KEYCODE_MEDIA_PLAY,
    )

    @Before
    fun clearHolders() {
        UtilsControl.remoteController = null
        UtilsControls.setRemoteController(null)
    }

    private fun installActivity(packageName: String, className: String, filter: IntentFilter) {
        val component = ComponentName(packageName, className)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, filter)
    }

    /**
     * Writes the listener setting, then returns both access checks as a pair so that each case
     * asserts them together.
     */
    private fun access(enabledListeners: String): Pair<Boolean, Boolean> {
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", enabledListeners)
        return UtilsControls.isNotificationListenerEnabled(context) to UtilsControls.permissionGiven(context)
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a later start or
     * null.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun assertNewTask(intent: Intent) = assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    @Test
    fun accessIsGrantedWhenTheSettingNamesThisAppAmongOthers() {
        assertEquals(true to true, access("com.other/.Listener:$ownListener"))
    }

    @Test
    fun accessIsDeniedForOtherAppsOrAnEmptySettingAndUnparsableEntriesArePassedOver() {
        assertEquals(false to false, access("com.other/.Listener:com.third/.Listener"))
        assertEquals(false to false, access(""))
        // The entry without a slash is passed over, while the matching entry still grants access.
        assertEquals(true to true, access("unparsable:$ownListener"))
    }

    @Test
    fun openPermissionSettingsStartsTheListenerSettingsAsANewTask() {
        assertTrue(UtilsControls.openPermissionSettings(context))

        val started = nextStarted()!!
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.action)
        assertNewTask(started)
    }

    @Test
    fun openPermissionSettingsIsFalseWhenNoActivityTakesIt() {
        // With activity checking on, an intent that no activity resolves cannot be started, and
        // openPermissionSettings must then report false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        assertFalse(UtilsControls.openPermissionSettings(context))
    }

    @Test
    fun getInstallMarketsListsEachMarketActivity() {
        installActivity("com.store.one", "com.store.one.Details", marketFilter)
        installActivity("com.store.two", "com.store.two.Details", marketFilter)
        installActivity("com.store.two", "com.store.two.Search", marketFilter)
        installActivity("com.other", "com.other.Main", launcherFilter)

        // com.store.two appears twice because it has two market activities, and the launcher-only
        // app is left out. Sorting removes any dependence on query order.
        assertEquals(listOf("com.store.one", "com.store.two", "com.store.two"), UtilsControls.getInstallMarkets(context).sorted())
    }

    @Test
    fun existIsTrueOnlyForAnInstalledApp() {
        installActivity("com.other", "com.other.Main", launcherFilter)

        assertTrue(UtilsControls.exist(context, "com.other"))
        assertFalse(UtilsControls.exist(context, "com.missing"))
    }

    @Test
    fun toThirdAppStartsTheLaunchIntentAsANewTask() {
        installActivity("com.other", "com.other.Main", launcherFilter)

        UtilsControls.toThirdApp(context, "com.other")

        val started = nextStarted()!!
        assertEquals(ComponentName("com.other", "com.other.Main"), started.component)
        assertNewTask(started)
    }

    @Test
    fun toThirdAppDoesNothingForANullEmptyOrUnknownPackage() {
        // Null, empty and uninstalled packages each start nothing.
        for (packageName in listOf(null, "", "com.missing")) {
            UtilsControls.toThirdApp(context, packageName)
        }

        assertNull(nextStarted())
    }

    @Test
    fun toMarketViewsThisAppsPageInTheGivenStoreOrInAny() {
        // With a store package the intent is limited to that store. With null, the intent's
        // package stays null, so any store may handle it.
        for (store in listOf("com.store.one", null)) {
            UtilsControls.toMarket(context, store)

            val started = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("market://details?id=$ownPackage", started.dataString)
            assertEquals(store, started.`package`)
            assertNewTask(started)
        }
    }

    @Test
    fun mediaKeysSendDownThenUpToThePlayer() {
        connectService()
        val player = addPlayer()

        for ((job, keyCode) in mediaKeys) {
            job(context)
            // Each function should send ACTION_DOWN then ACTION_UP of its own key; for example,
            // pauseMusic gives (DOWN, PAUSE) then (UP, PAUSE).
            assertEquals(listOf(KeyEvent.ACTION_DOWN to keyCode, KeyEvent.ACTION_UP to keyCode), receivedKeys(player))
        }
    }

    @Test
    fun mediaKeysWithoutUtilsControlUseTheHeldControllerAndRegisterAgainWithAccess() {
        connectService()
        val player = addPlayer()
        // Only UtilsControl is emptied, so UtilsControls still holds the controller registered at
        // connection.
        UtilsControl.remoteController = null

        for ((job, keyCode) in mediaKeys) {
            job(context)
            // On this path the test expects no events from nextSong and a down-up pair from each
            // of the others.
            val expected = if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) emptyList()
            else listOf(KeyEvent.ACTION_DOWN to keyCode, KeyEvent.ACTION_UP to keyCode)
            assertEquals(expected, receivedKeys(player))
            // Without notification access, nothing registers again, so the holder stays null.
            assertNull(UtilsControl.remoteController)
        }

        grantNotificationAccess()
        // Once access is granted, every media function is expected to fill the emptied holder
        // again.
        for ((job, _) in mediaKeys) {
            UtilsControl.remoteController = null
            job(context)
            assertNotNull(UtilsControl.remoteController)
        }
    }

    @Test
    fun getCurrentMsReadsThePlayerPositionAndIsZeroWithoutController() {
        // No controller is held yet, so the position reads 0.
        assertEquals(0L, UtilsControls.getCurrentMs())

        connectService()
        addPlayer()

        assertEquals(PLAYER_POSITION_MS, UtilsControls.getCurrentMs())
    }

    @Test
    fun isServiceRunningLooksForTheClassAmongRunningServices() {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // Replaces the running-service list with services in this package named by the given
        // classes.
        fun running(vararg classNames: String) = shadowOf(activityManager).setServices(classNames.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(ownPackage, it) }
        })

        running("com.other.Service")
        // A different class in the same package does not count as the service running.
        assertFalse(UtilsControls.isServiceRunning(context, NotificationsHandlerService::class.java))
        running("com.other.Service", NotificationsHandlerService::class.java.name)
        assertTrue(UtilsControls.isServiceRunning(context, NotificationsHandlerService::class.java))
    }

    @Test
    fun serviceSettingsSwitchTheListenerWithoutKillingTheApp() {
        val component = ComponentName(context, NotificationsHandlerService::class.java)

        UtilsControls.disableServiceSettings(context)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(component))
        UtilsControls.enableServiceSettings(context)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(component))
        // DONT_KILL_APP is expected as the flag of the last switch, so changing the component
        // state leaves the app process alive.
        assertEquals(PackageManager.DONT_KILL_APP, packageManager.getComponentEnabledSettingFlags(component))
    }

    @Test
    fun toBitmapKeepsABitmapDrawablesBitmapAndDrawsOthersAtTheirSize() {
        val bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888)
        // A BitmapDrawable yields its own bitmap instance, as assertSame checks.
        assertSame(bitmap, BitmapDrawable(context.resources, bitmap).toBitmap())

        // A GradientDrawable holds no bitmap, so one is drawn at its set size of 5 by 7.
        val drawn = GradientDrawable().apply { setSize(5, 7) }.toBitmap()
        assertEquals(5 to 7, drawn.width to drawn.height)
    }

    @Test
    fun md5GivesThirtyTwoLowerCaseHexCharactersKeepingLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UtilsControls.md5(""))
        // This digest begins with 00, which shows that a leading zero byte still gives two hex
        // digits and the result keeps all 32 characters.
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", UtilsControls.md5("168"))
    }
}
