/*
 * Drives MainActivity under Robolectric and checks its dialog, toasts, images, sounds, vibration,
 * torch, sharing and motion handling. The @Before hook records each MediaPlayer's shadow and turns
 * raw-resource descriptors into "raw@offset" keys, so played() can name the sounds started, in
 * order. Each test calls launch() first, and the getters below always read the latest activity.
 * Timing is checked by idling the main looper by a set number of milliseconds.
 */
package cylavik.espadaninja

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.util.DataSource
import java.io.FileDescriptor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Shadows of every MediaPlayer the activity creates, in creation order; tests clear it to
     * count only the sounds that follow.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val descriptors = mutableListOf<FileDescriptor>()
    private val sounds = listOf(R.raw.soundgiro, R.raw.vento1, R.raw.vento2, R.raw.vento3,
        R.raw.pancada1, R.raw.pancada2, R.raw.pancada3, R.raw.pancada4, R.raw.pancada5)
    /**
     * The five pancada sounds: dropping the first four leaves out soundgiro and the three vento
     * sounds.
     */
    private val strikes = sounds.drop(4)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var sensors: SensorManager
    private lateinit var accelerometer: Sensor

    @Before
    fun mediaPlayer() {
        // Every sound is reported as lasting 1000 ms with no preparation delay, which sets when
        // players reach STARTED and END.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Replaces a descriptor data source with "raw@" plus its offset, the same key soundOf
        // builds, so each player can be traced back to its resource.
        DataSource.setFileDescriptorTransform { fd, offset -> descriptors += fd; "raw@$offset" }
    }

    /** Starts the app on a phone with an accelerometer, a camera with a torch and, if asked, a share app. */
    private fun launch(cameraGranted: Boolean = true, shareApp: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        if (shareApp) {
            val sharer = ComponentName("example.share", "example.share.Share")
            shadowOf(app.packageManager).addActivityIfNotPresent(sharer)
            shadowOf(app.packageManager).addIntentFilterForActivity(sharer, IntentFilter(Intent.ACTION_SEND).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("text/plain")
            })
        }
        // Sensor and camera are registered only on the first launch, because a test may launch
        // twice while the same shadow services persist.
        if (!::activity.isInitialized) {
            sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
            shadowOf(sensors).addSensor(accelerometer)
            cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Lazy so that it is built from a launched activity's resources; each sound is keyed by its
     * start offset, so two resources at the same offset would leave only the last one.
     */
    private val soundOf by lazy {
        sounds.associateBy { DataSource.toDataSource("raw@" + activity.resources.openRawResourceFd(it).startOffset) }
    }

    private fun played() = players.map { soundOf.getValue(it.dataSource) }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    private fun tilt(x: Float, z: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 0f, z)).build())

    private val layout get() = activity.findViewById<RelativeLayout>(R.id.constraintLayout)
    /**
     * The sword and effect are read as the layout's last two children, so the activity must add
     * them last and in that order.
     */
    private val sword get() = layout.getChildAt(layout.childCount - 2) as ImageView
    private val effect get() = layout.getChildAt(layout.childCount - 1) as ImageView
    private val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    private val cameras get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager)
    private val torch get() = cameras.getTorchMode("0")
    private val vibrated get() = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds

    @Test
    fun startShowsAlertSwordAndButtonsFullScreenInPortrait() {
        launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals("Move Now...", ShadowToast.getTextOfLatestToast())

        assertEquals(R.drawable.diamond_dword, shadowOf(sword.drawable).createdFromResId)
        assertEquals(R.drawable.espadasamuraiefeito, shadowOf(effect.drawable).createdFromResId)
        assertEquals(0f, effect.alpha)
        for (id in listOf(R.id.BTanimar, R.id.BTanimar2, R.id.BTanimar3, R.id.adView)) {
            assertEquals(layout, activity.findViewById<View>(id).parent)
        }
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
    }

    @Test
    fun cameraIsAskedForOnlyWhenMissingAndADenialSaysSo() {
        launch(cameraGranted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The result is fed in by hand, grant first, so the toast checked afterwards can only come
        // from the denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())

        // A new activity with the camera already granted must not ask at all.
        launch(cameraGranted = true)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun spinTurnsTheSwordWithItsSoundAndFlashesTheEffect() {
        launch()
        // With the choreographer paused, animation frames advance only as idle() moves the main
        // looper clock, so each idle marks a point in the animation.
        ShadowChoreographer.setPaused(true)
        tap(R.id.BTanimar)
        assertEquals(listOf(R.raw.soundgiro), played())
        assertFalse(descriptors.single().valid())
        assertEquals(State.PREPARING, players[0].state)
        // Timeline: preparing right after the tap, started by 100 ms, mid-spin at 200 ms, player
        // ended after the 1000 ms sound by 1200 ms, and the spin at 360 degrees with the effect
        // hidden by 3200 ms.
        idle(100)
        assertEquals(State.STARTED, players[0].state)
        idle(100)
        assertTrue(sword.rotation > 0f && effect.alpha > 0f)
        idle(1000)
        assertEquals(State.END, players[0].state)
        idle(2000)
        assertEquals(360f, sword.rotation)
        assertEquals(0f, effect.alpha)
    }

    @Test
    fun strikePlaysAHitWithItsVibrationFlashesTheTorchAndPulsesTheBackground() {
        launch()
        ShadowChoreographer.setPaused(true)
        val lengths = mapOf(R.raw.pancada1 to 500L, R.raw.pancada2 to 250L, R.raw.pancada3 to 250L,
            R.raw.pancada4 to 200L, R.raw.pancada5 to 200L)
        // The hit sound can differ per tap, so 40 taps check each vibration length against
        // whichever sound played; clearing first lets single() see only that tap's player.
        repeat(40) {
            players.clear()
            tap(R.id.BTanimar2)
            assertEquals(lengths[played().single()], vibrated)
            idle(1000)
        }
        tap(R.id.BTanimar2)
        // Torch timeline for one strike: on at 20 ms, off again by 50 ms.
        idle(20)
        assertTrue(torch)
        idle(30)
        assertFalse(torch)

        val dark = activity.getColor(R.color.colorPrimaryDark)
        // At 150 ms the background has left colorPrimaryDark and the effect shows; by 1150 ms both
        // are back.
        idle(100)
        assertNotEquals(dark, (layout.background as ColorDrawable).color)
        assertTrue(effect.alpha > 0f)
        idle(1000)
        assertEquals(dark, (layout.background as ColorDrawable).color)
        assertEquals(0f, effect.alpha)

        // With camera 0 gone, a strike and its first 100 ms must run without an exception reaching
        // the test.
        cameras.removeCamera("0")
        tap(R.id.BTanimar2)
        idle(100)
    }

    @Test
    fun shareSendsTheLinksOrDoesNothingWithoutAnApp() {
        // No app accepts a text/plain ACTION_SEND yet, so the tap starts nothing; the second
        // launch registers one.
        launch(shareApp = false)
        tap(R.id.BTanimar3)
        assertNull(shadowOf(activity).nextStartedActivity)

        launch()
        tap(R.id.BTanimar3)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://"))
    }

    @Test
    fun motionStrikesAndWhooshesOnceADirectionWhileResumed() {
        launch()
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer))

        // A repeated swing plays one strike: the x latch rearms only after x falls, here to -4, so
        // the next 12 strikes again.
        tilt(12f, 0f)
        tilt(12f, 0f)
        assertEquals(1, played().count { it in strikes })
        tilt(-4f, 0f)
        tilt(12f, 0f)
        assertEquals(2, played().count { it in strikes })

        players.clear()
        // Counts after clearing: the first z swing plays one non-strike sound, the repeat none,
        // then -12 and the next +12 one each, giving 3.
        tilt(0f, 12f)
        tilt(0f, 12f)
        assertEquals(1, played().count { it !in strikes })
        tilt(0f, -12f)
        tilt(0f, 12f)
        assertEquals(3, played().count { it !in strikes })

        controller.pause()
        assertFalse(shadowOf(sensors).hasListener(activity))
    }

    @Test
    fun bothDiagonalSwingsStrikeButShareOneLatch() {
        launch()
        // Both readings have x at 20 but z of opposite sign; the second plays no strike until x
        // drops to -4, so the two share one latch.
        tilt(20f, 20f)
        tilt(20f, -18f)
        assertEquals(1, played().count { it in strikes })
        tilt(-4f, 0f)
        tilt(20f, -18f)
        assertEquals(2, played().count { it in strikes })
    }

    @Test
    fun regainingFocusHidesTheSystemBarsAgain() {
        launch()
        activity.window.decorView.systemUiVisibility = 0
        controller.windowFocusChanged(true)
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
    }
}
