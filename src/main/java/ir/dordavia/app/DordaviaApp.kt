package ir.dordavia.app

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.push.PushNotifications
import ir.dordavia.app.push.PushRegistrar
import ir.dordavia.app.upload.ChunkedUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Wires shared services once per process and exposes simple accessors for Activities/Workers. */
class DordaviaApp : Application(), ImageLoaderFactory {

    lateinit var repository: DordaviaRepository
        private set
    lateinit var uploader: ChunkedUploader
        private set

    /** Process-lived scope for the session-gated background work below. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Assigned before the uploader, which takes this repository and its API client. Both
        // fields throw if read before onCreate runs.
        repository = DordaviaRepository.of(this)
        uploader = ChunkedUploader(this, repository, repository.api)
        PushNotifications.ensureChannel(this)

        // Seed the token cache early.
        scope.launch { repository.tokens.warmUp() }

        // Re-sync push registration whenever a session exists.
        scope.launch {
            // Only true values get through, so each emitted true re-syncs, and losing the session
            // triggers nothing here.
            repository.tokens.hasSession.filter { it }.collect {
                PushRegistrar.sync(this@DordaviaApp)
            }
        }

        // Refresh the profile and the messenger unread count whenever a session exists.
        scope.launch {
            repository.tokens.hasSession.filter { it }.collect {
                // The unread count is fetched only after me() returns.
                repository.me()
                repository.messengerUnread()
            }
        }
    }

    // Images are loaded through the shared API client, ignoring server cache headers.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { repository.api.httpClient }
            .crossfade(true)
            .respectCacheHeaders(false)
            .build()

    companion object {
        // Throws ClassCastException unless the application class is DordaviaApp.
        fun container(context: Context): DordaviaRepository =
            (context.applicationContext as DordaviaApp).repository
        fun uploads(context: Context): ChunkedUploader =
            (context.applicationContext as DordaviaApp).uploader
    }
}
