/*
 * Supplies a do-nothing callback wherever the (CartItem, Int) function type is required.
 */
package it.solravia.waiter.fragments

import it.solravia.waiter.helper.CartItem

/**
 * Shared stateless callback; both the cart item and its index are ignored.
 */
internal object CartItemNoOpCallback : (CartItem, Int) -> Unit {
    override fun invoke(cart: CartItem, index: Int) {
    }
}
