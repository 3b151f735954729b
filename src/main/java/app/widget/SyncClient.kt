package app.widget

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Fetch a followed sync entry from the site: POST JSON {op:"get", id, auth, since},
 * receiving {rev,iv,data} where data is AES-GCM(JSON of the bundle).
 *
 * Credentials derive from the code by HKDF. The widget lifts only the
 * bundle's "widget" block.
 *
 * Result status: 1 = error with a message, 2 = settings changed, 3 = nothing changed.
 */
object SyncClient {

    /**
     * HKDF extract salt shared by every derived value, so changing it changes the id, auth token
     * and key that any given code produces.
     */
    val salt = "happening-now settings sync v1".toByteArray(Charsets.UTF_8)

    /**
     * Crockford-base32 decode: I and L read as 1, O as 0, anything but
     * letters and digits ignored, case-blind. Returns the 20 decoded bytes
     * or null if not a well-formed code.
     */
    @JvmStatic fun decodeCode(input: String): ByteArray? {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        // Non-alphanumerics are stripped before I, L and O are mapped, so "o-1" becomes "01"; a U
        // survives this and is rejected by the alphabet lookup below.
        val s = input.uppercase()
            .replace("[^0-9A-Z]".toRegex(), "")
            .replace("[IL]".toRegex(), "1")
            .replace("O", "0")
        // 32 symbols of 5 bits are exactly 160 bits, which fill the 20 output bytes with no bits
        // left over, so o never passes 19.
        if (s.length != 32) return null
        val out = ByteArray(20)
        var buf = 0; var bits = 0; var o = 0
        for (ch in s) {
            val v = alphabet.indexOf(ch)
            if (v < 0) return null
            buf = (buf shl 5) or v; bits += 5
            // Once 8 or more bits are buffered, the top 8 are emitted and only the unemitted low
            // bits are kept; after two symbols, bits is 10, one byte goes out and 2 bits remain.
            if (bits >= 8) { bits -= 8; out[o++] = ((buf ushr bits) and 0xff).toByte(); buf = buf and ((1 shl bits) - 1) }
        }
        return out
    }

    /** HKDF (SHA-256): extract with the fixed salt, then one expand block over info bytes + 0x01. */
    fun expand(chain: ByteArray, info: String): ByteArray {
        // The extract step gives prk = HMAC-SHA256 keyed by the salt over the decoded code bytes.
        val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(chain)
        // A single expand block is T(1) = HMAC(prk, info || 0x01), so each derived value is 32
        // bytes.
        return Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(prk, "HmacSHA256"))
        }.doFinal(info.toByteArray(Charsets.UTF_8) + byteArrayOf(1))
    }

    /**
     * The labels "id", "auth" and "key" give three unrelated 32-byte values: the first two become
     * 64-character lowercase hex strings, and the key stays raw as a 32-byte AES key.
     */
    private fun fromCode(code: String): SyncCredentials? {
        val chain = decodeCode(code) ?: return null
        return SyncCredentials(
            expand(chain, "id").joinToString("") { "%02x".format(it) },
            expand(chain, "auth").joinToString("") { "%02x".format(it) },
            expand(chain, "key")
        )
    }

    fun decryptBundle(creds: SyncCredentials, iv: String, data: String): JSONObject {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit GCM tag is checked in doFinal, which throws on a wrong key or altered data;
        // fetchSettings catches this with runCatching.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(creds.keyBytes, "AES"),
            GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT))
        )
        return JSONObject(String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8))
    }

    /**
     * Fetch the widget block behind a code. refresh=false sends the
     * last-seen rev, so an unchanged entry comes back as "same";
     * refresh=true sends rev 0 and fetches unconditionally.
     */
    @JvmStatic fun fetchSettings(context: Context, code: String?, refresh: Boolean): FilterState {
        // With no code there is no request, and the result reads as nothing changed.
        if (code == null) return FilterState(null, 3)
        val creds = fromCode(code)
            ?: return errorResult("That isn't a sync code. It has 32 letters and numbers.")

        val prefs = context.getSharedPreferences("hn", Context.MODE_PRIVATE)
        // Sending the stored rev lets the server answer "same"; sending 0 always asks for the full
        // bundle.
        val since = if (refresh) 0 else prefs.getInt("followRev", 0)

        val body = JSONObject()
            .put("op", "get").put("id", creds.syncId).put("auth", creds.authToken).put("since", since)
            .toString()

        val conn = URL("https://news-site.example/v1/sync").openConnection() as HttpURLConnection
        val responseCode: Int
        val text: String
        // The finally block disconnects even when writing the body or reading the reply throws.
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/plain")
            conn.setRequestProperty("User-Agent", "happening-now-widget/1.0 (Android)")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            responseCode = conn.responseCode
            // Status 400 and above reads the error stream; a null stream gives empty text.
            text = (if (responseCode < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            conn.disconnect()
        }

        if (responseCode == 404) return errorResult("The site has no settings for that code. It may have been turned off there.")
        // Only 200 reaches parsing, so any other status, such as 500, gets the generic message.
        if (responseCode != 200) return errorResult("Couldn't reach the site just now.")

        val json = JSONObject(text)
        val rev = json.optInt("rev", 0)
        // Remember the code and the rev seen before the bundle is opened.
        prefs.edit().putString("followCode", code)
            .putInt("followRev", rev).putLong("followAt", System.currentTimeMillis()).commit()
        // The rev is already saved here, so a "same" reply leaves prefs updated and reports
        // nothing changed.
        if (json.optBoolean("same", false)) return FilterState(null, 3)
        val bundle = runCatching { decryptBundle(creds, json.getString("iv"), json.getString("data")) }.getOrNull()
            ?: return errorResult("Couldn't open the settings with that code.")
        val widget = bundle.optJSONObject("widget") ?: return errorResult(
            "Your settings are there, but not yet in the widget's shape. " +
                "Open news-site.example once (any page but About) and it adds them."
        )
        // put changes the widget object in place and returns it, so received is that same object.
        val received = widget.put("source", "follow")
            // Followed settings replace the feed groups, never the page:
            // keep the page this device shows.
            .put("cat", FeedStore.getCurrentCategory(context).optString("id"))
        val config = FeedStore.sanitizeConfig(received)
            ?: return errorResult("Those settings have no news categories.")
        // Configs are compared by their JSON text after sanitizing, so an unchanged result skips
        // the save and reports 3.
        if (config.toString() == FeedStore.getConfig(context).toString()) {
            return FilterState(null, 3)
        }
        FeedStore.saveConfig(context, config)
        return FilterState(null, 2)
    }

    /**
     * Fetch the saved followed settings, if any. Without flag 4 the fetch
     * is unconditional (rev 0); with it, the saved rev is sent.
     */
    @JvmStatic fun fetchSavedSettings(context: Context, flags: Int): FilterState {
        val code = context.getSharedPreferences("hn", Context.MODE_PRIVATE).getString("followCode", null)
        // With flags = 4 the saved rev is sent; with flags = 0 or 1, refresh is true and rev 0 is
        // sent.
        return fetchSettings(context, code, refresh = (flags and 4) == 0)
    }

    /**
     * Status 1 always carries a message for the user.
     */
    fun errorResult(msg: String) = FilterState(msg, 1)
}
