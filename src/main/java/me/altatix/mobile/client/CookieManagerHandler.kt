/*
 * Bridges a Flutter method channel to the Android WebView CookieManager. onMethodCall checks the
 * arguments and hands each method name to a helper that reads, writes or removes cookies and
 * answers through the Result. Reads parse the cookie header string into maps. Writes build a
 * Set-Cookie style string and, when the asynchronous CookieManager callback reports success,
 * update cookieCache and send an event back over the same channel. cookieCache is shared with a
 * polling loop that initialize starts; the loop compares the live cookies of a fixed domain list
 * with the cache and reports additions and value changes, while getAllCookies answers from the
 * cache alone and dispose stops everything by cancelling the scope.
 */
package me.altatix.mobile.client

import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The channel is used only to send events back to Dart after successful writes and after polling
 * finds changes.
 */
class CookieManagerHandler(private val channel: MethodChannel) : MethodCallHandler {
    companion object {
        private const val TAG = "CookieManagerHandler"
    }

    private val cookieManager = CookieManager.getInstance()
    /**
     * The Main dispatcher keeps channel.invokeMethod on the main thread, and SupervisorJob stops a
     * failed notification coroutine from cancelling the polling loop or its sibling coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Keyed by "domain:name" with the domain exactly as the caller or the polling list gave it, so
     * ".x.org:id" and "x.org:id" are separate entries. It is written from CookieManager callbacks
     * and from the polling coroutine.
     */
    private val cookieCache = ConcurrentHashMap<String, Map<String, Any>>()

