/*
 * Compose UI for signing in, plus a full-width button and a legal-document WebView that it uses.
 * LoginScreen keeps a route (Welcome, Phone, Code, Password, Developer, Legal) and an AuthUiState
 * in remembered state. Button handlers call AuthApi through run, which raises the loading flag and
 * turns AuthApiException into the message line. finish turns a verification result into a
 * StoredSession for onSignedIn or an error message. The Developer route overrides the API base URL
 * through DevConfigStore, and because api is remembered with baseURL as its key, a new AuthApi is
 * built whenever that URL changes.
 */
package com.velsano.app.auth.ui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.app.Activity
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.velsano.app.AppConfig
import com.velsano.app.auth.AuthCountries
import com.velsano.app.auth.DevConfigStore
import com.velsano.app.carrier.CarrierAuth
import com.velsano.app.carrier.CarrierAuthResult
import com.velsano.app.auth.AuthApi
import com.velsano.app.auth.AuthApiContract
import com.velsano.app.auth.AuthApiException
import com.velsano.app.auth.StoredSession
import com.velsano.app.bridge.NativeBridgeContext
import kotlinx.coroutines.launch

/** 主操作按钮：占满宽度的实心按钮。 */
@Composable
fun AuthFilledButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        Text(text)
    }
}

/** 法律文档 WebView：加载内置 H5 入口，由 [bridge] 的 initialRoute 选中文档页。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LegalDocumentWebView(context: Context, bridge: NativeBridgeContext, modifier: Modifier = Modifier) {
    // The client receives the same entry URL the view loads, together with the bridge and the
    // outer context.
    val entryUrl = AppConfig.h5EntryUrl(context)
    // factory runs only when the view is first created, and no update block is given, so later
    // changes to entryUrl or bridge do not reload the page.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript is needed for the built-in H5 entry. The lint warning about it is
                // suppressed on the function.
                settings.javaScriptEnabled = true
                webViewClient = LegalDocumentWebViewClient(entryUrl, bridge, context)
                loadUrl(entryUrl)
            }
        },
    )
}

/**
 * 登录：欢迎页（一键登录不可用时直接走手机号）→ 手机号（国家/地区与协议勾选）→ 验证码或密码。
 * 法律文档由 [onLegal] 打开，成功后交出会话。
 */
