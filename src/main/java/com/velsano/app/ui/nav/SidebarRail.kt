/*
 * Draws the navigation sidebar as one column: an optional user header, the top module entries, a
 * flexible gap, then the bottom entries. Each entry is a row that highlights itself when it equals
 * selectedModule and reports taps through onSelectModule. The rail keeps no state, so the caller
 * must pass a new selectedModule for the highlight to move.
 */
package com.velsano.app.ui.nav

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** 侧边栏：用户信息、顶层模块与非顶层入口，点击切换模块。 */
@Composable
fun SidebarRail(
    user: SidebarUser?,
    selectedModule: SidebarModule,
    onSelectModule: (SidebarModule) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(vertical = 24.dp)) {
        // A null user skips only the header; both module lists still render.
        if (user != null) {
            Text(user.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 20.dp))
            Text(user.subtitle, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        SidebarModule.topItems.forEach { SidebarRailItem(it, it == selectedModule, onSelectModule) }
        // The weighted spacer takes all leftover height, which pushes bottomItems to the lower
        // edge of the full-size column.
        Spacer(modifier = Modifier.weight(1f))
        SidebarModule.bottomItems.forEach { SidebarRailItem(it, it == selectedModule, onSelectModule) }
    }
}

@Composable
private fun SidebarRailItem(module: SidebarModule, selected: Boolean, onSelectModule: (SidebarModule) -> Unit) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable { onSelectModule(module) }.padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // A selected module uses selectedIconRes when set and otherwise falls back to iconRes.
        // Unselected modules always use iconRes.
        val icon = if (selected) module.selectedIconRes ?: module.iconRes else module.iconRes
        // The icon has no description of its own; the title text beside it labels the entry.
        Icon(painterResource(icon), contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(module.title, color = color)
    }
}
