// Stand-in for the app's API server, for running and testing the app here (not part of the app).
// This file: the standalone start. Arguments: [port (default 8080)] [access token lifetime in
// seconds]; the lifetime may also come from -Dstub.accessTtl, the seed file from -Dstub.seed.
package ir.dordavia.stub

import java.io.File
import java.util.concurrent.CountDownLatch

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val ttl = args.getOrNull(1)?.toLongOrNull() ?: System.getProperty("stub.accessTtl")?.toLongOrNull() ?: 3600
    val seed = File(System.getProperty("stub.seed") ?: "stubs/seed.json")
    val server = StubServer(port, ttl, seed).apply { log = true }.start()
    Runtime.getRuntime().addShutdownHook(java.lang.Thread { server.stop() })
    println("Stand-in API server: ${server.baseUrl} (access tokens live ${ttl}s)")
    CountDownLatch(1).await()
}
