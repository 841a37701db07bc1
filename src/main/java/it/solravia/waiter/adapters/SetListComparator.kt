/*
 * Orders JSON objects by the case-insensitive "nodo" string, the same ordering as
 * SetAllComparator; elements that are not objects or lack "nodo" throw.
 */
package it.solravia.waiter.adapters

import com.google.gson.JsonElement

import java.util.Comparator

class SetListComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as JsonElement).asJsonObject.get("nodo").asString.toLowerCase(), (o2 as JsonElement).asJsonObject.get("nodo").asString.toLowerCase())

    }
}
