/*
 * Drives MainActivity and the sidebar module layer under Robolectric, and checks what is on screen
 * through Compose semantics rather than view ids. roots() reaches every window registered with
 * WindowManagerGlobal, nodes() flattens each unmerged semantics tree in pre-order, and labels()
 * reduces a node to its texts and content descriptions. tap() and type() invoke semantics actions
 * found that way and then idle the main looper. Each test gets its own StubBackend, stopped after
 * it, and most tests store consent or a session before launching. tap() throws when nothing
 * matches, so tests wait for a label before tapping one that may appear late.
 */
package com.velsano.app

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velsano.app.auth.ui.LegalKind
import com.velsano.app.auth.StoredSession
import com.velsano.app.privacy.PrivacyConsentStore
import com.velsano.app.ui.nav.SidebarModule
import com.velsano.app.ui.nav.SidebarModuleLayer
import com.velsano.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What the user sees and taps, read from the Compose semantics of every window. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * Started at construction, and JUnit builds a new instance for each test, so every test talks
     * to a fresh server on its own free port with fresh in-memory state.
     */
    private val backend = StubBackend().start()
    /**
     * A getter, so each use reads the current Robolectric application; the cast throws if that
     * application is not a ZhiyaApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ZhiyaApplication

    @After
    fun stop() = backend.stop()

    /**
     * Reads the window list by reflection so that windows outside the activity's decor view, such
     * as dialogs, are searched too; it throws if WindowManagerGlobal has no getInstance method or
     * mViews field.
     */
    private fun roots(): List<ViewRootForTest> {
        // Depth-first; a view that is a ViewRootForTest is taken as it is, and its children are
        // not searched.
        fun collect(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
            else -> emptyList()
        }
        // getInstance is static, so it is invoked with a null receiver.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return views.flatMap { collect(it) }
    }

    private fun nodes(): List<SemanticsNode> {
        // Pre-order: a node comes before its children, and siblings keep their semantics order.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        // In the unmerged tree a button's text can sit on a child node, which is why tap() also
        // checks direct children.
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Text and content descriptions, so icon buttons count by their label. */
    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(): List<String> = nodes().flatMap(::labels)

    /**
     * Matches by substring, so the start of a longer message is enough; on timeout the error lists
     * every label then on screen.
     */
    private fun waitForText(text: String) =
        waitFor({ "\"$text\" not shown; screen: ${texts()}" }) { texts().any { it.contains(text) } }

    /**
     * Unlike waitForText, the label must equal text exactly, on the clickable node itself or on
     * one direct child; deeper descendants are not checked.
     */
    private fun tap(text: String) {
        // last takes the latest match in pre-order, favouring nested clickable nodes and later
        // roots; it throws NoSuchElementException when nothing matches.
        val node = nodes().last { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && (text in labels(n) || n.children.any { text in labels(it) })
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Runs the recomposition and main-thread work the click posted; work on other threads
        // still needs waitFor.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun consentIsAskedOnceAndDisagreeOffersToContinueReading() {
        // No consent is stored yet, so this first launch shows the prompt.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForText("同意并继续")
        tap("不同意")
        waitForText("继续阅读")
        tap("继续阅读")
        // tap() would throw here unless the agree button is back on screen after 继续阅读.
        tap("同意并继续")
        waitForText("手机号登录")
        assertTrue(PrivacyConsentStore(app).isGranted())
        // A second launch in the same test reads the consent stored by the first.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        // texts() covers every window, the first activity's included, so this also checks that the
        // first prompt closed.
        assertFalse(texts().contains("同意并继续"))
    }

    /**
     * findWebView gives null when no main page is shown, as after logout, so callers store a
     * session first or the !! throws.
     */
    private fun startMainBridge() = bridgeOf(findWebView(startMainActivity().window.decorView)!!)

    /**
     * The bridge message shape: a request id, a method name and a JSON payload, here empty.
     */
    private val openInbox = """{"id":"1","name":"chat.openNotificationInbox","payload":{}}"""

    @Test
    fun inboxListsAndClearsAllAfterConfirmation() {
        val (access) = signIn(app, backend)
        val bridge = startMainBridge()
        // An expired access token is refreshed once and the list loads with the new one.
        backend.expire(access)
        bridge.postMessage(openInbox)
        // The clear-all action shows only over a fetched, non-empty list.
        waitForText("全部清除")
        assertTrue(app.sessionStore.read()?.accessToken != access)
        tap("全部清除")
        waitForText("清除全部通知")
        tap("确认全部清除")
        waitForText("暂无通知")
        // The confirmation reached the backend's dismiss-all, which empties its in-memory list.
        assertTrue(backend.notifications.isEmpty())
    }

    @Test
    fun inboxShowsTheErrorWhileTheServerIsUnreachableAndRetryLoadsTheList() {
        // A server started and stopped at once gives an address that refuses connections; signIn
        // stores it as the session's API address while the tokens come from the live backend.
        val down = StubBackend().start().apply { stop() }
        val (access, refresh) = signIn(app, backend, down.baseURL)
        val bridge = startMainBridge()
        bridge.postMessage(openInbox)
        waitForText("加载失败")
        // The server is reachable again under the same tokens; only the retry button reloads.
        app.sessionStore.save(StoredSession("u1", access, refresh, backend.baseURL, "release"))
        ShadowLooper.idleMainLooper()
        assertTrue(texts().contains("加载失败"))
        tap("重试")
        waitForText("全部清除")
    }

    /**
     * Sets the text of the first editable node in pre-order across all windows, so each call
     * relies on the intended field being the first one on screen at that moment.
     */
    private fun type(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun smsLoginRejectsAnInvalidPhoneThenSignsInAtTheSavedAddress() {
        // Consent is stored up front so the launch skips the prompt.
        PrivacyConsentStore(app).grant()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForText("手机号登录")
        tap("手机号登录")
        // The address saved in 开发配置 outlasts a visit to a legal page.
        tap("开发配置")
        // Points the app at this test's backend; the code lookup at the end only works if the SMS
        // request reached it.
        type(backend.baseURL)
        tap("保存")
        tap(LegalKind.entries.first().title)
        tap("返回")
        waitForText("手机号登录")
        tap("手机号登录")
        type("13800138000")
        // Tapped before the agreement box is ticked, so the agreement prompt is expected.
        tap("获取验证码")
        waitForText("请先阅读并同意")
        // The first toggleable node in pre-order is clicked directly through its OnClick action.
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        type("138001")
        waitForText("请输入正确的手机号码")
        type("13800138000")
        tap("获取验证码")
        waitForText("验证码已发送至")
        // The backend records each code it sends under the phone; getValue throws if the request
        // never reached this server.
        type(backend.smsCodes.getValue("13800138000"))
        tap("登录")
        waitFor { app.sessionStore.read() != null }
        // The backend names a user "u-" plus the phone, so 13800138000 signs in as u-13800138000.
        assertTrue(app.sessionStore.read()?.userId == "u-13800138000")
    }

    @Test
    fun modulePagesOpenWhenPickedAndDrawTheBarTheirPagesAskFor() {
        signIn(app, backend)
        val decor = startMainActivity().window.decorView
        tap("简历")
        // The module page opens in a second WebView, which can appear only after background work.
        waitFor { webViews(decor).size == 2 }
        val resume = webViews(decor)[1]
        val bridge = bridgeOf(resume)
        fun post(json: String) = bridge.postMessage(json).also { ShadowLooper.idleMainLooper() }
        post("""{"id":"1","name":"navigation.setTitle","payload":{"title":"我的简历"}}""")
        waitForText("我的简历")
        assertFalse(texts().contains("返回"))
        post("""{"id":"2","name":"navigation.setBackButtonVisible","payload":{"visible":true}}""")
        // Makes the shadow report history, so the back tap has a page to go back to.
        shadowOf(resume).setCanGoBack(true)
        tap("返回")
        assertTrue(shadowOf(resume).goBackInvocations == 1)
        post("""{"id":"3","name":"navigation.setBarHidden","payload":{"hidden":true}}""")
        assertFalse(texts().contains("我的简历"))

        // A presented page shows its back arrow when it opens, until the page hides it.
        post("""{"id":"4","name":"presentation.open","payload":{"kind":"pageLayer","route":"/resume/edit","presentation":"fullPage","title":"编辑"}}""")
        waitForText("编辑")
        assertTrue(texts().contains("返回"))
        // The third WebView belongs to the layer; it hides the arrow through its own bridge, not
        // the module page's.
        bridgeOf(webViews(decor)[2]).postMessage("""{"id":"5","name":"navigation.setBackButtonVisible","payload":{"visible":false}}""")
        ShadowLooper.idleMainLooper()
        assertFalse(texts().contains("返回"))
    }

    @Test
    fun aTapOnTheShownModuleNeverReachesAHiddenOne() {
        var hiddenTaps = 0
        // Compose state, so setting it below recomposes the layer.
        var selected by mutableStateOf(SidebarModule.Agent)
        // A bare ComponentActivity holds only the layer under test, without MainActivity's
        // screens.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Only Agent gets content, a full-size clickable box, and Resume draws nothing, so any
            // counted tap must have reached the Agent page.
            SidebarModuleLayer(listOf(SidebarModule.Agent, SidebarModule.Resume), selected, { module ->
                if (module == SidebarModule.Agent) Box(Modifier.fillMaxSize().clickable { hiddenTaps++ })
            })
        }
        ShadowLooper.idleMainLooper()
        selected = SidebarModule.Resume
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        // A raw down and up at the centre of the window, inside Agent's full-size box; obtain
        // takes down time, event time, action, x, y and meta state.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, root.width / 2f, root.height / 2f, 0))
        }
        ShadowLooper.idleMainLooper()
        assertEquals(0, hiddenTaps)
    }
}
