/*
 * Checks the cookie channel end to end under Robolectric by sending calls as the Dart side would
 * and comparing three things: the value given to the Result, the events the app sends back (kept
 * in order in events), and what CookieManager then holds. JUnit builds a new instance for each
 * test, so every test gets its own activity and event list. The paused main looper is moved by
 * hand, so posted or delayed work runs only when a test asks.
 */
package me.altatix.mobile.client

import android.os.Looper
import android.webkit.CookieManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test starts the app and calls it on its channel as the Dart side would. */
@RunWith(RobolectricTestRunner::class)
class CookieChannelTest {
    /**
     * setup runs onCreate, which has MainActivity configure the engine and register the handler
     * before any call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    private val events = mutableListOf<Pair<String, Any?>>()
    private val lang = mapOf("name" to "lang", "value" to "en", "domain" to "webshop.example")

    init {
        messenger.dartListener = { _, call -> events.add(call.method to call.arguments) }
    }

    /** Sends a call and answers its value, its error code, or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any> = emptyMap()): Any? {
        // Filled synchronously: the stub messenger calls the handler directly and the idle below
        // runs anything it posted, so answer is set by the time it is read; a call that never
        // answers returns null.
        var answer: Any? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        }
        messenger.callFromDart("me.altatix.mobile.client/cookies", MethodCall(method, arguments), result)
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /**
     * Moves the looper clock five seconds ahead, running work that comes due within that time.
     */
    private fun pollOnce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun setCookieStoresItAndTellsTheDartSide() {
        assertEquals(true, call("setCookie", lang))
        assertEquals(listOf("onCookieChanged" to lang), events)
        assertEquals("lang=en", CookieManager.getInstance().getCookie("http://webshop.example/"))
    }

    @Test
    fun getCookiesListsTheCookiesOfTheUrl() {
        call("setCookie", lang)
        // getCookies answers each cookie with path, isSecure and isHttpOnly added to the fields
        // setCookie was given.
        val cookie = lang + mapOf("path" to "/", "isSecure" to false, "isHttpOnly" to false)
        assertEquals(listOf(cookie), call("getCookies", mapOf("url" to "http://webshop.example/")))
        assertEquals(emptyList<Any>(), call("getCookies", mapOf("url" to "http://other.example/")))
    }

    @Test
    fun getCookiesOnAUrlWithoutSchemeAnswersAStringDomain() {
        call("setCookie", lang)
        val cookies = call("getCookies", mapOf("url" to "webshop.example")) as List<*>
        assertEquals("", (cookies.single() as Map<*, *>)["domain"])
    }

    @Test
    fun getCookieAnswersOneCookieOrNull() {
        call("setCookie", lang)
        val url = "http://webshop.example/"
        assertEquals("en", (call("getCookie", mapOf("url" to url, "name" to "lang")) as Map<*, *>)["value"])
        assertNull(call("getCookie", mapOf("url" to url, "name" to "currency")))
    }

    @Test
    fun deleteCookieEmptiesItAndTellsTheDartSide() {
        call("setCookie", lang)
        val arguments = mapOf("url" to "http://webshop.example/", "name" to "lang", "domain" to "webshop.example")
        assertEquals(true, call("deleteCookie", arguments))
        assertEquals("onCookieDeleted" to mapOf("name" to "lang", "domain" to "webshop.example"), events.last())
        assertEquals(emptyList<Any>(), call("getAllCookies"))
        // Deleting leaves the cookie in CookieManager with an empty value rather than removing it,
        // while getAllCookies no longer lists it.
        assertEquals("lang=", CookieManager.getInstance().getCookie("http://webshop.example/"))
    }

    @Test
    fun deleteCookieEmptiesACookieSetForSubdomains() {
        val subdomains = mapOf("domain" to ".webshop.example")
        call("setCookie", lang + subdomains)
        call("deleteCookie", mapOf("url" to "http://webshop.example/", "name" to "lang") + subdomains)
        assertEquals("lang=", CookieManager.getInstance().getCookie("http://webshop.example/"))
    }

    @Test
    fun deleteAllCookiesEmptiesTheStoreAndTellsTheDartSide() {
        call("setCookie", lang)
        assertEquals(true, call("deleteAllCookies"))
        assertEquals("onAllCookiesDeleted" to null, events.last())
        assertEquals(emptyList<Any>(), call("getCookies", mapOf("url" to "http://webshop.example/")))
        assertEquals(emptyList<Any>(), call("getAllCookies"))
    }

    @Test
    fun getAllCookiesAnswersTheCachedMaps() {
        val secure = mapOf("name" to "id", "value" to "7", "domain" to "webshop.example", "isSecure" to true)
        call("setCookie", lang)
        call("setCookie", secure)
        // Compared as sets because the order of the answer is not checked; the maps come back
        // exactly as sent, with no path or flags added, unlike getCookies.
        assertEquals(setOf(lang, secure), (call("getAllCookies") as List<*>).toSet())
    }

    @Test
    fun initializePollsForAddedAndUpdatedCookies() {
        assertEquals(true, call("initialize"))
        CookieManager.getInstance().setCookie("https://webshop.example", "promo=a")
        pollOnce()
        CookieManager.getInstance().setCookie("https://webshop.example", "promo=b")
        pollOnce()
        // Events are reduced to method and value and then deduplicated, so a change reported more
        // than once still counts once; a is added first, then b updates it.
        val seen = events.map { it.first to (it.second as Map<*, *>)["value"] }.distinct()
        assertEquals(listOf("onCookieAdded" to "a", "onCookieUpdated" to "b"), seen)
    }

    @Test
    fun noPollingOnceTheActivityIsDestroyed() {
        call("initialize")
        // Destroy reaches cleanUpFlutterEngine, which disposes the handler, so the later poll must
        // send nothing.
        activity.destroy()
        CookieManager.getInstance().setCookie("https://webshop.example", "promo=a")
        pollOnce()
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun aCookieThatExpiredIsLeftOut() {
        // An expiresDate of 0 lies in the past, so CookieManager keeps no cookie even though
        // setCookie answers true.
        assertEquals(true, call("setCookie", lang + mapOf("expiresDate" to 0L)))
        assertNull(CookieManager.getInstance().getCookie("http://webshop.example/"))
    }

    @Test
    fun aSecureCookieGoesOnlyOverHttps() {
        call("setCookie", lang + mapOf("isSecure" to true))
        assertEquals(emptyList<Any>(), call("getCookies", mapOf("url" to "http://webshop.example/")))
        assertEquals(1, (call("getCookies", mapOf("url" to "https://webshop.example/")) as List<*>).size)
    }

    @Test
    fun callsWithoutTheirArgumentsAreRefused() {
        assertEquals("INVALID_ARGUMENT", call("getCookies"))
        assertEquals("INVALID_ARGUMENT", call("getCookie", mapOf("url" to "http://webshop.example/")))
        assertEquals("INVALID_ARGUMENT", call("deleteCookie", mapOf("name" to "lang")))
        // A missing domain fails as SET_COOKIE_ERROR, not as INVALID_ARGUMENT like the other
        // missing arguments.
        assertEquals("SET_COOKIE_ERROR", call("setCookie", lang - "domain"))
        // None of the refused calls sends an event.
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("refresh"))
    }
}
