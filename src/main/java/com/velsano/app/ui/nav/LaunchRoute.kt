package com.velsano.app.ui.nav

/**
 * 路由所属的顶层模块。
 * 无法匹配 [SidebarModule] 的路由（如空字符串）回落到 Agent。
 */
fun moduleOfRoute(route: String): SidebarModule =
    SidebarModule.fromRoute(route) ?: SidebarModule.Agent

/**
 * 计算选中顶层模块时应导航到的启动路由。
 * 若 [pendingRoute] 属于同一模块则用其子路由深链；否则退回模块根路由。
 */
fun launchRouteFor(module: SidebarModule, pendingRoute: String?): String {
    // A pending route from another module, or null, is dropped, so switching tabs never lands
    // inside a different module's subpage.
    val sameModuleDeepLink = pendingRoute
        ?.takeIf { moduleOfRoute(it) == module }
    return sameModuleDeepLink ?: module.route
}
