/*
 * Collects query parameters in two maps, one for strings and one for booleans, and joins them into
 * a URL query string without a leading question mark. Callers chain put, putString and putBoolean,
 * then call build. build writes all string pairs first and the boolean pairs after them. Keys are
 * written as given; only string values are URL-encoded as UTF-8.
 */
package app.util

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

internal class ParamsBuilder {
    /**
     * A repeated key overwrites its earlier value, but a key present in both maps appears twice in
     * the output.
     */
    private val mStringParams: HashMap<String, String?> = hashMapOf()
    private val mBooleanParams: HashMap<String, Boolean> = hashMapOf()

    /*
    * Builds query parameters for keys with String values
    * */
    private fun buildStringQuery(): String {
        // Pairs come out in HashMap iteration order, not in insertion order.
        val q = StringBuffer()
        var value: String?
        for (mapEntry in mStringParams.entries) {
            // An ampersand goes before every pair except the first.
            if (q.isNotEmpty()) {
                q.append("&")
            }
            value = mapEntry.value
            try {
                q.append(mapEntry.key).append("=")
                // A null value is written as an empty string, giving key=; spaces encode as plus,
                // so the value a b for key q becomes q=a+b.
                q.append(URLEncoder.encode(value ?: "", "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(
                    "This method requires UTF-8 encoding support",
                    e
                )
            }
        }
        return q.toString()
    }

    /*
    * Builds query parameters for keys with boolean values
    * */
    private fun buildBooleanQuery(): String {
        val q = StringBuffer()
        var value: Boolean
        for (booleanEntry in mBooleanParams.entries) {
            if (q.isNotEmpty()) {
                q.append("&")
            }
            value = booleanEntry.value
            try {
                q.append(booleanEntry.key).append("=")
                // Booleans are written as the literal true or false, with no encoding.
                q.append(value.toString())
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(
                    "This method requires UTF-8 encoding support",
                    e
                )
            }
        }
        return q.toString()
    }

    /*
    * Determines whether the type of the key is string or boolean and routes it to the correct method
    * */
    fun put(key: String, value: Any?): ParamsBuilder {
        // Values that are neither Boolean nor String, including null, are ignored and nothing is
        // stored.
        if (value is Boolean) {
            putBoolean(key, value)
        }
        if (value is String) {
            putString(key, value)
        }
        return this
    }

    /*
   * Inserts String value into the mapping for string parameters
   * */
    fun putString(key: String, value: String?): ParamsBuilder {
        mStringParams[key] = value
        return this
    }

    /*
    * Inserts Boolean value into the mapping for boolean parameters
    * */
    fun putBoolean(key: String, value: Boolean): ParamsBuilder {
        mBooleanParams[key] = value
        return this
    }

    /**
     * Build the query string to attach to a URL. Does not attach "?" to front
     * of the string.
     *
     * @return The query string to attach to a URL.
     */
    fun build(): String {
        val q = StringBuffer()
        val stringQuery = buildStringQuery()
        val booleanQuery = buildBooleanQuery()
        q.append(stringQuery)
        // The joining ampersand is added only when both halves are non-empty. Example: the string
        // pair q=a+b and the boolean pair x=true give q=a+b&x=true, while x=true alone gives
        // x=true.
        if (stringQuery.isNotEmpty() && booleanQuery.isNotEmpty()) {
            q.append("&")
        }
        q.append(booleanQuery)
        return q.toString()
    }
}
