/*
 * Brokers the app's network calls and session state: most public suspend methods call api.service
 * and return a Result whose failures are wrapped as ApiException by call or rethrowAsApi. Sign-in,
 * registration, profile and avatar updates publish the resulting User to currentUser, and
 * thread-list and unread fetches publish the messenger badge count. Upload methods build multipart
 * text fields and file parts from content URIs inside onIo before sending them. The device id
 * returned by registerDevice is kept so signOut can deactivate it before tokens are cleared, and a
 * single instance is created lazily through of.
 */
package ir.dordavia.app.data

import android.content.Context
import android.net.Uri
import android.os.Build
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.Credentials
import ir.dordavia.app.data.remote.Dashboard
import ir.dordavia.app.data.remote.Device
import ir.dordavia.app.data.remote.DeviceRegistration
import ir.dordavia.app.data.remote.Multipart
import ir.dordavia.app.data.remote.NewReply
import ir.dordavia.app.data.remote.NewTicket
import ir.dordavia.app.data.remote.Notification
import ir.dordavia.app.data.remote.Page
import ir.dordavia.app.data.remote.ProfileUpdate
import ir.dordavia.app.data.remote.Project
import ir.dordavia.app.data.remote.Publication
import ir.dordavia.app.data.remote.PushTestResult
import ir.dordavia.app.data.remote.RegisterBody
import ir.dordavia.app.data.remote.StartThread
import ir.dordavia.app.data.remote.Ticket
import ir.dordavia.app.data.remote.TokenStore
import ir.dordavia.app.data.remote.User
import ir.dordavia.app.data.remote.ChatContact
import ir.dordavia.app.data.remote.ChatMessage
import ir.dordavia.app.data.remote.ChatThread
import ir.dordavia.app.data.remote.onIo
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.RequestBody

/**
 * One place that owns the session and brokers every API call as a [Result]. State that the whole app
 * needs to react to (the signed-in [User], the messenger unread count) is held here as [StateFlow]s.
 */
