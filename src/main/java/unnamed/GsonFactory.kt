package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson the order report writes with: no HTML escaping, so a receipt keeps its characters.
 */
class GsonFactory {
    private val builder = GsonBuilder()

    fun setup(): GsonFactory = apply { builder.disableHtmlEscaping() }

    fun build(): Gson = builder.create()
}
