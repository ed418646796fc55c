/*
 * Turns the phone into a sword toy that reacts to accelerometer swings and three buttons with
 * sword rotation, a flashing overlay, a background colour pulse, sounds, vibration and a short
 * torch flash. onCreate builds the layered views, asks for camera permission, loads the banner ad
 * and wires the buttons. onResume and onPause attach and detach the activity as accelerometer
 * listener, and each reading goes through getAccelerometer, whose ready flags let each gesture
 * fire once per swing. Delayed steps are posted through Run.after, and flashLightStatus carries
 * the torch state between the two toggles that make up one flash.
 */
package cylavik.espadaninja

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import kotlin.random.Random

class MainActivity : AppCompatActivity(), SensorEventListener {

    private var sensorManager: SensorManager? = null
    lateinit var bg: ImageView
    lateinit var effectView: ImageView
    lateinit var swordView: ImageView
    lateinit var mAdView : AdView
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts when the
     * same value comes back.
     */
    private val CAMERA_PERMISSION = 200
    private var color = false
    /**
     * Tracks whether the torch is on, so each openFlashLight call inverts it; it changes only
     * after setTorchMode returns without throwing.
     */
    var flashLightStatus = false

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onSensorChanged(event: SensorEvent?) {
        // Only accelerometer readings are acted on; readings from any other sensor type are
        // ignored.
        val sensor = event!!.sensor
        if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
            getAccelerometer(event)
        }
    }

    /**
     * The system may bring the bars back, for example after a dialog or the shade takes focus, so
     * the immersive flags are applied again whenever focus changes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUI()
    }

    fun hideSystemUI() {
        val decorView = window.decorView
        val uiOptions =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
    }

    private fun setupPermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION
        )
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode,
            permissions,
            grantResults)
        when (requestCode) {
            // An empty grantResults array, which a cancelled request can produce, is treated the
            // same as a denial.
            CAMERA_PERMISSION ->
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,
                        "Permission denied",
                        Toast.LENGTH_LONG).show()
                }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun openFlashLight() {
        // setTorchMode exists only from Android M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val camManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Uses the first camera the system lists; with no camera at all the method returns without
        // changing flashLightStatus.
        val cameraId: String = camManager.cameraIdList.getOrNull(0) ?: return
        try {
            if (!flashLightStatus) {
                camManager.setTorchMode(cameraId, true)
                flashLightStatus = true
            } else {
                camManager.setTorchMode(cameraId, false)
                flashLightStatus = false
            }
        } catch (e: CameraAccessException) {
        } catch (e: IllegalArgumentException) {
            // The camera has no flash unit.
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // supportActionBar can be null when the theme has no action bar, and the
            // NullPointerException from !! is caught so onCreate continues.
            this.supportActionBar!!.hide()
        } catch (e: NullPointerException) {
        }
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val cameraPermission =
            ContextCompat.checkSelfPermission(this@MainActivity,
                Manifest.permission.CAMERA)
        // Runtime permission prompts exist only from Android M; on older versions the manifest
        // grant applies and no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cameraPermission !=
            PackageManager.PERMISSION_GRANTED) {
            setupPermissions()
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert Attention")
        builder.setMessage("This app detects your movements, move to have more realism.")
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                Toast.makeText(this@MainActivity,
                    "Move Now...",
                    Toast.LENGTH_LONG).show()
            }
        })
        builder.show()

        MobileAds.initialize(this, getString(R.string.admod_appid))

        // Set important system configurations
        val decorView = window.decorView
        // Hide the status bar and the navigation bar.
        val uiOptions =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // The layout must be set before findViewById, and the three ImageViews below are added
        // afterwards so they stack in add order: the background at the bottom, then the sword,
        // then the effect overlay on top.
        setContentView(R.layout.activity_image_view_example)
        val layout = findViewById<RelativeLayout>(R.id.constraintLayout)

        bg = ImageView(this)
        // The blue background starts fully transparent.
        bg.alpha = 0.0f
        bg.setBackgroundColor(Color.BLUE)
        layout.addView(bg)

        swordView = ImageView(this)
        swordView.setImageResource(R.drawable.diamond_dword)
        layout.addView(swordView)

        effectView = ImageView(this)
        effectView.setImageResource(R.drawable.espadasamuraiefeito)
        // The effect overlay starts invisible; its animators fade it from 0 to 1 and back, so it
        // ends hidden again.
        effectView.alpha = 0.0f
        layout.addView(effectView)

        //MobileAds
        mAdView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
        }

        val BTanimar = findViewById(R.id.BTanimar) as ImageButton
        BTanimar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val mjolnirGiro = ObjectAnimator.ofFloat(
                    swordView, "rotation", 0F,
                    360F
                )
                // 12 repeats give 13 passes of 200 ms, about 2.6 s of spinning; 13 passes in
                // REVERSE mode end on 360 degrees, which looks the same as the start.
                mjolnirGiro.repeatCount = 12
                mjolnirGiro.duration = 200
                mjolnirGiro.repeatMode = ValueAnimator.REVERSE
                mjolnirGiro.start()
                MediaPlayers(applicationContext).playSound(R.raw.soundgiro)
                val espadaefeitosgeral = ObjectAnimator.ofFloat(
                    effectView, View.ALPHA, 0f,
                    1f
                )
                espadaefeitosgeral.duration = 250
                // 11 repeats give 12 passes of 250 ms, about 3 s; an even number of REVERSE passes
                // ends back at alpha 0, so the overlay disappears when the spin is done.
                espadaefeitosgeral.repeatCount = 11
                espadaefeitosgeral.repeatMode = ValueAnimator.REVERSE
                espadaefeitosgeral.start()
                println("=== === "+ " = "+" "+espadaefeitosgeral.duration)
            }
        })

        val BTanimar2 = findViewById(R.id.BTanimar2) as ImageButton
        BTanimar2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pancadagolpes()
                efeitosvisuaisvibracoes()
            }
        })

        val BTanimar3 = findViewById(R.id.BTanimar3) as ImageButton
        BTanimar3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT,
                        "•••Mjolnir Thor•••\n\nhttps://play.google.com/store/apps/details?id=com.example.martelothor\n\n•••Stormbreaker Thor•••\n\nhttps://play.google.com/store/apps/details?id=com.example.espadaninja\n\n•••Marreta Biônica Chapolin•••\n\nhttps://play.google.com/store/apps/details?id=com.example.marretabionica\n\n•••Não Durma No Ponto / Don't Miss The Stop•••\n\nhttps://link.example/ndnpapp\n")
                    type = "text/plain"
                }
                // resolveActivity returns null when no installed app accepts ACTION_SEND with
                // text/plain, and skipping startActivity then avoids an ActivityNotFoundException.
                if (sendIntent.resolveActivity(packageManager) != null) {
                    startActivity(sendIntent)
                }
            }
        })
    }

    @SuppressLint("ServiceCast")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun efeitosvisuaisvibracoes(){
        hideSystemUI()

        //Efeito ANIMACAO MJOLNIR

        val mjolnirGiro = ObjectAnimator.ofFloat(
            swordView, "rotation", 0F,
            20F
        )
        mjolnirGiro.repeatCount = 1
        mjolnirGiro.duration = 80
        mjolnirGiro.repeatMode = ValueAnimator.REVERSE
        // Rotates to 20 degrees and back over 160 ms; the counter-swing below starts at 100 ms, so
        // the two overlap for the last 60 ms.
        mjolnirGiro.start()

        Run.after(100) {
            val mjolnirGiro = ObjectAnimator.ofFloat(
                swordView, "rotation", 0F,
                -20F
            )
            mjolnirGiro.repeatCount = 1
            mjolnirGiro.duration = 80
            mjolnirGiro.repeatMode = ValueAnimator.REVERSE
            mjolnirGiro.start()
        }

        //Período de Flash
        Run.after(20) {
            openFlashLight()
        }

        Run.after(50) {
            openFlashLight()
        }

        // getRandomInt(1, 3) yields only 1 or 2, so the overlay is drawn mirrored or unmirrored
        // with roughly equal chance.
        when (getRandomInt(1, 3)) {
            1 -> {
                effectView.scaleX = -1F
            }
            2 -> {
                effectView.scaleX = 1F
            }
        }

        val layout = findViewById(R.id.constraintLayout) as RelativeLayout

        val colorAnim = ObjectAnimator.ofObject(
            layout, "backgroundColor", ArgbEvaluator(),
            ContextCompat.getColor(this, R.color.colorPrimaryDark),
            ContextCompat.getColor(this, R.color.colorAccent)
        )
        // One repeat in REVERSE mode makes the colour go from colorPrimaryDark to colorAccent and
        // back, 300 ms in total.
        colorAnim.repeatCount = 1
        colorAnim.repeatMode = ValueAnimator.REVERSE
        colorAnim.duration = 150
        colorAnim.start()

        val espadaefeitosgeral = ObjectAnimator.ofFloat(
            effectView, View.ALPHA, 0f,
            1f
        )
        // Fades the overlay in over 300 ms and out over another 300 ms.
        espadaefeitosgeral.duration = 300
        espadaefeitosgeral.repeatCount = 1
        espadaefeitosgeral.repeatMode = ValueAnimator.REVERSE
        espadaefeitosgeral.start()

    }

    /**
     * The range is half-open: min is included and max is not, so getRandomInt(1, 8) returns a
     * value from 1 to 7.
     */
    fun getRandomInt(min: Int, max: Int): Int {
        return (min until max).random(Random)
    }

    /**
     * Light swing feedback: the sword wobbles 8 degrees each way, each wobble 200 ms with the
     * second starting at 100 ms, while one wind sound plays.
     */
    fun ventogolpes(){
        val mjolnirGiro = ObjectAnimator.ofFloat(
            swordView, "rotation", 0F,
            8F
        )
        mjolnirGiro.repeatCount = 1
        mjolnirGiro.duration = 100
        mjolnirGiro.repeatMode = ValueAnimator.REVERSE
        mjolnirGiro.start()

        Run.after(100) {
            val mjolnirGiro = ObjectAnimator.ofFloat(
                swordView, "rotation", 0F,
                -8F
            )
            mjolnirGiro.repeatCount = 1
            mjolnirGiro.duration = 100
            mjolnirGiro.repeatMode = ValueAnimator.REVERSE
            mjolnirGiro.start()
        }
        val players = MediaPlayers(applicationContext)
        // With max excluded the pick is 1, 2 or 3.
        when (getRandomInt(1, 4)) {
            1 -> {
                players.playSound(R.raw.vento1)
            }
            2 -> {
                players.playSound(R.raw.vento2)
            }
            3 -> {
                players.playSound(R.raw.vento3)
            }
            4 -> {
                players.playSound(R.raw.vento3)
            }
        }
    }

    /**
     * Plays one impact sound with a matching vibration length in milliseconds, chosen at random
     * from the cases below.
     */
    fun pancadagolpes(){
        val players = MediaPlayers(applicationContext)
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Values from 1 to 7 come back; cases 6 and 7 repeat the sound and vibration of cases 2
        // and 4.
        when (getRandomInt(1, 8)) {
            1 -> {
                players.playSound(R.raw.pancada1)
                vibrator.vibrate(500)
            }
            2 -> {
                players.playSound(R.raw.pancada2)
                vibrator.vibrate(250)
            }
            3 -> {
                players.playSound(R.raw.pancada3)
                vibrator.vibrate(250)
            }
            4 -> {
                players.playSound(R.raw.pancada4)
                vibrator.vibrate(200)
            }
            5 -> {
                players.playSound(R.raw.pancada5)
                vibrator.vibrate(200)
            }
            6 -> {
                players.playSound(R.raw.pancada2)
                vibrator.vibrate(250)
            }
            7 -> {
                players.playSound(R.raw.pancada4)
                vibrator.vibrate(200)
            }
            8 -> {
                players.playSound(R.raw.pancada5)
                vibrator.vibrate(200)
            }
        }
    }

    class Run {
        companion object {
            /**
             * Runs process after delay milliseconds; Handler() binds to the calling thread's
             * Looper, so this must be called from a thread that has one, here the main thread from
             * click and sensor callbacks.
             */
            fun after(delay: Long, process: () -> Unit) {
                Handler().postDelayed({
                    process()
                }, delay)
            }
        }
    }

    /**
     * Re-arm flags: a gesture fires only while its flag is true, clears it on firing and is
     * re-armed only when the phone moves past an opposite threshold, so one swing triggers one
     * effect.
     */
    var strikeReady = true
    var diagonalReady = true
    var forwardReady = true
    var backwardReady = true

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getAccelerometer(event: SensorEvent) {
        val values = event.values
        // Movement
        val x = values[0]
        val y = values[1]
        val z = values[2]
        // Thresholds in m/s^2: accel (10) for strikes and forward or backward swings, lado (19)
        // for the stronger diagonal swings.
        val accel = 10
        val lado = 19
        // A strike needs x of at least 10 with z strictly between -15 and 10; for example x = 12,
        // z = 3 fires once, and x must then fall to -4 or below before another strike can fire.
        if (x >= accel && z < accel && z > -15 && strikeReady) {
            strikeReady = false
            pancadagolpes()
            efeitosvisuaisvibracoes()
        } else if (x <= -4) {
            strikeReady = true
        }

        // Forward and backward form a pair: z >= 10 fires forward and re-arms backward, z <= -10
        // fires backward and re-arms forward. A swing from z = 12 to z = -11 therefore plays one
        // wind sound on each reading.
        if (z >= accel && forwardReady) {
            forwardReady = false
            ventogolpes()

        } else if (z <= -10) {
            forwardReady = true
        }

        if (z <= -10 && backwardReady) {
            backwardReady = false
            ventogolpes()
        } else if (z >= accel) {
            backwardReady = true
        }

        // Both diagonal checks share diagonalReady, so once either fires neither fires again until
        // x <= -4.
        if (x >= lado && z >= lado && diagonalReady) {
            diagonalReady = false
            pancadagolpes()
            efeitosvisuaisvibracoes()
        } else if (x <= -4) {
            diagonalReady = true
        }

        // Fires when x >= 19 while z <= -17, the opposite diagonal to the check above.
        if (x >= lado && z <= -17 && diagonalReady) {
            diagonalReady = false
            pancadagolpes()
            efeitosvisuaisvibracoes()
        } else if (x <= -4) {
            diagonalReady = true
        }
    }

    override fun onResume() {
        super.onResume()
        // sensorManager is set in onCreate, which always runs before onResume, so the !! holds;
        // readings arrive at the normal UI rate.
        sensorManager!!.registerListener(this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering while paused stops readings, and the strikes they would trigger, when the
        // screen is not in front.
        sensorManager!!.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

}