class DordaviaRepository private constructor(
    private val context: Context,
    val api: ApiClient,
) {
    /** Signed-in user, or null when signed out. */
    val currentUser = MutableStateFlow<User?>(null)

    /** Messenger unread badge, refreshed alongside thread lists. */
    private val _messengerUnread = MutableStateFlow(0)
    /**
     * Read-only view for observers; only conversations, messengerUnread and signOut write the
     * backing flow.
     */
    val messengerUnread = _messengerUnread.asStateFlow()

    /** id of the device registered via [registerDevice] this session, so sign-out can deactivate it. */
    @Volatile private var registeredDeviceId: Int? = null

    /**
     * Delegates to the ApiClient's store, so saving or clearing tokens here affects every later
     * request through api.
     */
    val tokens: TokenStore get() = api.tokens

    // --- Session ---------------------------------------------------------------------------

    suspend fun login(username: String, password: String): Result<User> = call {
        // The username is trimmed but the password is sent exactly as typed, so leading or
        // trailing spaces in a password still count.
        val auth = api.service.login(Credentials(username.trim(), password))
        // A response without a refresh token fails the whole login before anything is saved, so no
        // half-set session is stored.
        val refresh = auth.refresh ?: error("بدون توکن تازه‌سازی")
        api.tokens.save(auth.access, refresh)
        // When the auth response carries no user, a second me() call fetches it; it runs only
        // after the tokens are saved on the line above.
        auth.user ?: api.service.me()
    }.also { result -> result.onSuccess { currentUser.value = it } }

    suspend fun register(
        username: String,
        password: String,
        email: String?,
        firstName: String?,
        lastName: String?,
    ): Result<User> = call {
        // Blank optional fields become null rather than empty strings, so "  " for email is sent
        // as absent.
        val auth = api.service.register(
            RegisterBody(
                username.trim(),
                password,
                email?.takeIf { it.isNotBlank() },
                firstName?.takeIf { it.isNotBlank() },
                lastName?.takeIf { it.isNotBlank() },
            ),
        )
        val refresh = auth.refresh ?: error("بدون توکن تازه‌سازی")
        api.tokens.save(auth.access, refresh)
        auth.user ?: api.service.me()
    }.also { result -> result.onSuccess { currentUser.value = it } }

    /**
     * The device id is cleared inside unregisterDevice, so calling signOut twice sends at most one
     * unregister request.
     */
    suspend fun signOut() {
        // Deactivate this device's push registration before the tokens are cleared.
        unregisterDevice()
        api.tokens.clear()
        // Resetting both flows makes observers see a signed-out state with a zero badge at once.
        currentUser.value = null
        _messengerUnread.value = 0
    }

    /**
     * On failure currentUser keeps its previous value; only a successful response replaces it.
     */
    suspend fun me(): Result<User> = call { api.service.me() }.also { result ->
        result.onSuccess { currentUser.value = it }
    }

    // --- Home ------------------------------------------------------------------------------

    suspend fun dashboard(): Result<Dashboard> = call { api.service.dashboard() }

    // --- Profile ---------------------------------------------------------------------------

    suspend fun updateProfile(firstName: String, lastName: String, email: String): Result<User> =
        call { api.service.updateProfile(ProfileUpdate(firstName, lastName, email)) }
            .also { result -> result.onSuccess { currentUser.value = it } }

    /**
     * Unlike call, this path runs on onIo and wraps only the upload request in runCatching; the
     * file name falls back to avatar.jpg when the resolver gives none.
     */
    suspend fun uploadAvatar(uri: Uri): Result<User> = onIo {
        val resolver = context.contentResolver
        val name = Multipart.displayName(resolver, uri, "avatar.jpg")
        val part = Multipart.file(resolver, uri, "avatar", name)
        // The server's reply is the updated User, which replaces currentUser on success.
        runCatching {
            api.service.uploadAvatar(part)
        }
    }.rethrowAsApi().also { result -> result.onSuccess { currentUser.value = it } }

    // --- Projects --------------------------------------------------------------------------

    suspend fun projects(scope: String, page: Int = 1): Result<Page<Project>> =
        call { api.service.projects(scope, page) }

    suspend fun project(id: Int): Result<Project> = call { api.service.project(id) }

    /**
     * A null existingId creates a new project; a non-null one patches that project and is also
     * sent as the project_id field.
     */
    suspend fun saveProject(
        existingId: Int?,
        draft: ProjectDraft,
        coverUri: Uri?,
        galleryUris: List<Uri>,
        removeGallery: List<String>,
    ): Result<Project> = onIo {
        val resolver = context.contentResolver
        // All text fields are sent on every save, create or patch, so the draft must hold the full
        // current values.
        val fields = buildMap<String, RequestBody> {
            existingId?.let { put("project_id", Multipart.field(it.toString())) }
            put("title", Multipart.field(draft.title))
            put("short_description", Multipart.field(draft.shortDescription))
            put("description", Multipart.field(draft.description))
            put("technologies", Multipart.field(draft.technologies))
            put("live_link", Multipart.field(draft.liveLink))
            put("github_link", Multipart.field(draft.githubLink))
        }
        // Parts are the optional cover, one gallery_images part per URI, and one remove_gallery
        // entry per name; empty lists add nothing.
        val parts = buildList {
            if (coverUri != null) {
                val name = Multipart.displayName(resolver, coverUri, "cover.jpg")
                add(Multipart.file(resolver, coverUri, "cover_image", name))
            }
            galleryUris.forEach { uri ->
                val name = Multipart.displayName(resolver, uri, "gallery.jpg")
                add(Multipart.file(resolver, uri, "gallery_images", name))
            }
            addAll(Multipart.repeated("remove_gallery", removeGallery))
        }
        runCatching {
            // The same fields and parts go to either endpoint; only existingId picks create or
            // patch.
            if (existingId == null) {
                api.service.createProject(fields, parts)
            } else {
                api.service.patchProject(existingId, fields, parts)
            }
        }
    }.rethrowAsApi()

    /** Where a downloaded project source archive lands. */
    fun archiveFileOf(projectId: Int): File = File(context.cacheDir, "project-$projectId-archive.zip")

    // --- Articles / Videos -----------------------------------------------------------------

    suspend fun publications(kind: PublicationKind, scope: String, page: Int = 1): Result<Page<Publication>> =
        call {
            // The kind picks the endpoint pair; scope and page are passed through unchanged.
            when (kind) {
                PublicationKind.ARTICLE -> api.service.articles(scope, page)
                PublicationKind.VIDEO -> api.service.videos(scope, page)
            }
        }

    suspend fun publication(kind: PublicationKind, id: Int): Result<Publication> = call {
        when (kind) {
            PublicationKind.ARTICLE -> api.service.article(id)
            PublicationKind.VIDEO -> api.service.video(id)
        }
    }

    /**
     * Up to three optional file parts are added, each with its own fallback file name; any null
     * URI leaves its part out, so a patch without files changes only text fields.
     */
    suspend fun savePublication(
        kind: PublicationKind,
        existingId: Int?,
        draft: PublicationDraft,
        coverUri: Uri?,
        documentUri: Uri?,
        videoUri: Uri?,
    ): Result<Publication> = onIo {
        val resolver = context.contentResolver
        val fields = buildMap<String, RequestBody> {
            put("title", Multipart.field(draft.title))
            put("summary", Multipart.field(draft.summary))
            put("body", Multipart.field(draft.body))
        }
        val parts = buildList {
            if (coverUri != null) {
                val name = Multipart.displayName(resolver, coverUri, "cover.jpg")
                add(Multipart.file(resolver, coverUri, "cover_image", name))
            }
            if (documentUri != null) {
                val name = Multipart.displayName(resolver, documentUri, "document.pdf")
                add(Multipart.file(resolver, documentUri, "document", name))
            }
            if (videoUri != null) {
                val name = Multipart.displayName(resolver, videoUri, "video.mp4")
                add(Multipart.file(resolver, videoUri, "video_file", name))
            }
        }
        runCatching {
            // Four endpoints are chosen from two choices: existingId null or not, and ARTICLE or
            // VIDEO.
            if (existingId == null) {
                if (kind == PublicationKind.ARTICLE) {
                    api.service.createArticle(fields, parts)
                } else {
                    api.service.createVideo(fields, parts)
                }
            } else {
                if (kind == PublicationKind.ARTICLE) {
                    api.service.patchArticle(existingId, fields, parts)
                } else {
                    api.service.patchVideo(existingId, fields, parts)
                }
            }
        }
    }.rethrowAsApi()

    // --- Tickets ---------------------------------------------------------------------------

    suspend fun tickets(page: Int = 1): Result<Page<Ticket>> = call { api.service.tickets(page) }

    suspend fun ticket(id: Int): Result<Ticket> = call { api.service.ticket(id) }

    /**
     * Subject and message are trimmed before sending; no blank check is done here.
     */
    suspend fun createTicket(subject: String, message: String): Result<Ticket> =
        call { api.service.createTicket(NewTicket(subject.trim(), message.trim())) }

    suspend fun replyToTicket(id: Int, message: String): Result<Ticket> =
        call { api.service.replyToTicket(id, NewReply(message.trim())) }

    // --- Messenger -------------------------------------------------------------------------

    suspend fun chatContacts(query: String? = null, page: Int = 1): Result<Page<ChatContact>> =
        call { api.service.chatContacts(query?.takeIf { it.isNotBlank() }, page) }

    /**
     * The badge is the sum of unread_count over all threads, e.g. threads with 2, 0 and 3 unread
     * give 5; an empty list sets it to 0.
     */
    suspend fun conversations(): Result<List<ChatThread>> =
        call { api.service.conversations() }.also { result ->
            result.onSuccess { threads -> _messengerUnread.value = threads.sumOf { it.unread_count } }
        }

    suspend fun startConversation(username: String): Result<ChatThread> =
        call { api.service.startConversation(StartThread(username.trim())) }

    suspend fun conversation(id: Int): Result<List<ChatMessage>> =
        call { api.service.conversation(id) }

    /**
     * Text-only messages go as a plain map with the trimmed body; the image overload below uses
     * multipart instead.
     */
    suspend fun sendMessage(id: Int, body: String): Result<ChatMessage> =
        call { api.service.sendTextMessage(id, mapOf("body" to body.trim())) }

    /**
     * The image is always sent as a single part named image, with photo.jpg as the fallback name.
     */
    suspend fun sendMessage(id: Int, body: String, image: Uri): Result<ChatMessage> = onIo {
        val resolver = context.contentResolver
        val name = Multipart.displayName(resolver, image, "photo.jpg")
        val part = Multipart.file(resolver, image, "image", name)
        val text = body.trim()
        val fields = buildMap<String, RequestBody> {
            // A body that is blank after trimming is left out, so the fields map may be empty and
            // the message carries only the image.
            if (text.isNotEmpty()) put("body", Multipart.field(text))
        }
        runCatching { api.service.sendMessageWithImage(id, fields, listOf(part)) }
    }.rethrowAsApi()

    /**
     * Same badge flow as conversations, but set from the server's single unread count instead of a
     * per-thread sum.
     */
    suspend fun messengerUnread(): Result<Int> =
        call { api.service.messengerUnread().unread }.also { result ->
            result.onSuccess { _messengerUnread.value = it }
        }

    // --- Notifications ---------------------------------------------------------------------

    suspend fun notifications(unreadOnly: Boolean, page: Int = 1): Result<Page<Notification>> =
        call { api.service.notifications(if (unreadOnly) "1" else null, page) }

    /**
     * This notification count is only returned; unlike the messenger count it is not stored in any
     * flow.
     */
    suspend fun unreadCount(): Result<Int> = call { api.service.unreadCount().unread }

    suspend fun markRead(id: Int): Result<Notification> = call { api.service.markRead(id) }

    /**
     * Returns the server's count of updated notifications.
     */
    suspend fun markAllRead(): Result<Int> = call { api.service.markAllRead().updated }

    // --- Device push registration ----------------------------------------------------------

    /** Registers this device's push token and remembers the returned id for sign-out. */
    suspend fun registerDevice(token: String): Result<Device> =
        call {
            // The device name joins manufacturer and model with a space, skipping blank parts,
            // e.g. "Acme" and "" give "Acme"; the version and platform are fixed literals.
            api.service.registerDevice(
                DeviceRegistration(
                    token,
                    listOf(Build.MANUFACTURER, Build.MODEL)
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                        .trim(),
                    "1.3.1",
                    "android",
                ),
            )
        }.also { result ->
            result.onSuccess { registeredDeviceId = it.id }
        }

    /** Deactivates the device registered this session; failures are ignored. */
    suspend fun unregisterDevice() {
        // Nothing to do when no device was registered this session.
        val deviceId = registeredDeviceId ?: return
        // The id is dropped before the request, so a failed or repeated call never retries the
        // same id.
        registeredDeviceId = null
        // The result is discarded, so sign-out goes on whether or not the server accepted the
        // request.
        runCatching { api.service.unregisterDevice(deviceId) }
    }

    /**
     * Sends a test push to the registered device through the server and returns its report.
     */
    suspend fun testDevicePush(): Result<PushTestResult> = call { api.service.testDevicePush() }

    // --- plumbing --------------------------------------------------------------------------

    /** Runs [block], folding its throwables into [Result] as [ApiException]; a cancellation is rethrown. */
    private suspend fun <T> call(block: suspend () -> T): Result<T> = runCatching { block() }
        .onFailure { if (it is CancellationException) throw it }
        .rethrowAsApi()

    /**
     * Turns any failure into an ApiException failure; success is returned as is.
     */
    private fun <T> Result<T>.rethrowAsApi(): Result<T> {
        val error = exceptionOrNull() ?: return this
        // An existing ApiException is kept unchanged rather than wrapped again, so upload failures
        // already mapped stay as they were.
        return if (error is ApiException) {
            Result.failure(error)
        } else {
            // Other throwables are mapped through Failures.from before wrapping.
            Result.failure(ApiException(Failures.from(error)))
        }
    }

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees a fully set instance.
         */
        @Volatile private var instance: DordaviaRepository? = null

        /**
         * Double-checked locking: the fast path skips the lock once built, and the second check
         * inside stops two threads from each creating one.
         */
        fun of(context: Context): DordaviaRepository = instance ?: synchronized(this) {
            // The application context is stored, not the caller's context, so the singleton does
            // not hold on to an activity.
            instance ?: DordaviaRepository(context.applicationContext, ApiClient.create(context))
                .also { instance = it }
        }
    }
}
