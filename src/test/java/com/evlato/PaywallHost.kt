package com.evlato

import android.os.Looper
import android.provider.Settings
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.mirivan.campaign.LaunchCampaignResult
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.paywall.component.ComponentPaywallActivity
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.paywall.model.PaywallLaunchContext
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.PrintStream
import java.time.Duration

/**
 * The host app's part for the paywall SDK in ./start. `Paywall.launch("label")` launches that
 * campaign from the main activity and starts the screen it raises (a JSON object after the label
 * is the launch context's custom object), `Paywall.tap("text")` touches
 * the screen's button that shows the text, and `Paywall.back()` presses back. After each, the
 * screen's texts, buttons and images are printed from its Compose semantics (which works where
 * Robolectric draws nothing), with the paywall events sent and the activities started since.
 */
class PaywallHost(private val out: PrintStream) {
    private val events = mutableListOf<NamiPaywallEvent>()
    private var screen: ComponentPaywallActivity? = null

    /** `input`'s lines (read through its own readLine) without the Paywall lines, which run as they are read. */
    fun lines(input: BufferedReader): BufferedReader = object : BufferedReader(input) {
        override fun readLine(): String? {
            var line = input.readLine()
            while (line != null && line.trim().startsWith("Paywall.")) {
                try {
                    run(line.trim())
                } catch (e: Exception) {
                    out.println("error: ${line.trim()} threw $e")
                }
                line = input.readLine()
            }
            return line
        }
    }

    private fun run(line: String) {
        val call = Regex("""Paywall\.(\w+)\((.*)\)""").matchEntire(line) ?: throw IllegalArgumentException("not a call")
        val args = JSONArray("[" + call.groupValues[2] + "]")
        val arg = args.optString(0)
        when (call.groupValues[1]) {
            "launch" -> launch(arg, args.optJSONObject(1))
            "tap" -> tap(arg)
            "back" -> @Suppress("DEPRECATION") screen!!.onBackPressed()
            else -> throw IllegalArgumentException("no method ${call.groupValues[1]}")
        }
        settle()
        report()
    }

    private fun launch(label: String, customObject: JSONObject?) {
        // Animations off, as a user may set them: Robolectric moves its clock on at each frame,
        // which the screen's spinner, animating endlessly, would never let rest.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A phone's height, so that a long paywall fits (Robolectric's default screen is 470dp high).
        RuntimeEnvironment.setQualifiers("+h800dp")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        @Suppress("UNCHECKED_CAST")
        val context = customObject?.let { PaywallLaunchContext(null, customObject = plain(it) as Map<String, Any>) }
        NamiCampaignManager.launch(main, label, { events += it }, context) {
            out.println("Paywall.launch -> " + if (it is LaunchCampaignResult.Failure) "failure ${it.error}" else "success")
        }
        val intent = shadowOf(main).nextStartedActivity ?: return
        screen = Robolectric.buildActivity(ComponentPaywallActivity::class.java, intent).setup().get()
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    /** Runs the main thread's work and lets the SDK's own threads (network, store) answer. */
    private fun settle() = repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }

    private fun root(): ViewRootForTest? = screen?.window?.decorView?.let(::composeRoot)

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun SemanticsNode.walk(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
        // Lays out what changed first: Robolectric draws no frames, which would lay it out.
        root()?.measureAndLayoutForTest()
        return root()?.semanticsOwner?.rootSemanticsNode?.walk()?.toList().orEmpty()
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun tap(label: String) {
        val node = nodes().firstOrNull { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: throw IllegalArgumentException("no button \"$label\"")
        val at = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        root()!!.view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        root()!!.view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, at.x, at.y, 0))
    }

    private fun report() {
        val shown = screen ?: return
        for (event in events) {
            out.println("event ${event.action} campaign=${event.campaignId} paywall=${event.paywallId}" +
                (event.sku?.let { " sku=${it.id}" } ?: "") + (event.deeplinkUrl?.let { " url=$it" } ?: ""))
        }
        events.clear()
        generateSequence { shadowOf(shown).nextStartedActivity }.forEach { out.println("opens ${it.action} ${it.dataString}") }
        if (shown.isFinishing) {
            out.println("screen closed")
            screen = null
            return
        }
        val nodes = nodes()
        out.println("screen texts ${nodes.flatMap { it.texts() }}")
        out.println("screen buttons ${nodes.filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.map { it.texts().joinToString(" ") }}")
        out.println("screen images ${nodes.mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() }}")
    }
}