    init {
        // Turns on cookie storage for the process-wide CookieManager before any call is handled.
        cookieManager.setAcceptCookie(true)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                initialize(result)
            }
            "getCookies" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    getCookies(url, result)
                } else {
                    result.error("INVALID_ARGUMENT", "URL is required", null)
                }
            }
            "getCookie" -> {
                val url = call.argument<String>("url")
                val name = call.argument<String>("name")
                if (url != null && name != null) {
                    getCookie(url, name, result)
                } else {
                    result.error("INVALID_ARGUMENT", "URL and name are required", null)
                }
            }
            "setCookie" -> {
                @Suppress("UNCHECKED_CAST")
                val cookie = call.arguments as Map<String, Any>
                setCookie(cookie, result)
            }
            "deleteCookie" -> {
                val url = call.argument<String>("url")
                val name = call.argument<String>("name")
                val domain = call.argument<String>("domain")
                if (url != null && name != null) {
                    // domain may be null; it then only decides that no Domain attribute is sent,
                    // and the cache and events are skipped.
                    deleteCookie(url, name, domain, result)
                } else {
                    result.error("INVALID_ARGUMENT", "URL and name are required", null)
                }
            }
            "deleteAllCookies" -> {
                deleteAllCookies(result)
            }
            "getAllCookies" -> {
                getAllCookies(result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun initialize(result: Result) {
        try {
            // Start monitoring cookie changes
            startCookiePolling()
            // Answers true right after launching the loop, so the first poll happens 5 seconds
            // later; each initialize call launches one more loop.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize", e)
            result.error("INITIALIZATION_ERROR", e.message, null)
        }
    }

    private fun getCookies(url: String, result: Result) {
        try {
            // Returns the Cookie header form for the URL, or null when no cookie matches.
            val cookieString = cookieManager.getCookie(url)
            if (cookieString != null) {
                val cookies = parseCookies(cookieString, url)
                result.success(cookies)
            } else {
                // With no cookies the answer is an empty list rather than null.
                result.success(emptyList<Map<String, Any>>())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cookies", e)
            result.error("GET_COOKIES_ERROR", e.message, null)
        }
    }

    private fun getCookie(url: String, name: String, result: Result) {
        try {
            val cookieString = cookieManager.getCookie(url)
            if (cookieString != null) {
                val cookies = parseCookies(cookieString, url)
                // Takes the first entry with that name; when none has it, success(null) is sent,
                // the same answer as the no-cookies case.
                val cookie = cookies.find { it["name"] == name }
                result.success(cookie)
            } else {
                result.success(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cookie", e)
            result.error("GET_COOKIE_ERROR", e.message, null)
        }
    }

    private fun setCookie(cookie: Map<String, Any>, result: Result) {
        try {
            // name, value and domain are required: a missing or non-string value throws here and
            // is reported as SET_COOKIE_ERROR, while the remaining fields fall back to defaults.
            val name = cookie["name"] as String
            val value = cookie["value"] as String
            val domain = cookie["domain"] as String
            val path = cookie["path"] as? String ?: "/"
            // Milliseconds since the epoch, which buildCookieString turns into an Expires date;
            // when it is absent, no Expires attribute is written.
            val expiresDate = cookie["expiresDate"] as? Long
            val isSecure = cookie["isSecure"] as? Boolean ?: false
            val isHttpOnly = cookie["isHttpOnly"] as? Boolean ?: false
            val sameSite = cookie["sameSite"] as? String

            // The URL uses the domain without its leading dot and the scheme from isSecure, so a
            // secure cookie is written through an https URL.
            val url = buildUrl(domain, path, isSecure)
            val cookieString = buildCookieString(
                name, value, domain, path, expiresDate, isSecure, isHttpOnly, sameSite
            )

            // The callback fires asynchronously, and the Result is answered only inside it, so the
            // Dart call completes after the write finishes.
            cookieManager.setCookie(url, cookieString) { success ->
                if (success) {
                    // Update cache
                    val key = "$domain:$name"
                    // Stores the caller's original map, so getAllCookies returns every field that
                    // was passed in, including ones the store never reports back.
                    cookieCache[key] = cookie
                    
                    // Notify listeners
                    scope.launch {
                        channel.invokeMethod("onCookieChanged", cookie)
                    }
                }
                result.success(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set cookie", e)
            result.error("SET_COOKIE_ERROR", e.message, null)
        }
    }

    private fun deleteCookie(url: String, name: String, domain: String?, result: Result) {
        try {
            // Deletion works by writing an empty value that expires at once.
            // A domain with a leading dot names a cookie set for subdomains, which only a
            // matching Domain attribute replaces.
            val cookieString = "$name=; Max-Age=0" +
                if (domain?.startsWith(".") == true) "; Domain=$domain" else ""
            
            // Same pattern as setCookie: the cache and the event change only on success, and the
            // Result is sent from the callback.
            cookieManager.setCookie(url, cookieString) { success ->
                if (success && domain != null) {
                    // Update cache
                    val key = "$domain:$name"
                    // The key uses the caller's domain string unchanged, dot included, so it
                    // removes an entry only if that exact string was used when caching.
                    cookieCache.remove(key)
                    
                    // Notify listeners
                    scope.launch {
                        channel.invokeMethod("onCookieDeleted", mapOf("name" to name, "domain" to domain))
                    }
                }
                result.success(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete cookie", e)
            result.error("DELETE_COOKIE_ERROR", e.message, null)
        }
    }

    private fun deleteAllCookies(result: Result) {
        try {
            // Clears every cookie in the WebView store, including those set outside this handler.
            cookieManager.removeAllCookies { success ->
                if (success) {
                    // The cache is emptied only on success; on failure its entries stay and false
                    // is returned.
                    cookieCache.clear()
                    
                    // Notify listeners
                    scope.launch {
                        channel.invokeMethod("onAllCookiesDeleted", null)
                    }
                }
                result.success(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete all cookies", e)
            result.error("DELETE_ALL_COOKIES_ERROR", e.message, null)
        }
    }

    private fun getAllCookies(result: Result) {
        // Holds only cookies set through setCookie or seen by polling, and is empty until one of
        // those has happened.
        val cookies = cookieCache.values.toList()
        result.success(cookies)
    }

    private fun parseCookies(cookieString: String, url: String): List<MutableMap<String, Any>> {
        val cookies = mutableListOf<MutableMap<String, Any>>()
        // An unparsable URL leaves the domain field as an empty string instead of failing the
        // whole parse.
        val host = try {
            URL(url).host
        } catch (e: Exception) {
            Log.w(TAG, "Invalid URL for cookie parsing: $url", e)
            ""
        }
        
        // Parse "name1=value1; name2=value2" format
        val cookieParts = cookieString.split(";")
        for (part in cookieParts) {
            // limit = 2 keeps '=' inside values: "t=a=b" gives name "t" and value "a=b"; parts
            // without '=' are skipped.
            val nameValue = part.trim().split("=", limit = 2)
            if (nameValue.size == 2) {
                val name = nameValue[0].trim()
                val value = nameValue[1].trim()
                
                // The header string carries only names and values, so path, isSecure and
                // isHttpOnly are fixed defaults here, not the stored attributes.
                val cookie = mutableMapOf<String, Any>(
                    "name" to name,
                    "value" to value,
                    "domain" to host,
                    "path" to "/",
                    "isSecure" to false,
                    "isHttpOnly" to false
                )
                
                cookies.add(cookie)
            }
        }
        
        return cookies
    }

    private fun buildUrl(domain: String, path: String, isSecure: Boolean): String {
        val protocol = if (isSecure) "https" else "http"
        return "$protocol://${domain.removePrefix(".")}$path"
    }

    private fun buildCookieString(
        name: String,
        value: String,
        domain: String,
        path: String,
        expiresDate: Long?,
        isSecure: Boolean,
        isHttpOnly: Boolean,
        sameSite: String?
    ): String {
        val parts = mutableListOf<String>()
        // Example: name "id", value "42", path "/", domain ".example.org", expiresDate 0 and
        // isSecure true give "id=42; Path=/; Domain=.example.org; Expires=Thu, 01 Jan 1970
        // 00:00:00 GMT; Secure".
        parts.add("$name=$value")
        parts.add("Path=$path")
        
        // A leading dot sets the cookie for the domain and its subdomains; without one it stays
        // host-only.
        if (domain.startsWith(".")) {
            parts.add("Domain=$domain")
        }
        
        if (expiresDate != null) {
            val date = Date(expiresDate)
            // Locale.US keeps day and month names in English, and the GMT zone fixes the time and
            // zone name, whatever the device settings are.
            val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
            parts.add("Expires=${dateFormat.format(date)}")
        }
        
        if (isSecure) {
            parts.add("Secure")
        }
        
        if (isHttpOnly) {
            parts.add("HttpOnly")
        }
        
        // SameSite is added only on API 29 and later; on older versions the given value is dropped
        // without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && sameSite != null) {
            parts.add("SameSite=$sameSite")
        }
        
        return parts.joinToString("; ")
    }

    private fun startCookiePolling() {
        // Poll for cookie changes every 5 seconds
        scope.launch {
            // isActive turns false once dispose cancels the scope, and delay also throws on
            // cancellation, so the loop ends either way.
            while (isActive) {
                delay(5000)
                checkForCookieChanges()
            }
        }
    }

    private fun checkForCookieChanges() {
        // The dotted and bare forms are polled separately with their own cache keys, so one cookie
        // can be reported once under each.
        val mainDomains = listOf(".webshop.example", "webshop.example")
        
        for (domain in mainDomains) {
            val url = "https://$domain"
            val cookieString = cookieManager.getCookie(url)
            if (cookieString != null) {
                val currentCookies = parseCookies(cookieString, url)
                
                for (cookie in currentCookies) {
                    val name = cookie["name"] as String
                    val key = "$domain:$name"
                    
                    val oldCookie = cookieCache[key]
                    // A name not yet cached for this domain is reported as added, which covers
                    // every cookie found on the first poll.
                    if (oldCookie == null) {
                        // New cookie
                        cookieCache[key] = cookie
                        scope.launch {
                            channel.invokeMethod("onCookieAdded", cookie)
                        }
                    } else {
                        // Check for changes
                        if (oldCookie["value"] != cookie["value"]) {
                            // Cookie updated
                            cookieCache[key] = cookie
                            // Only a changed value counts as an update; cookies that disappear are
                            // never reported and their cache entries stay.
                            scope.launch {
                                channel.invokeMethod("onCookieUpdated", cookie)
                            }
                        }
                    }
                }
            }
        }
    }

    fun dispose() {
        // Cancels the polling loop and any pending event coroutines; coroutines launched on the
        // cancelled scope afterwards do not run.
        scope.cancel()
    }
}
