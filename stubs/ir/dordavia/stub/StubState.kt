// Stand-in for the app's API server, for running and testing the app here (not part of the app).
// This file: the in-memory state (accounts, projects, articles, videos, tickets, notifications,
// messenger threads, devices, upload sessions, stored files) and the seed file it starts from.
package ir.dordavia.stub

import java.io.File
import java.net.URLConnection
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Local time with its offset, whole seconds: "2025-03-01T10:15:00+03:30". */
fun stamp(plusSeconds: Long = 0): String = OffsetDateTime.now().plusSeconds(plusSeconds)
    .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

class Account(
    val id: Int, val username: String, val password: String, var firstName: String, var lastName: String,
    var email: String, val uploadLimitMb: Int, val isStaff: Boolean, val messengerEnabled: Boolean,
) {
    var avatar: String? = null
    val displayName get() = "$firstName $lastName".trim().ifBlank { username }
}

class Gallery(val id: Int, val url: String)

class Project(var id: Int, val owner: Account, val createdAt: String) {
    var title = ""; var shortDescription = ""; var description = ""; var technologies = ""
    var liveLink = ""; var githubLink = ""; var status = "pending"
    var cover: String? = null; var archive: String? = null; var sourceCode: String? = null
    val gallery = mutableListOf<Gallery>()
}

/** An article (kind "articles") or a video (kind "videos"); [file] is the document or the video. */
class Publication(var id: Int, val kind: String, val owner: Account, val createdAt: String) {
    var title = ""; var summary = ""; var body = ""; var status = "pending"; var reviewNote: String? = null
    var updatedAt = createdAt; var cover: String? = null; var file: String? = null
}

class Ticket(val id: Int, val owner: Account, val subject: String, val message: String, val createdAt: String) {
    var status = "open"; var updatedAt = createdAt
    val replies = mutableListOf<TicketReply>()
}

class TicketReply(val id: Int, val author: Account, val message: String, val createdAt: String)

class Notice(val id: Int, val user: Account, val title: String, val target: String, val createdAt: String) {
    var readAt: String? = null
}

class Chat(val id: Int, val a: Account, val b: Account) {
    val messages = mutableListOf<Message>()
    var touched = 0L
    fun other(u: Account) = if (u === a) b else a
    fun has(u: Account) = u === a || u === b
}

class Message(val id: Int, val author: Account, val body: String, val image: String?, val createdAt: String) {
    var readAt: String? = null
}

class Device(val id: Int, var user: Account, val token: String) { var active = true }

class Upload(
    val publicId: String, val user: Account, val project: Project, val target: String, val filename: String,
    val totalSize: Long, val chunkSize: Int, val totalChunks: Int,
) {
    val createdAt = stamp(); val expiresAt = stamp(24 * 3600)
    val chunks = HashMap<Int, ByteArray>()
    var status = "open"
    val missing get() = (0 until totalChunks).filter { it !in chunks }
}

class Media(val bytes: ByteArray, val type: String)

@Serializable
class SeedUser(
    val username: String, val password: String, val first_name: String = "", val last_name: String = "",
    val email: String = "", val is_staff: Boolean = false, val messenger_enabled: Boolean = true,
    val upload_limit_mb: Int? = null,
)

@Serializable
class SeedItem(
    val owner: String, val title: String, val status: String = "approved", val short_description: String = "",
    val description: String = "", val technologies: String = "", val live_link: String = "",
    val github_link: String = "", val summary: String = "", val body: String = "", val review_note: String? = null,
)

@Serializable
class Seed(
    val page_size: Int = 10, val upload_limit_mb: Int = 20, val users: List<SeedUser> = emptyList(),
    val projects: List<SeedItem> = emptyList(), val articles: List<SeedItem> = emptyList(),
    val videos: List<SeedItem> = emptyList(),
)

private val seedJson = Json { ignoreUnknownKeys = true }

class State(seedFile: File) {
    val accounts = mutableListOf<Account>()
    val projects = mutableListOf<Project>()
    val pubs = mutableListOf<Publication>()
    val tickets = mutableListOf<Ticket>()
    val notices = mutableListOf<Notice>()
    val chats = mutableListOf<Chat>()
    val devices = mutableListOf<Device>()
    val uploads = HashMap<String, Upload>()
    val media = HashMap<String, Media>()
    private val seqs = HashMap<String, Int>()
    val pageSize: Int
    val defaultLimitMb: Int

    fun nextId(kind: String): Int = seqs.merge(kind, 1, Int::plus)!!

    init {
        require(seedFile.isFile) { "stub seed not found: ${seedFile.absolutePath}" }
        val seed = seedJson.decodeFromString(Seed.serializer(), seedFile.readText())
        pageSize = seed.page_size
        defaultLimitMb = seed.upload_limit_mb
        seed.users.forEach {
            addAccount(it.username, it.password, it.first_name, it.last_name, it.email,
                it.upload_limit_mb ?: defaultLimitMb, it.is_staff, it.messenger_enabled)
        }
        val all = seed.projects.map { "projects" to it } + seed.articles.map { "articles" to it } +
            seed.videos.map { "videos" to it }
        all.forEachIndexed { i, (kind, it) ->
            val owner = accounts.first { a -> a.username == it.owner }
            val at = stamp(-3600L * (all.size - i))
            if (kind == "projects") projects += Project(nextId(kind), owner, at).apply {
                title = it.title; shortDescription = it.short_description; description = it.description
                technologies = it.technologies; liveLink = it.live_link; githubLink = it.github_link; status = it.status
            } else pubs += Publication(nextId(kind), kind, owner, at).apply {
                title = it.title; summary = it.summary; body = it.body; status = it.status; reviewNote = it.review_note
            }
        }
    }

    fun addAccount(
        username: String, password: String, first: String, last: String, email: String,
        limitMb: Int, staff: Boolean, messenger: Boolean,
    ) = Account(nextId("accounts"), username, password, first, last, email, limitMb, staff, messenger)
        .also { accounts += it }

    /** Keeps [bytes] and gives back the host-relative path it is served under. */
    fun store(dir: String, filename: String, bytes: ByteArray, type: String?): String {
        val safe = filename.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(80)
        val path = "/media/$dir/${nextId("media")}-${safe.ifBlank { "file" }}"
        media[path] = Media(bytes, type?.takeIf { it.isNotBlank() }
            ?: URLConnection.guessContentTypeFromName(safe) ?: "application/octet-stream")
        return path
    }

    fun notify(user: Account, title: String, target: String) {
        notices += Notice(nextId("notices"), user, title, target, stamp())
    }
}
