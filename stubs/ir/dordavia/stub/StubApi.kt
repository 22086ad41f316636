// Stand-in for the app's API server, for running and testing the app here (not part of the app).
// This file: the endpoints the app's ApiService declares under /api/v1/ (accounts and tokens,
// projects, articles, videos, chunked uploads, tickets, notifications, dashboard, messenger,
// devices) and the JSON the client reads from them.
package ir.dordavia.stub

import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject

class StubApi(private val s: State, private val ttlSeconds: Long) {
    private class Tok(val user: Account, val expires: Long)
    private class Route(val method: String, val pattern: String, val run: (Call, List<String>) -> Reply)

    private val access = HashMap<String, Tok>()
    private val refresh = HashMap<String, Account>()
    private val random = SecureRandom()

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun handle(c: Call): Reply {
        val hits = routes.mapNotNull { r -> c.match(r.pattern)?.let { r to it } }
        if (hits.isEmpty()) fail(404, NOT_FOUND)
        val (route, args) = hits.firstOrNull { it.first.method == c.method } ?: fail(405, "این عملیات مجاز نیست.")
        if (!route.pattern.startsWith("auth/")) c.user = caller(c)
        return route.run(c, args)
    }

    private fun caller(c: Call): Account {
        val value = c.header("Authorization").orEmpty()
        if (!value.startsWith("Bearer ")) fail(401, "برای انجام این کار باید وارد حساب خود شوید.")
        val key = value.removePrefix("Bearer ").trim()
        val tok = access[key] ?: fail(401, "نشست شما معتبر نیست؛ دوباره وارد شوید.")
        if (System.currentTimeMillis() >= tok.expires) {
            access.remove(key)
            fail(401, "نشست شما به پایان رسیده است.")
        }
        return tok.user
    }

    // --- accounts -------------------------------------------------------------------------

    private fun session(c: Call, u: Account): JsonObject {
        val a = token(); val r = token()
        access[a] = Tok(u, System.currentTimeMillis() + ttlSeconds * 1000)
        refresh[r] = u
        return obj("user" to account(c, u), "access" to a, "refresh" to r)
    }

    private fun account(c: Call, u: Account) = obj(
        "id" to u.id, "username" to u.username, "first_name" to u.firstName, "last_name" to u.lastName,
        "email" to u.email, "avatar_url" to c.abs(u.avatar), "upload_limit_mb" to u.uploadLimitMb,
        "is_staff" to u.isStaff, "messenger_enabled" to u.messengerEnabled,
    )

    private fun emailOk(e: String) = e.isEmpty() || Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(e)

    private fun register(c: Call): Reply {
        val username = c.text("username")?.trim().orEmpty()
        val password = c.text("password").orEmpty()
        val email = c.text("email")?.trim().orEmpty()
        val errors = LinkedHashMap<String, String>()
        if (username.isEmpty()) errors["username"] = "نام کاربری را وارد کنید."
        else if (s.accounts.any { it.username.equals(username, true) }) errors["username"] = "این نام کاربری قبلاً گرفته شده است."
        if (password.length < 8) errors["password"] = "گذرواژه باید دست‌کم ۸ نویسه باشد."
        if (!emailOk(email)) errors["email"] = "نشانی رایانامه معتبر نیست."
        invalid(errors)
        val u = s.addAccount(username, password, c.text("first_name")?.trim().orEmpty(),
            c.text("last_name")?.trim().orEmpty(), email, s.defaultLimitMb, staff = false, messenger = true)
        return Reply(201, session(c, u))
    }

    private fun login(c: Call): Reply {
        val name = c.text("username")?.trim().orEmpty()
        val u = s.accounts.firstOrNull { it.username.equals(name, true) && it.password == c.text("password") }
            ?: fail(401, "نام کاربری یا گذرواژه نادرست است.")
        return Reply(200, session(c, u))
    }

    private fun refreshTokens(c: Call): Reply {
        val u = refresh.remove(c.text("refresh").orEmpty()) ?: fail(401, "نشست شما به پایان رسیده است؛ دوباره وارد شوید.")
        return Reply(200, JsonObject(session(c, u) - "user"))
    }

    private fun patchMe(c: Call): Reply {
        val u = c.user
        val email = c.text("email")?.trim()
        if (email != null) invalid(if (emailOk(email)) emptyMap() else mapOf("email" to "نشانی رایانامه معتبر نیست."))
        c.text("first_name")?.let { u.firstName = it.trim() }
        c.text("last_name")?.let { u.lastName = it.trim() }
        email?.let { u.email = it }
        return Reply(200, account(c, u))
    }

