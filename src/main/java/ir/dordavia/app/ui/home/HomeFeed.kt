package ir.dordavia.app.ui.home

import ir.dordavia.app.data.remote.Dashboard
import ir.dordavia.app.data.remote.Project

/**
 * Data-class equality compares dashboard, unread and recent together.
 */
data class HomeFeed(val dashboard: Dashboard, val unread: Int, val recent: List<Project>)
