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
import com.velsano.app.AppConfig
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
    val entryUrl = AppConfig.h5EntryUrl(context)
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                webViewClient = LegalDocumentWebViewClient(entryUrl, bridge, context)
                loadUrl(entryUrl)
            }
        },
    )
}

/** 手机号验证码登录：发送验证码、校验并交出会话；法律文档由 [onLegal] 打开。 */
@Composable
fun LoginScreen(apiBaseURL: String, environment: String, onSignedIn: (StoredSession) -> Unit, onLegal: (LegalKind) -> Unit) {
    val api = remember(apiBaseURL) { AuthApi(apiBaseURL) }
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val country = "+86"

    fun run(block: suspend () -> Unit) {
        busy = true
        message = null
        scope.launch {
            try {
                block()
            } catch (e: AuthApiException) {
                message = e.message
            } finally {
                busy = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Text("手机号登录")
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("手机号") }, modifier = Modifier.fillMaxWidth())
        TextButton(enabled = !busy, onClick = { run { api.sendSmsCode(country, phone); message = "验证码已发送" } }) {
            Text("获取验证码")
        }
        OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("验证码") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        AuthFilledButton("登录", enabled = !busy) {
            run {
                when (val result = api.verifySmsCode(country, phone, code)) {
                    is AuthApiContract.SmsVerifyResult.Success -> onSignedIn(
                        StoredSession(result.userId, result.accessToken, result.refreshToken, apiBaseURL, environment, result.phoneMasked, result.nickname),
                    )
                    is AuthApiContract.SmsVerifyResult.Invalid -> message = result.message
                }
            }
        }
        message?.let { Text(it) }
        LegalKind.entries.forEach { kind -> TextButton(onClick = { onLegal(kind) }) { Text(kind.title) } }
    }
}
