package com.velsano.app.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.app.DeviceIdentifier
import com.velsano.app.R
import com.velsano.app.auth.SessionStore
import com.velsano.app.auth.ui.AuthFilledButton
import com.velsano.app.auth.ui.LegalKind
import com.velsano.app.auth.ui.LegalDocumentWebView
import com.velsano.app.bridge.NativeBridgeContext

/**
 * 隐私首次告知流程 — 首启同意屏。
 *
 * 点击"《用户协议》/《隐私政策》"时全屏展示对应 H5 全文；返回后回到同意屏。
 *
 * 本组件只回调 [onAgree]/[onExit] 让上层决定下一步；它自身不读写持久化数据。
 */
@Composable
fun PrivacyConsentGate(
    apiBaseURL: String,
    onAgree: () -> Unit,
    onExit: () -> Unit,
) {
    // Holds which legal document is open: null shows the consent card, a LegalKind shows that
    // document full screen. Plain remember keeps this across recompositions but not when the
    // activity is recreated, so a reopened gate starts back on the consent card.
    var activeLegalDocument by remember { mutableStateOf<LegalKind?>(null) }
    var showDisagreeDialog by remember { mutableStateOf(false) }

    // The delegated var is copied into a local val so the null check can smart-cast it to a
    // non-null LegalKind for ConsentLegalScreen.
    val currentDocument = activeLegalDocument
    if (currentDocument != null) {
        // While a document is open, the consent card is not composed at all. onBack clears the
        // state, which recomposes into the else branch and brings the card back.
        ConsentLegalScreen(
            kind = currentDocument,
            apiBaseURL = apiBaseURL,
            onBack = { activeLegalDocument = null },
        )
    } else {
        // Each link tap passes its LegalKind to the lambda, which sets activeLegalDocument and
        // swaps this screen for the document screen on the next recomposition.
        ConsentWelcomeScreen(
            onLegalClick = { activeLegalDocument = it },
            onAgree = onAgree,
            onDisagree = { showDisagreeDialog = true },
        )
    }

    // The dialog is composed after the if/else, so it draws over whichever screen is current. Only
    // the disagree button on the consent card sets the flag.
    if (showDisagreeDialog) {
        AlertDialog(
            onDismissRequest = { showDisagreeDialog = false },
            confirmButton = {
                TextButton(onClick = { showDisagreeDialog = false }) {
                    // The confirm button only closes the dialog and leaves the user on the consent
                    // card; neither onAgree nor onExit is called.
                    Text(stringResource(R.string.consent_disagree_continue_read))
                }
            },
            dismissButton = {
                TextButton(onClick = onExit) {
                    // Exiting hands control to onExit without resetting showDisagreeDialog, so
                    // what happens next is up to the caller.
                    Text(stringResource(R.string.consent_disagree_exit))
                }
            },
            title = { Text(stringResource(R.string.consent_disagree_title)) },
            text = { Text(stringResource(R.string.consent_disagree_body), maxLines = Int.MAX_VALUE) },
            containerColor = Color.White,
        )
    }
}

@Composable
private fun ConsentWelcomeScreen(
    onLegalClick: (LegalKind) -> Unit,
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
) {
    // A full-screen translucent black scrim, ARGB alpha 0x99, sits behind the card. The
    // safe-drawing inset padding keeps the card clear of system bars and cutouts, and the 32dp
    // side padding sets the card's outer margin.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: clip comes before background, so the white fill takes the
        // rounded shape. The padding comes after the background, so it becomes inner spacing
        // inside the white area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(horizontal = 24.dp)
                .padding(top = 24.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "用户协议与隐私政策",
                color = Color(0xFF111111),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "感谢您使用职芽。我们非常重视您的个人信息和隐私保护。在您开始使用前，请认真阅读并充分理解",
                color = Color(0xFF555555),
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            // The two document names are separate Text nodes in a Row so that each one gets its
            // own click target. Each target reports a different LegalKind.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "《用户协议》",
                    modifier = Modifier.clickable { onLegalClick(LegalKind.UserAgreement) },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                )
                Text(
                    text = "与",
                    color = Color(0xFF555555),
                    fontSize = 14.sp,
                )
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier.clickable { onLegalClick(LegalKind.PrivacyPolicy) },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                )
            }
            Text(
                text = "的全部内容。我们将严格按照协议为您提供服务并保护您的个人信息。",
                color = Color(0xFF555555),
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(20.dp))

            // The button is always enabled, so the user can agree without opening either document.
            AuthFilledButton(
                "同意并继续",
                enabled = true,
                onClick = onAgree,
            )
            Spacer(Modifier.height(4.dp))
            // Disagreeing does not exit straight away. It only raises the confirmation dialog
            // handled in PrivacyConsentGate.
            TextButton(
                onClick = onDisagree,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.consent_disagree_text),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                )
            }
        }
    }
}

@Composable
internal fun ConsentLegalScreen(
    kind: LegalKind,
    apiBaseURL: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The bridge is keyed on kind only. The same instance is reused across recompositions while
    // one document stays open, and a new one is built when kind changes. A change to apiBaseURL
    // alone does not rebuild it. initialRoute = kind.h5Route picks the page that LegalDocumentWebView
    // shows.
    val bridge = remember(kind) {
        NativeBridgeContext(
            "",
            SessionStore.defaultEnvironment,
            "1",
            apiBaseURL,
            "",
            "",
            false,
            initialRoute = kind.h5Route,
            anonymousId = DeviceIdentifier.anonymousId(context),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This header row holds the back button, the centred title and a trailing spacer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This calls the gate's onBack, which clears activeLegalDocument rather than leaving
            // the gate.
            TextButton(onClick = onBack) {
                Text(stringResource(R.string.action_back))
            }
            // This spacer and the one after the title have equal weights, so they split the
            // leftover row width evenly on both sides of the title.
            Spacer(Modifier.weight(1f))
            Text(
                text = kind.title,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // 占位让 title 居中
            Spacer(Modifier.size(width = 64.dp, height = 1.dp))
        }
        // weight(1f) inside the Column gives the WebView all of the height below the header row.
        LegalDocumentWebView(
            context = context,
            bridge = bridge,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}
