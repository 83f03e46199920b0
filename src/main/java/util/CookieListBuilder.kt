/*
 * Collects cookie entries in call order. A null value gives an empty entry, for example "k=;".
 */
package util

/** Builds the device cookies, one `key=value;` entry each. */
class CookieListBuilder {
    private val cookies = ArrayList<String>()

    fun add(key: String, value: String?) {
        cookies.add("$key=${value.orEmpty()};")
    }

    /**
     * Returns the builder's own list, so later add calls still show in it.
     */
    fun build(): ArrayList<String> = cookies
}
