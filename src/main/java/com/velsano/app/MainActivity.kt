/*
 * Draws a confirmation dialog built from a UIConfirmRequest and a tappable one-line row that shows
 * a version string. The dialog reports confirm or cancel through one Boolean callback, and the row
 * only forwards taps to its onClick.
 */
package com.velsano.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.velsano.app.push.PushNotificationChannels
import com.velsano.app.push.PushPermissionPolicy
import com.velsano.app.push.PushPermissionSnapshot
import com.velsano.app.push.PushPermissionStatus
import com.velsano.app.push.PushPermissionStore
import com.velsano.app.push.PushRequestAction
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.velsano.app.auth.DevConfigStore
import com.velsano.app.auth.SessionStore
import com.velsano.app.auth.StoredSession
import com.velsano.app.auth.ui.LegalKind
import com.velsano.app.auth.ui.LoginScreen
import com.velsano.app.carrier.AliyunCarrierAuth
import com.velsano.app.bridge.BridgeDependencies
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.OpenURLRequest
import com.velsano.app.bridge.ChatLayoutPayload
import com.velsano.app.bridge.ZhiyaAndroidBridge
import androidx.lifecycle.Lifecycle
import com.velsano.app.ui.layer.NativeNearlyFullSheet
import com.velsano.app.ui.picker.NativeBottomPickerSheet
import androidx.compose.foundation.background
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONObject
import com.velsano.app.bridge.TextEditorResult
import com.velsano.app.bridge.parseTextEditorConfig
import com.velsano.app.webview.EmbeddedWebViewLayer
import androidx.compose.material3.OutlinedTextField
import com.velsano.app.h5runtime.H5HotUpdateScreen
import com.velsano.app.h5runtime.H5RuntimeController
import com.velsano.app.h5runtime.H5RuntimeSource
import com.velsano.app.privacy.ConsentLegalScreen
import com.velsano.app.privacy.PrivacyConsentGate
import com.velsano.app.privacy.PrivacyConsentStore
import com.velsano.app.push.PushRouteMapper
import com.velsano.app.ui.AppearancePreference
import com.velsano.app.ui.ZhiyaTheme
import com.velsano.app.ui.nav.MainTabView
import com.velsano.app.ui.nav.ModuleNavState
import com.velsano.app.ui.nav.SidebarModule
import com.velsano.app.ui.nav.SidebarModuleLayer
import com.velsano.app.ui.nav.SidebarUser
import com.velsano.app.ui.nav.launchRouteFor
import com.velsano.app.ui.nav.moduleOfRoute
import com.velsano.app.ui.notifications.NotificationInboxSheet
import com.velsano.app.webview.ZhiyaWebViewHost
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun UIConfirmDialog(
    request: UIConfirmRequest,
    onResult: (Boolean) -> Unit,
) {
    // Tapping outside or pressing back gives false, the same as Cancel; a blank message passes
    // null as the text slot, so only the title shows.
    AlertDialog(
        onDismissRequest = { onResult(false) },
        title = { Text(request.title) },
        text = request.message.takeIf { it.isNotBlank() }?.let {
            { Text(it) }
        },
        confirmButton = {
            TextButton(onClick = { onResult(true) }) {
                // A destructive request tints the confirm label with the theme's error color,
                // otherwise primary.
                Text(
                    text = request.confirmLabel,
                    color = if (request.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { onResult(false) }) {
                Text(request.cancelLabel)
            }
        },
    )
}

@Composable
private fun H5DebugVersionEntry(
    version: String,
    onClick: () -> Unit,
) {
    // The first padding comes before clip and clickable, so it spaces the row from content above
    // without joining the rounded tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The version is passed as the format argument of h5_debug_version_entry, and maxLines
        // keeps it on one line.
        Text(
            text = stringResource(R.string.h5_debug_version_entry, version),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** 主界面：隐私同意 → 登录 → 侧边栏 + H5 WebView，并承接 JS bridge 的原生能力。 */
class MainActivity : ComponentActivity() {
    var pendingLaunchRoute by mutableStateOf<String?>(null)
    var chatHostReady = false
    private val sessionState = mutableStateOf<StoredSession?>(null)
    private val pendingAgentHandoffs = mutableListOf<String>()
    private var confirmRequest by mutableStateOf<UIConfirmRequest?>(null)
    private var inboxHighlight by mutableStateOf<Long?>(null)
    private var inboxOpen by mutableStateOf(false)
    private var textEditorRequest by mutableStateOf<TextEditorRequest?>(null)
    private var embeddedPage by mutableStateOf<OpenURLRequest?>(null)
    private val presentedPages = mutableStateListOf<PresentedPage>()
    private val presentedSheets = mutableStateListOf<PresentedSheet>()
    private val presentedPickers = mutableStateListOf<PresentedPicker>()
    private var nextLayerId = 0
    private var sidebarOpen by mutableStateOf(false)
    private var layoutRevision = 0
    private var mainBridge: ZhiyaAndroidBridge? = null
    private var selectedModule by mutableStateOf(SidebarModule.Agent)
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // An interrupted dialog gives an empty map, which grants nothing.
        permissionCallback?.invoke(result.isNotEmpty() && result.values.all { it })
        permissionCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ZhiyaApplication
        AppearancePreference.init(this)
        routeIntent(intent)
        sessionState.value = app.sessionStore.read()
        lifecycleScope.launch { observeSession(app, pendingAgentHandoffs, this@MainActivity, sessionState) }
        setContent { ZhiyaTheme { Root(app) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routeIntent(intent)
    }

    /** 深链与推送点击：解析出的路由切到所属模块。 */
    private fun routeIntent(intent: Intent?) {
        val route = intent?.data?.let { DeepLinkRouter.parseRoute(it) }
            ?: intent?.let {
                PushRouteMapper.fromExtras(
                    it.getStringExtra(PushRouteMapper.EXTRA_ROUTE),
                    it.getStringExtra(PushRouteMapper.EXTRA_ROUTE_PARAMS),
                    it.getStringExtra(PushRouteMapper.EXTRA_NOTIFICATION_ID),
                )
            }
            ?: return
        pendingLaunchRoute = route
        selectedModule = moduleOfRoute(route)
    }

    @Composable
    private fun Root(app: ZhiyaApplication) {
        val consent = remember { PrivacyConsentStore(this) }
        var granted by remember { mutableStateOf(consent.isGranted()) }
        val apiBaseURL = remember { DevConfigStore(this).effectiveApiBaseURL() }
        var legal by remember { mutableStateOf<LegalKind?>(null) }
        var hotUpdateOpen by remember { mutableStateOf(false) }
        val session = sessionState.value
        when {
            !granted -> PrivacyConsentGate(apiBaseURL, onAgree = { consent.grant(); granted = true }, onExit = { finish() })
            legal != null -> ConsentLegalScreen(legal!!, apiBaseURL) { legal = null }
            hotUpdateOpen -> H5HotUpdateScreen(onBack = { hotUpdateOpen = false })
            session == null -> Column(Modifier.fillMaxSize()) {
                LoginScreen(DevConfigStore(this@MainActivity).effectiveApiBaseURL(), SessionStore.defaultEnvironment, remember { AliyunCarrierAuth(this@MainActivity, "") }, onSignedIn = { app.sessionStore.save(it) }, onLegal = { legal = it }, onOpenHotUpdate = { hotUpdateOpen = true })
            }
            else -> MainTabView(
                user = SidebarUser(session.nickname.ifBlank { session.phoneMasked }, session.phoneMasked),
                selectedModule = selectedModule,
                sidebarOpen = sidebarOpen,
                onModuleSelected = { selectedModule = it; sidebarOpen = false },
                onSidebarOpenChange = { sidebarOpen = it },
            ) {
                Column(Modifier.fillMaxSize()) {
                    val source = remember { H5RuntimeController.freeze(this@MainActivity) }
                    SidebarModuleLayer(SidebarModule.values().toList(), selectedModule, { module -> ModulePage(app, session, module, source) }, Modifier.weight(1f))
                    H5DebugVersionEntry(source.versionLabel) { hotUpdateOpen = true }
                }
            }
        }
        if (session != null) PresentedLayers(app)
        embeddedPage?.let { page ->
            EmbeddedWebViewLayer(page.url, page.chromeMode, onDismiss = { embeddedPage = null }, onRequestMediaPermissions = mediaPermissionRequester(this@MainActivity), modifier = Modifier.fillMaxSize())
        }
        textEditorRequest?.let { request ->
            var text by remember(request) { mutableStateOf(request.config.text) }
            fun finish(submitted: Boolean) {
                textEditorRequest = null
                request.resolve(TextEditorResult(submitted, if (submitted) text else request.config.text).toPayload())
            }
            AlertDialog(
                onDismissRequest = { finish(false) },
                title = { Text(request.config.title) },
                text = {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { value -> text = request.config.maxLength?.let { value.take(it) } ?: value },
                        placeholder = { Text(request.config.placeholder) },
                    )
                },
                confirmButton = { TextButton(onClick = { finish(true) }) { Text(request.config.confirmLabel) } },
                dismissButton = { TextButton(onClick = { finish(false) }) { Text("取消") } },
            )
        }
        confirmRequest?.let { request ->
            UIConfirmDialog(request) { ok -> confirmRequest = null; request.resolve(ok) }
        }
        if (inboxOpen && session != null) {
            NotificationInboxSheet(
                session = session,
                highlightId = inboxHighlight,
                onDismiss = { inboxOpen = false },
                onConsumed = { handoffToAgent(it) },
                refreshSession = { reloadSession(app, this@MainActivity) },
            )
        }
    }

    /** 一个模块的页面：标题条（侧边栏、返回、标题）与该模块自己的 WebView，路由变了就重建。 */
    @Composable
    private fun ModulePage(app: ZhiyaApplication, session: StoredSession, module: SidebarModule, source: H5RuntimeSource) {
        val nav = remember { ModuleNavState(module.title) }
        var page by remember { mutableStateOf<WebViewRef?>(null) }
        val dependencies = remember {
            bridgeDependencies(app, module).copy(
                onNavigationTitleChange = { nav.title = it },
                onNavigationBackButtonVisible = { nav.backVisible = it },
                onNavigationBarHidden = { nav.barHidden = it },
            )
        }
        Column(Modifier.fillMaxSize()) {
            if (!nav.barHidden) Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { sidebarOpen = true }, content = MainActivityIcons.menuIcon)
                if (nav.backVisible) IconButton(onClick = { page?.webView?.goBack() }, content = MainActivityIcons.backIcon)
                Text(nav.title, style = MaterialTheme.typography.titleMedium)
            }
            val context = bridgeContext(session, module)
            key(context.initialRoute) {
                ZhiyaWebViewHost(context, dependencies, AppConfig.h5EntryUrl(this@MainActivity, source), Modifier.weight(1f)) { webView, bridge ->
                    page = WebViewRef(webView, bridge)
                    if (module == SidebarModule.Agent) {
                        // A new Agent page has not told us it is ready yet.
                        mainBridge = bridge
                        chatHostReady = false
                    }
                }
            }
        }
    }

    /** presentation.open 打开的页面层、近全屏 sheet 与底部 picker，后开的盖在上面。 */
    @Composable
    private fun PresentedLayers(app: ZhiyaApplication) {
        val entryUrl = AppConfig.h5EntryUrl(this, H5RuntimeController.source())
        presentedPages.forEach { page ->
            key(page.id) {
                DisposableEffect(page) { PresentedPageDisposer(page) }
                Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
                    if (!page.barHidden) Row(verticalAlignment = Alignment.CenterVertically) {
                        if (page.backVisible) IconButton(onClick = { presentedPages.remove(page) }, content = MainActivityIcons.backIcon)
                        Text(page.title, style = MaterialTheme.typography.titleMedium)
                    }
                    ZhiyaWebViewHost(page.context, page.dependencies, entryUrl, Modifier.weight(1f)) { webView, bridge ->
                        page.webView = webView
                        page.bridge = bridge
                    }
                }
            }
        }
        presentedSheets.forEach { sheet ->
            key(sheet.id) {
                DisposableEffect(sheet) { PresentedSheetDisposer(sheet) }
                NativeNearlyFullSheet(onDismiss = { presentedSheets.remove(sheet) }) {
                    ZhiyaWebViewHost(sheet.context, sheet.dependencies, entryUrl, Modifier.fillMaxSize()) { webView, bridge ->
                        sheet.webView = webView
                        sheet.bridge = bridge
                    }
                }
            }
        }
        presentedPickers.forEach { picker ->
            key(picker.id) {
                DisposableEffect(picker) { PresentedPickerDisposer(picker) }
                NativeBottomPickerSheet(picker.compact, onDismiss = { presentedPickers.remove(picker) }) {
                    ZhiyaWebViewHost(picker.context, picker.dependencies, entryUrl, Modifier.fillMaxSize()) { webView, bridge ->
                        picker.webView = webView
                        picker.bridge = bridge
                    }
                }
            }
        }
    }

    private fun layerContext(body: JSONObject, mode: String) = bridgeContext(sessionState.value, selectedModule).copy(
        initialRoute = body.optString("route"),
        pageLayerContextJSON = body.optJSONObject("context")?.toString(),
        hostPresentationMode = mode,
        hideWebChrome = true,
    )

    private fun layerDependencies(app: ZhiyaApplication, context: NativeBridgeContext, close: () -> Unit): BridgeDependencies =
        bridgeDependencies(app).copy(currentContext = { context }, onNavigationClose = close)

    private fun closeTopLayer() {
        when {
            presentedPickers.isNotEmpty() -> presentedPickers.removeAt(presentedPickers.lastIndex)
            presentedSheets.isNotEmpty() -> presentedSheets.removeAt(presentedSheets.lastIndex)
            presentedPages.isNotEmpty() -> presentedPages.removeAt(presentedPages.lastIndex)
        }
    }

    private fun bridgeContext(session: StoredSession?, module: SidebarModule) = NativeBridgeContext(
        userID = session?.userId.orEmpty(),
        environment = session?.environment ?: SessionStore.defaultEnvironment,
        bridgeVersion = "1",
        apiBaseURL = session?.apiBaseURL ?: DevConfigStore(this).effectiveApiBaseURL(),
        accessToken = session?.accessToken.orEmpty(),
        sentryDsn = "",
        hasNativeInputBar = false,
        nativeNotificationInbox = true,
        initialRoute = launchRouteFor(module, pendingLaunchRoute),
        sidebarModuleRoute = module.route,
        anonymousId = DeviceIdentifier.anonymousId(this),
        appAppearance = AppearancePreference.current(this),
        resolvedAppAppearance = AppearancePreference.resolvedNow(),
    )

    private fun bridgeDependencies(app: ZhiyaApplication, module: SidebarModule = selectedModule): BridgeDependencies = BridgeDependencies(
        currentContext = { bridgeContext(sessionState.value, module) },
        onAuthLogout = { app.pushSync.logout() },
        // A refresh the server refuses clears the session, which is a failure for the page.
        onAuthRefresh = { runBlocking(Dispatchers.IO) { runCatching { refreshSession(app, module) }.getOrNull() }?.takeIf { sessionState.value != null } },
        onSidebarOpen = { sidebarOpen = true },
        onChatHostReady = {
            chatHostReady = true
            pendingAgentHandoffs.forEach { mainBridge?.pushEvent("navigation.handoffToAgent", it) }
            pendingAgentHandoffs.clear()
        },
        onHandoffToAgent = { body -> handoffToAgent(body.toString()) },
        onChatLayoutRequest = { ChatLayoutPayload.build(0.0, ++layoutRevision) },
        onSystemReport = { Log.w("ZhiyaBridge", "system.report $it") },
        onLogSend = { Log.i("ZhiyaBridge", "log.send $it") },
        onLifecycleQueryPhase = { if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) "show" else "hide" },
        onOpenNotificationInbox = { id -> inboxHighlight = id; inboxOpen = true },
        onSetAppAppearance = { AppearancePreference.set(this, it) },
        onGetAppAppearance = { AppearancePreference.current(this) to AppearancePreference.resolvedNow() },
        onUIConfirm = { body, resolve ->
            confirmRequest = UIConfirmRequest(
                body.optString("title"), body.optString("message"),
                body.optString("confirmLabel").ifBlank { "确定" }, body.optString("cancelLabel").ifBlank { "取消" },
                body.optBoolean("destructive"), resolve,
            )
        },
        onPresentationOpen = { body ->
            val page = PresentedPage(++nextLayerId, selectedModule, layerContext(body, "full-page"), body.optString("title"))
            page.dependencies = layerDependencies(app, page.context) { presentedPages.remove(page) }.copy(
                onNavigationTitleChange = { page.title = it },
                onNavigationBackButtonVisible = { page.backVisible = it },
                onNavigationBarHidden = { page.barHidden = it },
            )
            page.barHidden = false
            page.backVisible = true
            presentedPages += page
        },
        onPresentationOpenSheet = { body ->
            val sheet = PresentedSheet(++nextLayerId, selectedModule, layerContext(body, "nearly-full-sheet"))
            sheet.dependencies = layerDependencies(app, sheet.context) { presentedSheets.remove(sheet) }
            presentedSheets += sheet
        },
        onPresentationOpenPicker = { body ->
            val picker = PresentedPicker(++nextLayerId, selectedModule, body.optBoolean("compact"), layerContext(body, "bottom-picker")) { presentedPages.lastOrNull()?.bridge }
            picker.dependencies = layerDependencies(app, picker.context) { presentedPickers.remove(picker) }
            presentedPickers += picker
        },
        onPresentationClose = { closeTopLayer() },
        onGetNotificationStatus = { notificationStatus().wire },
        onOpenNotificationSettings = { openNotificationSettings() },
        onRequestNotificationAuthorization = { reply ->
            val status = notificationStatus()
            fun answer() = notificationStatus().let { reply(JSONObject().put("status", it.wire).put("granted", it == PushPermissionStatus.Enabled)) }
            when (PushPermissionPolicy.requestAction(status, Build.VERSION.SDK_INT)) {
                PushRequestAction.RequestRuntime -> {
                    PushPermissionStore(this).markRuntimeRequested()
                    requestMediaPermissions(listOf(Manifest.permission.POST_NOTIFICATIONS)) { answer() }
                }
                PushRequestAction.OpenSettings -> {
                    if (status != PushPermissionStatus.Enabled) openNotificationSettings()
                    answer()
                }
            }
        },
        onUIOpenTextEditor = { body, resolve -> textEditorRequest = TextEditorRequest(parseTextEditorConfig(body), resolve) },
        onOpenURL = { request ->
            if (request.presentation == "system") {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url))) }.isSuccess
            } else {
                embeddedPage = request
                true
            }
        },
        onOpenFile = { request, respond ->
            // An embedded web page opens in the in-app layer; files and authenticated opens are downloaded.
            if (request.presentation == "embedded" && !request.withAuth) {
                embeddedPage = request
                respond(true)
            } else lifecycleScope.launch { openEmbeddedFile(this@MainActivity, request, sessionState.value?.accessToken, request.withAuth, respond) }
        },
    )

    /** 交给 Agent 模块的聊天页；聊天页就绪前先排队。 */
    private fun handoffToAgent(body: String) {
        clearNativeLayers()
        selectedModule = SidebarModule.Agent
        if (chatHostReady) mainBridge?.pushEvent("navigation.handoffToAgent", body) else pendingAgentHandoffs += body
    }

    private fun notificationStatus(): PushPermissionStatus {
        val manager = getSystemService(NotificationManager::class.java)!!
        val channel = manager.getNotificationChannel(PushNotificationChannels.SERVICE_CHANNEL_ID)
        return PushPermissionPolicy.status(
            PushPermissionSnapshot(
                sdkInt = Build.VERSION.SDK_INT,
                runtimeGranted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
                appNotificationsEnabled = manager.areNotificationsEnabled(),
                serviceChannelBlocked = channel?.importance == NotificationManager.IMPORTANCE_NONE,
                requestedBefore = PushPermissionStore(this).hasRequestedRuntime(),
            ),
        )
    }

    private fun openNotificationSettings(): Boolean = runCatching {
        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }.isSuccess

    fun requestMediaPermissions(permissions: List<String>, onResult: (Boolean) -> Unit) {
        permissionCallback = onResult
        permissionLauncher.launch(permissions.toTypedArray())
    }

    fun clearNativeLayers() {
        confirmRequest = null
        textEditorRequest = null
        embeddedPage = null
        presentedPickers.clear()
        presentedSheets.clear()
        presentedPages.clear()
        inboxOpen = false
    }

    fun downloadFileToCache(url: String, token: String?): File {
        val connection = URL(url).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            val file = File(cacheDir, url.substringAfterLast('/').substringBefore('?').ifBlank { "download" })
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } finally {
            connection.disconnect()
        }
    }

    fun openDownloadedFile(file: File): Boolean {
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }

    suspend fun refreshSession(app: ZhiyaApplication, initialNativeTab: SidebarModule): NativeBridgeContext =
        refreshSession(app, this, pendingAgentHandoffs, sessionState, initialNativeTab)

    companion object {
        /** 用 refresh token 换新会话并写回存储；返回给 bridge 的上下文跟随新会话。 */
        suspend fun refreshSession(
            app: ZhiyaApplication,
            activity: MainActivity,
            pendingAgentHandoffs: List<String>,
            sessionState: MutableState<StoredSession?>,
            initialNativeTab: SidebarModule,
        ): NativeBridgeContext {
            val refreshed = app.sessionAuth.refresh(app.sessionStore.snapshot())?.session
            sessionState.value = refreshed ?: app.sessionStore.read()
            return activity.bridgeContext(sessionState.value, initialNativeTab)
        }
    }
}
