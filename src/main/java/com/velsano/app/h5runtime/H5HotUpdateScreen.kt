/*
 * Renders a scrollable Compose dashboard for H5 hot updates. It shows the active runtime source,
 * the release backend's check status and any pending version, and offers actions: override the
 * backend base URL, check and download, restart the process, or clear the downloaded version. Four
 * remembered states drive the screen. `status` is a snapshot from `H5RuntimeController` that
 * nothing observes, so every action calls `refresh` afterwards to re-read it. `busy` blocks
 * overlapping checks, and `lastOutcome` holds the message from the latest action.
 */
package com.velsano.app.h5runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Native dev/test dashboard for H5 hot update.
 */
@Composable
fun H5HotUpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a check still running when the screen leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()

    // Seeded once from the stored override. An empty field means no override, and later changes to
    // storage reach the field only through the reset button.
    val urlInput = remember { mutableStateOf(H5RuntimeDevConfig.baseUrlOverride(context) ?: "") }
    val status = remember { mutableStateOf(H5RuntimeController.status(context)) }
    val busy = remember { mutableStateOf(false) }
    // Null until the first action, which keeps the operation row hidden.
    val lastOutcome = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
            Text("‹ 返回", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }

        Text(
            "H5 热更",
            color = Color(0xFF111111),
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "本进程已冻结的版本不会改变；新版本下载后需冷启动才生效。",
            color = Color(0xFF888888),
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(20.dp))
        SectionTitle("当前生效版本")
        val current = status.value.source
        InfoRow("来源", current.kindLabel, highlight = true)
        when (current) {
            is H5RuntimeSource.Bundled -> InfoRow("入口", current.assetEntry)
            is H5RuntimeSource.Downloaded -> {
                InfoRow("versionId", current.versionId)
                InfoRow("显示版本", current.displayVersion)
                InfoRow("目录", current.rootDirectory)
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle("发布后台")
        InfoRow("通道", H5RuntimeConfig.CHANNEL)
        InfoRow("manifest", status.value.manifestUrl)
        // A blank timestamp is shown as a dash instead of an empty value.
        InfoRow("上次检查", status.value.lastCheckAt.ifBlank { "—" })
        InfoRow("结果", status.value.lastCheck)
        lastOutcome.value?.let { InfoRow("本次操作", it) }

        Spacer(Modifier.height(16.dp))
        SectionTitle("待激活（下次冷启动生效）")
        val pending = status.value.pendingVersion
        // A null pending version means nothing is staged for the next cold start.
        if (pending == null) {
            Text("无", color = Color(0xFF888888), fontSize = 13.sp)
        } else {
            InfoRow("versionId", pending.versionId)
            InfoRow("显示版本", pending.displayVersion)
        }

        Spacer(Modifier.height(20.dp))

        val fieldShape = RoundedCornerShape(8.dp)
        OutlinedTextField(
            value = urlInput.value,
            onValueChange = { urlInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("发布后台地址") },
            singleLine = true,
            shape = fieldShape,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Spaces are trimmed and every trailing slash is stripped, so "  abc//  " is stored as
            // "abc". A value that trims to empty is saved as null, which works the same as the
            // reset button. The message then reads the override back from storage and passes it
            // through `H5RuntimeConfig.baseUrl`, so it shows the effective address rather than the
            // raw text.
            OutlinedButton(
                onClick = {
                    val trimmed = urlInput.value.trim().trimEnd('/')
                    H5RuntimeDevConfig.setBaseUrlOverride(
                        context,
                        if (trimmed.isEmpty()) null else trimmed,
                    )
                    refresh(context, status)
                    lastOutcome.value = "地址已保存：" + H5RuntimeConfig.baseUrl(
                        H5RuntimeDevConfig.baseUrlOverride(context),
                    )
                },
                modifier = Modifier.weight(1f),
            ) { Text("保存地址") }

            // Clears both the stored override and the text field, so the field matches storage
            // again.
            OutlinedButton(
                onClick = {
                    H5RuntimeDevConfig.setBaseUrlOverride(context, null)
                    urlInput.value = ""
                    refresh(context, status)
                    lastOutcome.value = "已恢复构建默认地址"
                },
                modifier = Modifier.weight(1f),
            ) { Text("恢复默认") }
        }

        Spacer(Modifier.height(16.dp))

        val checkButtonShape = RoundedCornerShape(12.dp)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = checkButtonShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            // `busy` is set synchronously before the coroutine starts, so a second tap while a
            // check runs returns at once. The override is read from storage at click time, so
            // unsaved edits in the text field are not used.
            TextButton(
                onClick = {
                    if (busy.value) return@TextButton
                    busy.value = true
                    scope.launch {
                        val outcome = H5RuntimeBootstrap.checkInBackground(
                            context,
                            H5RuntimeDevConfig.baseUrlOverride(context),
                        )
                        // Only the first 12 characters of the staged versionId are shown. A
                        // failure shows its stage and its reason.
                        lastOutcome.value = when (outcome) {
                            is H5RuntimeUpdater.Outcome.UpToDate -> "已是最新"
                            is H5RuntimeUpdater.Outcome.Staged ->
                                "已下载 " + outcome.versionId.take(12) + "，重启 App 生效"
                            is H5RuntimeUpdater.Outcome.Failed ->
                                "失败（" + outcome.stage + "）：" + outcome.reason
                        }
                        // `busy` is cleared and the status re-read only after the outcome has been
                        // mapped. The refresh picks up the new last-check result and any newly
                        // staged pending version.
                        busy.value = false
                        refresh(context, status)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = if (busy.value) "检查中…" else "立即检查并下载",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Staged versions only take effect after a cold start, which this restart provides.
        OutlinedButton(
            onClick = { restartApp(context) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("重启 App（使新版本生效）") }

        Spacer(Modifier.height(10.dp))

        // Per the message, clearing takes effect only after a restart; until then the current
        // source row does not change.
        OutlinedButton(
            onClick = {
                H5RuntimeController.clearDownloaded(context)
                refresh(context, status)
                lastOutcome.value = "已清除下载版本，重启后回到随包"
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("清除下载版本（回到随包）") }

        Spacer(Modifier.height(24.dp))
        Text(
            "判定方法：点「立即检查并下载」→ 若显示已下载 → 点「重启 App」→ 回到本页，"
                + "「来源」应变为「热更（downloaded）」且 versionId 与后台一致。",
            color = Color(0xFF999999),
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Assigning a new snapshot to the `MutableState` is what triggers recomposition of every row that
 * reads `status`.
 */
private fun refresh(context: Context, status: MutableState<H5RuntimeController.Status>) {
    status.value = H5RuntimeController.status(context)
}

private fun restartApp(context: Context) {
    // If the package has no launch intent, the method returns without restarting anything.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    // `CLEAR_TASK` together with `NEW_TASK` starts the launcher activity in a fresh task and
    // removes the existing task's activities.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
    (context as? Activity)?.finish()
    // Ending the process means the relaunched activity starts in a new process, so the app
    // performs the cold start that activates a staged version.
    Runtime.getRuntime().exit(0)
}

/**
 * Appends its own spacing after the title, so callers add no gap between a title and its first
 * row.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        color = Color(0xFF111111),
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * Lays out a grey label followed by a monospace value. With `highlight` set, the value uses the
 * theme's primary color and semibold weight; only the source row passes it.
 */
@Composable
private fun InfoRow(label: String, value: String, highlight: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.padding(end = 12.dp),
            color = Color(0xFF888888),
            fontSize = 13.sp,
        )
        // The monospace font keeps long ids and paths readable when they wrap.
        Text(
            value,
            color = if (highlight) MaterialTheme.colorScheme.primary else Color(0xFF111111),
            fontSize = 13.sp,
            fontWeight = if (highlight) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
        )
    }
}