    private fun avatar(c: Call): Reply {
        val f = c.files("avatar").firstOrNull() ?: throw invalidField("avatar", "تصویری فرستاده نشد.")
        c.user.avatar = s.store("avatars", f.filename.orEmpty(), f.bytes, f.type)
        return Reply(200, account(c, c.user))
    }

    private fun invalidField(field: String, message: String) =
        HttpError(400, obj(field to listOf(message)))

    // --- listing ----------------------------------------------------------------------------

    private fun <T> page(c: Call, items: List<T>, render: (T) -> JsonObject): Reply {
        val n = c.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val from = (n - 1) * s.pageSize
        return Reply(200, obj(
            "next" to if (from + s.pageSize < items.size) c.pageLink(n + 1) else null,
            "results" to items.drop(from).take(s.pageSize).map(render),
        ))
    }

    private fun id(v: String) = v.toIntOrNull() ?: fail(404, NOT_FOUND)

    private fun statusLabel(st: String) = when (st) {
        "approved" -> "تأییدشده"; "rejected" -> "ردشده"; "pending" -> "در انتظار بررسی"
        "open" -> "باز"; "answered" -> "پاسخ داده شده"; "closed" -> "بسته"; else -> st
    }

    // --- projects ---------------------------------------------------------------------------

    private fun project(c: Call, p: Project) = obj(
        "id" to p.id, "owner" to p.owner.username, "title" to p.title, "short_description" to p.shortDescription,
        "description" to p.description, "technologies" to p.technologies,
        "technologies_list" to p.technologies.split(',', '،').map { it.trim() }.filter { it.isNotEmpty() },
        "status" to p.status, "status_label" to statusLabel(p.status), "live_link" to p.liveLink,
        "github_link" to p.githubLink, "created_at" to p.createdAt, "has_archive" to (p.archive != null),
        "archive_url" to c.abs(p.archive), "has_source_code" to (p.sourceCode != null),
        "has_cover" to (p.cover != null), "cover_url" to c.abs(p.cover), "detail_url" to c.abs("/api/v1/projects/${p.id}/"),
        "gallery" to p.gallery.mapIndexed { i, g -> obj("id" to g.id, "url" to c.abs(g.url), "position" to i) },
    )

    private fun visibleProject(c: Call, v: String): Project = s.projects.firstOrNull {
        it.id == id(v) && (it.status == "approved" || it.owner === c.user || c.user.isStaff)
    } ?: fail(404, NOT_FOUND)

    private fun ownProject(c: Call, v: String): Project = visibleProject(c, v).also {
        if (it.owner !== c.user) fail(403, "شما اجازهٔ ویرایش این مورد را ندارید.")
    }

    private fun listProjects(c: Call): Reply {
        val items = if (c.query["scope"] == "mine") s.projects.filter { it.owner === c.user }
        else s.projects.filter { it.status == "approved" }
        return page(c, items.sortedByDescending { it.id }) { project(c, it) }
    }

    private fun saveProject(c: Call, existing: Project?): Reply {
        val p = existing ?: Project(0, c.user, stamp())
        val title = c.text("title")?.trim() ?: p.title
        val remove = c.texts("remove_gallery").map { it.trim() }.toSet()
        val kept = p.gallery.filterNot { it.id.toString() in remove }
        val added = c.files("gallery_images")
        invalid(buildMap {
            if (title.isEmpty()) put("title", "عنوان را وارد کنید.")
            if (kept.size + added.size > 10) put("gallery", "برای هر پروژه حداکثر ۱۰ تصویر می‌شود فرستاد.")
        })
        p.title = title
        c.text("short_description")?.let { p.shortDescription = it.trim() }
        c.text("description")?.let { p.description = it.trim() }
        c.text("technologies")?.let { p.technologies = it.trim() }
        c.text("live_link")?.let { p.liveLink = it.trim() }
        c.text("github_link")?.let { p.githubLink = it.trim() }
        c.files("cover_image").lastOrNull()?.let { p.cover = s.store("covers", it.filename.orEmpty(), it.bytes, it.type) }
        p.gallery.retainAll(kept)
        added.forEach { p.gallery += Gallery(s.nextId("gallery"), s.store("gallery", it.filename.orEmpty(), it.bytes, it.type)) }
        if (existing == null) { p.id = s.nextId("projects"); s.projects += p }
        return Reply(if (existing == null) 201 else 200, project(c, p))
    }