@Composable
fun LoginScreen(
    apiBaseURL: String,
    environment: String,
    carrierAuth: CarrierAuth,
    onSignedIn: (StoredSession) -> Unit,
    onLegal: (LegalKind) -> Unit,
    onOpenHotUpdate: () -> Unit,
) {
    // The cast throws ClassCastException if the screen is hosted in a context that is not an
    // Activity. Carrier sign-in needs the activity.
    val activity = LocalContext.current as Activity
    val devConfig = remember { DevConfigStore(activity) }
    // baseURL starts from the caller's value and changes only on the Developer route.
    var baseURL by remember { mutableStateOf(apiBaseURL) }
    // Keyed on baseURL, so saving or restoring an endpoint builds a fresh AuthApi on the next
    // composition.
    val api = remember(baseURL) { AuthApi(baseURL) }
    val scope = rememberCoroutineScope()
    var route by remember { mutableStateOf<LoginRoute>(LoginRoute.Welcome) }
    var state by remember { mutableStateOf(AuthUiState()) }
    val country = state.country
    var pickingCountry by remember { mutableStateOf(false) }
    // One field is shared by the code, password and developer-URL inputs. It is cleared before
    // entering Code or Password and filled with the saved override before entering Developer.
    var credential by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    // isLoading is set and message cleared before launching, so buttons that check isLoading
    // disable at once. Only AuthApiException is caught and shown. finally clears isLoading on
    // success and failure alike, copying the state as it is then, so field edits made meanwhile
    // survive. The composition scope is cancelled when the screen leaves composition, which also
    // cancels a pending call.
    fun run(block: suspend () -> Unit) {
        state = state.copy(isLoading = true)
        message = null
        scope.launch {
            try {
                block()
            } catch (e: AuthApiException) {
                message = e.message
            } finally {
                state = state.copy(isLoading = false)
            }
        }
    }

    // Success stores the baseURL and environment in effect at this moment. For example, after a
    // developer override, the session points at the overridden endpoint. Invalid only shows its
    // message and keeps the current route.
    fun finish(result: AuthApiContract.SmsVerifyResult) = when (result) {
        is AuthApiContract.SmsVerifyResult.Success -> onSignedIn(
            StoredSession(result.userId, result.accessToken, result.refreshToken, baseURL, environment, result.phoneMasked, result.nickname),
        )
        is AuthApiContract.SmsVerifyResult.Invalid -> message = result.message
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        when (val current = route) {
            // If carrier sign-in is not configured, tapping goes straight to phone entry without a
            // network call.
            LoginRoute.Welcome -> AuthFilledButton(welcomePrimaryActionTitle(carrierAuth.isConfigured()), enabled = !state.isLoading) {
                if (!carrierAuth.isConfigured()) {
                    route = LoginRoute.Phone
                } else run {
                    // Success signs in with the carrier token. Failed shows its message and falls
                    // back to phone entry. SwitchAccount falls back without a message. Cancelled
                    // leaves the welcome screen unchanged.
                    when (val result = carrierAuth.fetchCarrierToken(activity)) {
                        is CarrierAuthResult.Success -> finish(api.submitCarrierSignIn(result.carrierToken))
                        is CarrierAuthResult.Failed -> { message = result.message; route = LoginRoute.Phone }
                        CarrierAuthResult.SwitchAccount -> route = LoginRoute.Phone
                        CarrierAuthResult.Cancelled -> Unit
                    }
                }
            }
            LoginRoute.Phone -> {
                TextButton(onClick = { pickingCountry = true }) { Text("${country.name} ${country.code}") }
                DropdownMenu(expanded = pickingCountry, onDismissRequest = { pickingCountry = false }) {
                    AuthCountries.all.forEach { option ->
                        DropdownMenuItem(text = { Text("${option.name} ${option.code}") }, onClick = { state = state.copy(country = option); pickingCountry = false })
                    }
                }
                OutlinedTextField(
                    value = state.phone,
                    onValueChange = { state = state.copy(phone = sanitizePhone(it, country.expectedLengths.last)) },
                    label = { Text("手机号") },
                    supportingText = state.phoneValidationHint?.let { hint -> { Text(hint) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = state.agreed, onCheckedChange = { state = state.copy(agreed = it) })
                    Text("我已阅读并同意")
                }
                // The tap handler checks agreement first and length second, each with its own
                // message, before any network call.
                AuthFilledButton("获取验证码", enabled = state.phoneSubmitEnabled && !state.isLoading) {
                    if (!state.agreed) {
                        message = "请先阅读并同意用户协议与隐私政策"
                    } else if (state.phone.length !in country.expectedLengths) {
                        message = "请输入正确的手机号码"
                    } else run {
                        // Clearing the credential before switching routes keeps an old code or
                        // password from carrying over.
                        credential = ""
                        // The server picks the second step. SmsCode sends a code and opens Code,
                        // while ReviewPassword opens Password without sending an SMS. If
                        // sendSmsCode throws, the route is not assigned and the error shows
                        // through run.
                        route = when (api.requestPhoneChallenge(country.code, state.phone)) {
                            AuthApiContract.VerificationMethod.SmsCode -> {
                                api.sendSmsCode(country.code, state.phone)
                                message = codeSentText(country.dialCodeDigits, AuthApiContract.maskPhone(state.phone))
                                // The route keeps the phone and country code, so later edits on
                                // the phone screen do not change what is verified.
                                LoginRoute.Code(state.phone, country.code)
                            }
                            AuthApiContract.VerificationMethod.ReviewPassword -> LoginRoute.Password(state.phone, country.code)
                        }
                    }
                }
            }
            is LoginRoute.Code -> {
                OutlinedTextField(value = credential, onValueChange = { credential = sanitizeCode(it) }, label = { Text("验证码") }, modifier = Modifier.fillMaxWidth())
                // sanitizeCode filters the input, and login enables only at exactly six
                // characters.
                AuthFilledButton("登录", enabled = credential.length == 6 && !state.isLoading) {
                    run { finish(api.verifySmsCode(current.countryCode, current.phone, credential)) }
                }
            }
            is LoginRoute.Password -> {
                // Passwords are taken as typed, with no filtering.
                OutlinedTextField(value = credential, onValueChange = { credential = it }, label = { Text("密码") }, modifier = Modifier.fillMaxWidth())
                AuthFilledButton("登录", enabled = credential.isNotEmpty() && !state.isLoading) {
                    run { finish(api.verifyPhoneCredential(current.countryCode, current.phone, credential)) }
                }
            }
            LoginRoute.Developer -> {
                OutlinedTextField(value = credential, onValueChange = { credential = it }, label = customApiLabel, modifier = Modifier.fillMaxWidth())
                // Saving runs without run, so there is no loading flag and no network call.
                // baseURL is read back from effectiveApiBaseURL rather than from the typed text,
                // so it follows whatever DevConfigStore resolves.
                AuthFilledButton("保存", enabled = credential.isNotBlank()) {
                    devConfig.setApiBaseURLOverride(credential.trim())
                    baseURL = devConfig.effectiveApiBaseURL()
                    route = LoginRoute.Phone
                }
                // Passing null drops the override, and baseURL is then re-read from the store's
                // effective value.
                TextButton(onClick = { devConfig.setApiBaseURLOverride(null); baseURL = devConfig.effectiveApiBaseURL(); route = LoginRoute.Phone }, content = restoreEndpointLabel)
                TextButton(onClick = onOpenHotUpdate, content = openH5Label)
            }
            is LoginRoute.Legal -> route = LoginRoute.Phone
        }
        // The developer entry appears only on the Phone route and preloads the current override,
        // or an empty string.
        if (route == LoginRoute.Phone) TextButton(onClick = { credential = devConfig.apiBaseURLOverride().orEmpty(); route = LoginRoute.Developer }, content = devConfigLabel)
        message?.let { Text(it) }
        // A link for every LegalKind is shown under every route.
        LegalKind.entries.forEach { kind -> TextButton(onClick = { onLegal(kind) }) { Text(kind.title) } }
    }
}
