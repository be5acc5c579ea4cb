/*
 * Defines the navigation modules, each with a route, title, icons and a top-level flag. The
 * companion splits them into top and non-top lists and maps a route string back to its module.
 */
package com.velsano.app.ui.nav

import androidx.annotation.DrawableRes
import com.velsano.app.R

/**
 * 手机底栏一级导航。
 * 5 个顶层 tab 常驻底栏，"设置"/"我的"为非顶层入口。
 */
enum class SidebarModule(
    val route: String,
    val title: String,
    @DrawableRes val iconRes: Int,
    @DrawableRes val selectedIconRes: Int? = null,
    val isTop: Boolean,
) {
    /**
     * Only Agent supplies a separate selected icon; every other entry leaves selectedIconRes null.
     */
    Agent("/", "职芽 Agent", R.drawable.ic_nav_agent_line, R.drawable.ic_nav_agent_filled, isTop = true),
    Resume("/resume", "简历", R.drawable.ic_nav_resume, isTop = true),
    Preferences("/preferences", "求职偏好", R.drawable.ic_nav_preferences, isTop = true),
    Interview("/interview", "模拟面试", R.drawable.ic_nav_interview, isTop = true),
    Favorites("/favorites", "职位收藏", R.drawable.ic_nav_favorites, isTop = true),
    Settings("/settings", "设置", R.drawable.ic_nav_settings, isTop = false),
    Profile("/account", "我的", R.drawable.ic_nav_profile, isTop = false);

    /**
     * Both item lists are getters, so each access filters values() again and keeps declaration
     * order.
     */
    companion object {
        /** 5 个常驻顶层 tab。 */
        val topItems: List<SidebarModule> get() = values().filter { it.isTop }

        /** 非顶层入口（设置、我的）。 */
        val bottomItems: List<SidebarModule> get() = values().filter { !it.isTop }

        /**
         * 按路由（不含查询参数）反查所属模块：`/` 精确匹配 Agent，其余按模块根路由或其子路由前缀匹配；
         * 无匹配时返回 null。
         */
        fun fromRoute(route: String): SidebarModule? {
            // `/` 必须精确匹配，其余模块按根路由 + 子路由前缀匹配，
            // 同时避免 `/account-management` 这类路径被前缀误吞。
            val r = route.removePrefix("#").substringBefore('?') // 兼容 #/ 与无 # 两种路由表示；查询参数不参与匹配
            // For example, "#/?tab=1" strips to "/" and yields Agent.
            if (r == "/") return Agent
            // For example, "/resume/edit" matches Resume through the "/resume/" prefix, while
            // "/account-management" matches no entry and returns null.
            return values()
                .filter { it != Agent } // Agent 根路径 "/" 由上面精确处理，避免把所有 / 开头的子路径都吃掉
                .firstOrNull { r == it.route || r.startsWith(it.route + "/") }
        }
    }
}
