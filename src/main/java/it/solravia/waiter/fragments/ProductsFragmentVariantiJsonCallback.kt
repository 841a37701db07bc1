/*
 * Shared singleton filling a (JsonObject, Int) -> Unit callback slot; both arguments are ignored.
 */
package it.solravia.waiter.fragments

import com.google.gson.JsonObject

internal object ProductsFragmentVariantiJsonCallback: Function2<JsonObject, Int, Unit> {

    // Intentionally does nothing
    override fun invoke(json: JsonObject, i: Int) {

    }
}
