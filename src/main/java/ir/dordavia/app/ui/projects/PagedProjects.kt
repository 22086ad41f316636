package ir.dordavia.app.ui.projects

import ir.dordavia.app.data.remote.Project

/** One page of projects + paging state. */
data class PagedProjects(
    val items: List<Project>,
    val nextPage: Int?,
    val loadingMore: Boolean = false,
)
