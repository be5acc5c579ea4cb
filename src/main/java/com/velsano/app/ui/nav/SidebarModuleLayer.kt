package com.velsano.app.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex

@Composable
fun SidebarModuleLayer(
    modules: List<SidebarModule>,
    selectedModule: SidebarModule,
    content: @Composable (SidebarModule) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modules stay composed once they have been selected; unselected ones are only hidden.
    val hostedModules = remember {
        mutableStateMapOf<SidebarModule, Boolean>().apply {
            // Seeded here because the SideEffect below runs only after composition, so without it
            // the first frame would show nothing.
            this[selectedModule] = true
        }
    }
    SideEffect {
        // A newly selected module is added after this frame is composed, so its content appears
        // one recomposition later.
        hostedModules[selectedModule] = true
    }

    Box(modifier = modifier.fillMaxSize()) {
        modules.forEach { module ->
            val selected = module == selectedModule
            // Keying by module keeps each module's state attached to it if the list is reordered.
            key(module) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .alpha(if (selected) 1f else 0f)
                        .zIndex(if (selected) 1f else 0f)
                        // The shown module takes every touch on its area, even where its content
                        // has nothing to tap, so none falls through to a hidden module below.
                        .then(if (selected) Modifier.pointerInput(Unit) {} else Modifier),
                ) {
                    if (hostedModules[module] == true) {
                        content(module)
                    }
                }
            }
        }
    }
}
