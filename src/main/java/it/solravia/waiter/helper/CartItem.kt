/*
 * A mutable cart line: article id and JSON, total, quantity (starting at 1) and nested CartItems.
 */
package it.solravia.waiter.helper

import com.google.gson.JsonObject

class CartItem{
    var idarticolo: Int = 0
    var articolo: JsonObject? = null
    var totale: Double = 0.0
    var count: Int = 1
    var groupList: ArrayList<CartItem> = ArrayList()
}
