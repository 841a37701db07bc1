/*
 * Orders JSON objects by their "nodo" string, ignoring case; elements that are not objects or lack
 * "nodo" make compare throw.
 */
package it.solravia.waiter.adapters

import com.google.gson.JsonElement

import java.util.Comparator

class SetAllComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as JsonElement).asJsonObject.get("nodo").asString.toLowerCase(), (o2 as JsonElement).asJsonObject.get("nodo").asString.toLowerCase())
    }
}