    // --- articles and videos ----------------------------------------------------------------

    private fun publication(c: Call, p: Publication) = obj(
        "id" to p.id, "owner" to p.owner.username, "title" to p.title, "summary" to p.summary, "body" to p.body,
        "status" to p.status, "status_label" to statusLabel(p.status), "review_note" to p.reviewNote,
        "created_at" to p.createdAt, "updated_at" to p.updatedAt, "file_url" to c.abs(p.file),
        "cover_url" to c.abs(p.cover), "has_file" to (p.file != null),
    )

    private fun visiblePub(c: Call, kind: String, v: String): Publication = s.pubs.firstOrNull {
        it.kind == kind && it.id == id(v) && (it.status == "approved" || it.owner === c.user || c.user.isStaff)
    } ?: fail(404, NOT_FOUND)

    private fun listPubs(c: Call, kind: String): Reply {
        val items = s.pubs.filter { it.kind == kind && if (c.query["scope"] == "mine") it.owner === c.user else it.status == "approved" }
        return page(c, items.sortedByDescending { it.id }) { publication(c, it) }
    }

    private fun savePub(c: Call, kind: String, existing: Publication?): Reply {
        val p = existing ?: Publication(0, kind, c.user, stamp())
        val title = c.text("title")?.trim() ?: p.title
        val body = c.text("body")?.trim() ?: p.body
        val file = c.files(if (kind == "articles") "document" else "video_file").lastOrNull()
        invalid(buildMap {
            if (title.isEmpty()) put("title", "عنوان را وارد کنید.")
            if (kind == "articles" && body.isEmpty() && file == null && p.file == null)
                put("body", "برای مقاله، یا متن بنویسید یا یک فایل PDF پیوست کنید.")
        })
        p.title = title; p.body = body
        c.text("summary")?.let { p.summary = it.trim() }
        c.files("cover_image").lastOrNull()?.let { p.cover = s.store("covers", it.filename.orEmpty(), it.bytes, it.type) }
        file?.let { p.file = s.store(if (kind == "articles") "documents" else "videos", it.filename.orEmpty(), it.bytes, it.type) }
        if (existing == null) { p.id = s.nextId(kind); s.pubs += p } else p.updatedAt = stamp()
        return Reply(if (existing == null) 201 else 200, publication(c, p))
    }

    // --- chunked uploads --------------------------------------------------------------------

    private fun upload(c: Call, u: Upload) = obj(
        "public_id" to u.publicId, "target" to u.target, "filename" to u.filename, "total_size" to u.totalSize,
        "chunk_size" to u.chunkSize, "total_chunks" to u.totalChunks, "received_count" to u.chunks.size,
        "missing_chunks" to u.missing, "status" to u.status, "error" to null, "expires_at" to u.expiresAt,
        "created_at" to u.createdAt, "project" to if (u.status == "complete") project(c, u.project) else null,
    )

    private fun uploadOf(c: Call, v: String) = s.uploads[v]?.takeIf { it.user === c.user } ?: fail(404, NOT_FOUND)

    private fun startUpload(c: Call): Reply {
        val target = c.text("target").orEmpty()
        if (target !in setOf("directory_archive", "source_code")) throw invalidField("target", "مقصد آپلود نامعتبر است.")
        val project = s.projects.firstOrNull { it.id == c.text("project_id")?.toIntOrNull() && it.owner === c.user }
            ?: fail(404, "پروژه‌ای که فایل به آن می‌پیوندد پیدا نشد.")
        val size = c.text("total_size")?.toLongOrNull() ?: -1
        val chunk = c.text("chunk_size")?.toIntOrNull() ?: 0
        val count = c.text("total_chunks")?.toIntOrNull() ?: 0
        if (size > c.user.uploadLimitMb * 1024L * 1024L)
            fail(413, "حجم فایل از سقف آپلود شما (${c.user.uploadLimitMb} مگابایت) بیشتر است.")
        if (size < 0 || chunk <= 0 || count != maxOf(1L, (size + chunk - 1) / chunk).toInt())
            fail(400, "اندازه یا شمار تکه‌های فایل با هم نمی‌خواند.")
        val u = Upload(token().take(16), c.user, project, target, c.text("filename").orEmpty().ifBlank { "upload.bin" }, size, chunk, count)
        s.uploads[u.publicId] = u
        return Reply(201, upload(c, u))
    }

