/*
 * Declares the Retrofit endpoints of the app's API. Each path has no leading slash, so it resolves
 * under the base URL that ApiClient gives Retrofit, and each suspend call returns the body parsed
 * by the kotlinx converter. Calls whose return type is not Response throw Retrofit's HttpException
 * on a non-2xx status. List endpoints take a page number that defaults to 1 and return a Page
 * wrapper. Chunked uploads run startUpload, then putChunk for each index, then completeUpload;
 * uploadStatus reports progress and cancelUpload abandons the session.
 */
package ir.dordavia.app.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * API v1.
 *
 * آپلود تکه‌ای: شروع نشست ← تکه‌ها ← تکمیل.
 */
interface ApiService {

    // --- احراز هویت (عمومی) ---

    @POST("auth/register/")
    suspend fun register(@Body body: RegisterBody): AuthResponse

    /**
     * Login, register and refresh go out without a Bearer header, because BearerInterceptor skips
     * these three paths by suffix.
     */
    @POST("auth/login/")
    suspend fun login(@Body body: Credentials): AuthResponse

    /**
     * ApiClient gives RefreshAuthenticator the base client without BearerInterceptor, so a refresh
     * made there carries no access token.
     */
    @POST("auth/refresh/")
    suspend fun refresh(@Body body: RefreshRequest): RefreshResponse

    // --- حساب کاربر ---

    @GET("me/")
    suspend fun me(): User

    // پروفایل: JSON.
    @PATCH("me/")
    suspend fun updateProfile(@Body body: ProfileUpdate): User

    // آواتار: multipart؛ پاسخ = کاربرِ به‌روزشده.
    @Multipart
    @POST("me/avatar/")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): User

    // --- ثبت دستگاه برای پوش ---

    @POST("devices/")
    suspend fun registerDevice(@Body body: DeviceRegistration): Device

    @POST("devices/test/")
    suspend fun testDevicePush(): PushTestResult

    /**
     * Wrapped in Response so a non-2xx status does not throw, which means the caller must check
     * isSuccessful itself.
     */
    @DELETE("devices/{id}/")
    suspend fun unregisterDevice(@Path("id") id: Int): Response<Unit>

    // --- داشبورد ---

    @GET("dashboard/")
    suspend fun dashboard(): Dashboard

    // --- مقالات ---
    //
    // scope پیش‌فرض: public.
    @GET("articles/")
    suspend fun articles(@Query("scope") scope: String = "public", @Query("page") page: Int = 1): Page<Publication>

    @GET("articles/{id}/")
    suspend fun article(@Path("id") id: Int): Publication

    @Multipart
    @POST("articles/")
    suspend fun createArticle(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Publication

    /**
     * Has the same multipart shape as createArticle but is sent as a PATCH to one article, so only
     * the fields and files passed are sent.
     */
    @Multipart
    @PATCH("articles/{id}/")
    suspend fun patchArticle(
        @Path("id") id: Int,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Publication

    // --- ویدئوها ---
    //
    // scope پیش‌فرض: public.
    @GET("videos/")
    suspend fun videos(@Query("scope") scope: String = "public", @Query("page") page: Int = 1): Page<Publication>

    @GET("videos/{id}/")
    suspend fun video(@Path("id") id: Int): Publication

    /**
     * Uses the same part layout as createArticle, against videos/.
     */
    @Multipart
    @POST("videos/")
    suspend fun createVideo(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Publication

    @Multipart
    @PATCH("videos/{id}/")
    suspend fun patchVideo(
        @Path("id") id: Int,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Publication

    // --- پروژه‌ها ---
    // scope پیش‌فرض: public.

    @GET("projects/")
    suspend fun projects(@Query("scope") scope: String = "public", @Query("page") page: Int = 1): Page<Project>

    @GET("projects/{id}/")
    suspend fun project(@Path("id") id: Int): Project

    @Multipart
    @POST("projects/")
    suspend fun createProject(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Project

    /**
     * The PATCH counterpart for projects, which returns the updated Project.
     */
    @Multipart
    @PATCH("projects/{id}/")
    suspend fun patchProject(
        @Path("id") id: Int,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Project

    // --- اعلان‌ها ---

    @GET("notifications/count/")
    suspend fun unreadCount(): UnreadCount

    /**
     * Retrofit leaves a null unread out of the query string, so the request then carries only
     * page.
     */
    @GET("notifications/")
    suspend fun notifications(@Query("unread") unread: String? = null, @Query("page") page: Int = 1): Page<Notification>

    @POST("notifications/{id}/read/")
    suspend fun markRead(@Path("id") id: Int): Notification

    @POST("notifications/read-all/")
    suspend fun markAllRead(): ReadAllResult

    // --- پیام‌رسان ---

    @GET("messenger/unread/")
    suspend fun messengerUnread(): ChatUnread

    @GET("messenger/conversations/")
    suspend fun conversations(): List<ChatThread>

    @GET("messenger/contacts/")
    suspend fun chatContacts(@Query("q") query: String? = null, @Query("page") page: Int = 1): Page<ChatContact>

    /**
     * Returns the thread's messages as a plain list, with no Page wrapper or page parameter.
     */
    @GET("messenger/conversations/{id}/")
    suspend fun conversation(@Path("id") id: Int): List<ChatMessage>

    // ارسال متن یا متن+عکس (path یکی؛ multipart وقتی عکس هست).
    @POST("messenger/conversations/{id}/")
    suspend fun sendTextMessage(@Path("id") id: Int, @Body body: Map<String, String>): ChatMessage

    /**
     * Shares its path with sendTextMessage, but sends the text fields as multipart parts alongside
     * the image files instead of as a JSON map.
     */
    @Multipart
    @POST("messenger/conversations/{id}/")
    suspend fun sendMessageWithImage(
        @Path("id") id: Int,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): ChatMessage

    // شروع گفت‌وگو.
    @POST("messenger/conversations/start/")
    suspend fun startConversation(@Body body: StartThread): ChatThread

    // --- تیکت ---

    @GET("tickets/")
    suspend fun tickets(@Query("page") page: Int = 1): Page<Ticket>

    @GET("tickets/{id}/")
    suspend fun ticket(@Path("id") id: Int): Ticket

    @POST("tickets/")
    suspend fun createTicket(@Body body: NewTicket): Ticket

    /**
     * The response is the whole Ticket, not only the new reply.
     */
    @POST("tickets/{id}/replies/")
    suspend fun replyToTicket(@Path("id") id: Int, @Body body: NewReply): Ticket

    // --- آپلود تکه‌ای ---

    @POST("uploads/")
    suspend fun startUpload(@Body body: UploadStart): UploadSession

    /** پیشرفت نشست. */
    @GET("uploads/{session}/")
    suspend fun uploadStatus(@Path("session") session: String): UploadSession

    /** تکهٔ index — بدنهٔ خام باینری. */
    @PUT("uploads/{session}/chunks/{index}/")
    suspend fun putChunk(
        @Path("session") session: String,
        @Path("index") index: Int,
        @Body body: RequestBody,
    ): UploadSession

    /**
     * Finalizes the session once its chunks have been sent with putChunk.
     */
    @POST("uploads/{session}/complete/")
    suspend fun completeUpload(@Path("session") session: String): UploadSession

    /**
     * Deletes the upload session and returns a Cancelled result.
     */
    @DELETE("uploads/{session}/")
    suspend fun cancelUpload(@Path("session") session: String): Cancelled
}
