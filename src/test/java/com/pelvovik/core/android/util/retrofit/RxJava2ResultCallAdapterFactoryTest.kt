/*
 * Points a Retrofit MediaAPI at a local JDK HttpServer on a free port and checks how
 * RxJava2ResultCallAdapterFactory wraps each kind of response. The handler maps three paths to a
 * plain body, a JSON error and a 500 whose body is not JSON. The last test stops the server so
 * that the call fails at the network. Every outcome arrives as a single Result emission, which the
 * tests read with blockingFirst.
 */
package com.pelvovik.core.android.util.retrofit

import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.MediaAPI
import com.pelvovik.core.android.util.typeclasses.Result
import com.sun.net.httpserver.HttpServer
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import java.io.IOException
import java.net.InetSocketAddress

/** The three outcomes every API call of the app turns into a Result: body, APIError, network failure. */
class RxJava2ResultCallAdapterFactoryTest {
    /**
     * Port 0 lets the system pick a free port, which is read back later through address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/media/u1/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/media/u1/m1/image" -> 200 to "bytes"
                "/media/u1/m2/image" -> 404 to """{"status":404,"code":"MEDIA_MISSING","detail":"No such media."}"""
                else -> 500 to "not json"
            }
            // The length given is in characters; it equals the byte count only because every body
            // here is ASCII.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Takes a port so the failure test can still call the server's old port after stopping it.
     */
    private fun api(port: Int = server.address.port) = Retrofit.Builder()
        .baseUrl("http://127.0.0.1:$port/")
        .addCallAdapterFactory(RxJava2ResultCallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
        .create(MediaAPI::class.java)

    @Test
    fun successCarriesTheBody() {
        val result = api().get("u1", "m1", "image").blockingFirst()
        assertEquals("bytes", (result as Result.Success).value.string())
    }

    @Test
    fun httpErrorsCarryTheApiErrorFromTheBodyOrTheStatusAlone() {
        val error = (api().get("u1", "m2", "image").blockingFirst() as Result.Error).throwable as APIError
        assertEquals(404, error.status)
        assertEquals("MEDIA_MISSING", error.code)
        assertEquals("No such media.", error.localizedMessage)

        // The m3 path reaches the else branch: a 500 whose body is not JSON, so the error carries
        // only the status and the fallback message.
        val plain = (api().get("u1", "m3", "image").blockingFirst() as Result.Error).throwable as APIError
        assertEquals(500, plain.status)
        assertEquals("An error occurred.", plain.localizedMessage)
    }

    @Test
    fun aNetworkFailureIsAnErrorResultNotAStreamError() {
        val port = server.address.port
        // Stops the server first, so the call below can't connect.
        server.stop(0)
        val result = api(port).get("u1", "m1", "image").blockingFirst()
        assertTrue((result as Result.Error).throwable is IOException)
    }
}