    private fun putChunk(c: Call, v: String, index: String): Reply {
        val u = uploadOf(c, v)
        if (u.status != "open") fail(409, "این نشست آپلود دیگر باز نیست.")
        val i = index.toIntOrNull()?.takeIf { it in 0 until u.totalChunks } ?: fail(400, "شمارهٔ تکه نادرست است.")
        val expected = minOf(u.chunkSize.toLong(), u.totalSize - i.toLong() * u.chunkSize)
        if (c.body.size.toLong() != expected) fail(400, "اندازهٔ تکه نادرست است.")
        u.chunks[i] = c.body
        return Reply(200, upload(c, u))
    }

    private fun complete(c: Call, v: String): Reply {
        val u = uploadOf(c, v)
        if (u.status == "complete") return Reply(200, upload(c, u))
        if (u.status != "open") fail(409, "این نشست آپلود دیگر باز نیست.")
        if (u.missing.isNotEmpty())
            throw HttpError(409, obj("detail" to "هنوز همهٔ تکه‌های فایل نرسیده است.", "missing_chunks" to u.missing))
        val bytes = (0 until u.totalChunks).fold(java.io.ByteArrayOutputStream()) { out, i -> out.apply { write(u.chunks[i]!!) } }.toByteArray()
        val path = s.store("archives", u.filename, bytes, null)
        if (u.target == "directory_archive") u.project.archive = path else u.project.sourceCode = path
        u.chunks.clear()
        u.status = "complete"
        return Reply(200, upload(c, u))
    }

    private fun cancel(c: Call, v: String): Reply {
        val u = uploadOf(c, v)
        u.chunks.clear()
        u.status = "cancelled"
        return Reply(200, obj("status" to "cancelled"))
    }

    // --- tickets and notifications ----------------------------------------------------------

    private fun ticket(t: Ticket) = obj(
        "id" to t.id, "owner" to t.owner.username, "subject" to t.subject, "message" to t.message,
        "status" to t.status, "status_label" to statusLabel(t.status), "created_at" to t.createdAt,
        "updated_at" to t.updatedAt, "reply_count" to t.replies.size,
        "replies" to t.replies.map {
            obj("id" to it.id, "author" to it.author.username, "from_staff" to it.author.isStaff,
                "message" to it.message, "created_at" to it.createdAt)
        },
    )

    private fun visibleTicket(c: Call, v: String) =
        s.tickets.firstOrNull { it.id == id(v) && (it.owner === c.user || c.user.isStaff) } ?: fail(404, NOT_FOUND)

    private fun newTicket(c: Call): Reply {
        val subject = c.text("subject")?.trim().orEmpty()
        val message = c.text("message")?.trim().orEmpty()
        invalid(buildMap {
            if (subject.isEmpty()) put("subject", "موضوع تیکت را بنویسید.")
            if (message.isEmpty()) put("message", "متن تیکت را بنویسید.")
        })
        val t = Ticket(s.nextId("tickets"), c.user, subject, message, stamp())
        s.tickets += t
        return Reply(201, ticket(t))
    }

    private fun replyTo(c: Call, v: String): Reply {
        val t = visibleTicket(c, v)
        val message = c.text("message")?.trim().orEmpty()
        if (message.isEmpty()) throw invalidField("message", "متن پاسخ را بنویسید.")
        t.replies += TicketReply(s.nextId("replies"), c.user, message, stamp())
        t.updatedAt = stamp()
        t.status = if (c.user.isStaff && c.user !== t.owner) "answered" else "open"
        if (c.user !== t.owner) s.notify(t.owner, "پاسخ تازه به تیکت «${t.subject}»", "/tickets/${t.id}/")
        return Reply(201, ticket(t))
    }

    private fun notice(c: Call, n: Notice) = obj(
        "id" to n.id, "title" to n.title, "target_url" to n.target, "safe_target" to n.target,
        "created_at" to n.createdAt, "read_at" to n.readAt, "is_read" to (n.readAt != null),
    )

    private fun mine(c: Call) = s.notices.filter { it.user === c.user }

    // --- messenger --------------------------------------------------------------------------

    private fun messenger(c: Call) {
        if (!c.user.messengerEnabled) fail(403, "پیام‌رسان برای حساب شما فعال نیست.")
    }

    private fun unread(chat: Chat, u: Account) = chat.messages.count { it.author !== u && it.readAt == null }

    private fun chat(c: Call, t: Chat): JsonObject {
        val other = t.other(c.user)
        val last = t.messages.lastOrNull()
        return obj(
            "id" to t.id, "counterpart" to other.username,
            "counterpart_avatar_url" to c.abs(other.avatar), "unread_count" to unread(t, c.user),
            "last_message" to last?.let {
                obj("id" to it.id, "author" to it.author.username, "body" to it.body,
                    "has_image" to (it.image != null), "created_at" to it.createdAt)
            },
        )
    }

