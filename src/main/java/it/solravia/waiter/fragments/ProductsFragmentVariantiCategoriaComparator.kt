/*
 * Sorts JSON objects by their categoria string; a non-object element or a missing field makes the
 * cast or accessor throw.
 */
package it.solravia.waiter.fragments

import com.google.gson.JsonElement

import java.util.Comparator

class ProductsFragmentVariantiCategoriaComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val c1 = (a as JsonElement).asJsonObject.get("categoria").asString
        val c2 = (b as JsonElement).asJsonObject.get("categoria").asString
        return compareValues(c1, c2)
    }

}
