/*
 * Sorts JSON objects by their nome string, in the same way and with the same throwing cases as the
 * categoria comparator.
 */
package it.solravia.waiter.fragments

import com.google.gson.JsonElement

import java.util.Comparator

class ProductsFragmentVariantiNomeComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val s1 = (a as JsonElement).asJsonObject.get("nome").asString
        val s2 = (b as JsonElement).asJsonObject.get("nome").asString
        return compareValues(s1, s2)
    }

}