    private fun message(c: Call, m: Message) = obj(
        "id" to m.id, "body" to m.body, "image_url" to c.abs(m.image),
        "created_at" to m.createdAt, "read_at" to m.readAt, "is_mine" to (m.author === c.user),
    )

    private fun ownChat(c: Call, v: String): Chat {
        messenger(c)
        return s.chats.firstOrNull { it.id == id(v) && it.has(c.user) } ?: fail(404, NOT_FOUND)
    }

    private fun startChat(c: Call): Reply {
        messenger(c)
        val name = c.text("username")?.trim().orEmpty()
        if (name.equals(c.user.username, true)) throw invalidField("username", "نمی‌توانید با خودتان گفت‌وگو کنید.")
        val other = s.accounts.firstOrNull { it.username.equals(name, true) && it.messengerEnabled }
            ?: fail(404, "کاربری با این نام کاربری پیدا نشد.")
        s.chats.firstOrNull { it.has(c.user) && it.has(other) }?.let { return Reply(200, chat(c, it)) }
        val t = Chat(s.nextId("chats"), c.user, other).apply { touched = s.nextId("touch").toLong() }
        s.chats += t
        return Reply(201, chat(c, t))
    }

    private fun readChat(c: Call, v: String): Reply {
        val t = ownChat(c, v)
        val now = stamp()
        t.messages.filter { it.author !== c.user && it.readAt == null }.forEach { it.readAt = now }
        return Reply(200, el(t.messages.map { message(c, it) }))
    }

    private fun send(c: Call, v: String): Reply {
        val t = ownChat(c, v)
        val body = c.text("body")?.trim().orEmpty()
        val image = c.files("image").firstOrNull()
        if (body.isEmpty() && image == null) throw invalidField("body", "پیام خالی است؛ متن یا تصویری بفرستید.")
        val m = Message(s.nextId("messages"), c.user, body, image?.let { s.store("chat", it.filename.orEmpty(), it.bytes, it.type) }, stamp())
        t.messages += m
        t.touched = s.nextId("touch").toLong()
        s.notify(t.other(c.user), "پیام تازه از ${c.user.displayName}", "/api/v1/messenger/conversations/${t.id}/")
        return Reply(201, message(c, m))
    }

    // --- devices ----------------------------------------------------------------------------

    private fun device(d: Device) = obj("id" to d.id, "token" to d.token, "active" to d.active)

    private fun registerDevice(c: Call): Reply {
        val token = c.text("token")?.trim().orEmpty()
        if (token.isEmpty()) throw invalidField("token", "شناسهٔ دستگاه خالی است.")
        val d = s.devices.firstOrNull { it.token == token } ?: Device(s.nextId("devices"), c.user, token).also { s.devices += it }
        d.user = c.user; d.active = true
        return Reply(201, device(d))
    }

    // --- routes -----------------------------------------------------------------------------

