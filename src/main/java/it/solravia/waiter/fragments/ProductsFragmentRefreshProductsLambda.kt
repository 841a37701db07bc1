/*
 * Body for a doAsync call on the fragment: it requests products through Api.orders and passes the
 * async context on, so replies reach the UI thread.
 */
package it.solravia.waiter.fragments

import it.solravia.waiter.helper.Api

import org.jetbrains.anko.AnkoAsyncContext

internal class ProductsFragmentRefreshProductsLambda (val fragment: ProductsFragment): Function1<AnkoAsyncContext<ProductsFragment>, Unit> {

    override fun invoke(async: AnkoAsyncContext<ProductsFragment>) {
        Api.orders.getProducts(fragment.activity!!, ProductsFragmentRefreshProductsListener(this, async))
    }
}