    private val routes: List<Route> = buildList {
        fun on(method: String, pattern: String, run: (Call, List<String>) -> Reply) = add(Route(method, pattern, run))
        on("POST", "auth/register") { c, _ -> register(c) }
        on("POST", "auth/login") { c, _ -> login(c) }
        on("POST", "auth/refresh") { c, _ -> refreshTokens(c) }
        on("GET", "me") { c, _ -> Reply(200, account(c, c.user)) }
        on("PATCH", "me") { c, _ -> patchMe(c) }
        on("POST", "me/avatar") { c, _ -> avatar(c) }
        on("POST", "devices") { c, _ -> registerDevice(c) }
        on("POST", "devices/test") { c, _ ->
            Reply(200, obj("attempted" to s.devices.count { it.user === c.user && it.active }, "sent" to 0))
        }
        on("DELETE", "devices/*") { c, a ->
            val d = s.devices.firstOrNull { it.id == id(a[0]) && it.user === c.user } ?: fail(404, NOT_FOUND)
            d.active = false
            Reply(204)
        }
        on("GET", "dashboard") { c, _ ->
            val mine = s.projects.filter { it.owner === c.user }
            Reply(200, obj(
                "projects_total" to mine.size,
                "projects_pending" to mine.count { it.status == "pending" },
                "projects_approved" to mine.count { it.status == "approved" },
                "projects_rejected" to mine.count { it.status == "rejected" },
                "articles_total" to s.pubs.count { it.owner === c.user && it.kind == "articles" },
                "videos_total" to s.pubs.count { it.owner === c.user && it.kind == "videos" },
                "tickets_open" to s.tickets.count { it.owner === c.user && it.status != "closed" },
                "unread_notifications" to mine(c).count { it.readAt == null },
            ))
        }
        for (kind in listOf("articles", "videos")) {
            on("GET", kind) { c, _ -> listPubs(c, kind) }
            on("POST", kind) { c, _ -> savePub(c, kind, null) }
            on("GET", "$kind/*") { c, a -> Reply(200, publication(c, visiblePub(c, kind, a[0]))) }
            on("PATCH", "$kind/*") { c, a ->
                val p = visiblePub(c, kind, a[0])
                if (p.owner !== c.user) fail(403, "شما اجازهٔ ویرایش این مورد را ندارید.")
                savePub(c, kind, p)
            }
        }
        on("GET", "projects") { c, _ -> listProjects(c) }
        on("POST", "projects") { c, _ -> saveProject(c, null) }
        on("GET", "projects/*") { c, a -> Reply(200, project(c, visibleProject(c, a[0]))) }
        on("PATCH", "projects/*") { c, a -> saveProject(c, ownProject(c, a[0])) }
        on("GET", "notifications/count") { c, _ -> Reply(200, obj("unread" to mine(c).count { it.readAt == null })) }
        on("GET", "notifications") { c, _ ->
            val unreadOnly = c.query["unread"]?.lowercase() in setOf("1", "true", "yes")
            page(c, mine(c).filter { !unreadOnly || it.readAt == null }.sortedByDescending { it.id }) { notice(c, it) }
        }
        on("POST", "notifications/read-all") { c, _ ->
            val now = stamp()
            val unread = mine(c).filter { it.readAt == null }
            unread.forEach { it.readAt = now }
            Reply(200, obj("updated" to unread.size))
        }
        on("POST", "notifications/*/read") { c, a ->
            val n = mine(c).firstOrNull { it.id == id(a[0]) } ?: fail(404, NOT_FOUND)
            if (n.readAt == null) n.readAt = stamp()
            Reply(200, notice(c, n))
        }
        on("GET", "messenger/unread") { c, _ ->
            messenger(c)
            Reply(200, obj("unread" to s.chats.filter { it.has(c.user) }.sumOf { unread(it, c.user) }))
        }
        on("GET", "messenger/contacts") { c, _ ->
            messenger(c)
            val q = c.query["q"]?.trim().orEmpty()
            val people = s.accounts.filter { it !== c.user && it.messengerEnabled }.filter {
                q.isEmpty() || listOf(it.username, it.firstName, it.lastName).any { f -> f.contains(q, true) }
            }.sortedBy { it.username.lowercase() }
            page(c, people) {
                obj("id" to it.id, "username" to it.username, "first_name" to it.firstName, "avatar_url" to c.abs(it.avatar))
            }
        }
        on("GET", "messenger/conversations") { c, _ ->
            messenger(c)
            Reply(200, el(s.chats.filter { it.has(c.user) }.sortedByDescending { it.touched }.map { chat(c, it) }))
        }
        on("POST", "messenger/conversations/start") { c, _ -> startChat(c) }
        on("GET", "messenger/conversations/*") { c, a -> readChat(c, a[0]) }
        on("POST", "messenger/conversations/*") { c, a -> send(c, a[0]) }
        on("GET", "tickets") { c, _ ->
            page(c, s.tickets.filter { c.user.isStaff || it.owner === c.user }
                .sortedWith(compareByDescending<Ticket> { it.updatedAt }.thenByDescending { it.id })) { ticket(it) }
        }
        on("POST", "tickets") { c, _ -> newTicket(c) }
        on("GET", "tickets/*") { c, a -> Reply(200, ticket(visibleTicket(c, a[0]))) }
        on("POST", "tickets/*/replies") { c, a -> replyTo(c, a[0]) }
        on("POST", "uploads") { c, _ -> startUpload(c) }
        on("GET", "uploads/*") { c, a -> Reply(200, upload(c, uploadOf(c, a[0]))) }
        on("DELETE", "uploads/*") { c, a -> cancel(c, a[0]) }
        on("PUT", "uploads/*/chunks/*") { c, a -> putChunk(c, a[0], a[1]) }
        on("POST", "uploads/*/complete") { c, a -> complete(c, a[0]) }
    }
}
