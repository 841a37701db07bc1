/*
 * Works out which variants keyboard to load for a cart item's article and then asks the orders API
 * for that keyboard's products. It runs as an Anko async block over OrderFragment. The id comes
 * from the article-to-keyboard mapping in StateManager.posConfiguration, with fallback to a
 * configured default. The UI fields go to VariantiTastieraListener through this, along with the
 * async context.
 */
package it.solravia.waiter.fragments

import android.widget.ProgressBar
import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonObject
import it.solravia.waiter.adapters.ProductsAdapter
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.StateManager
import org.jetbrains.anko.AnkoAsyncContext

internal class VariantiTastieraLoader(
    val fragment: OrderFragment,
    val main: CartItem,
    val adapter: ProductsAdapter,
    val progress: ProgressBar,
    val recycler: WildScrollRecyclerView,
    val dialog: CFAlertDialog
) : Function1<AnkoAsyncContext<OrderFragment>, Unit> {
    override fun invoke(async: AnkoAsyncContext<OrderFragment>) {
        // If the article or its idarticolo is missing or JSON null, the id is -1.
        val articleId = if (main.articolo != null && !main.articolo!!.isJsonNull && main.articolo!!.has("idarticolo") && !main.articolo!!.get("idarticolo")
                .isJsonNull
        )
            main.articolo!!.get("idarticolo").asInt
        else
            -1

        // Takes idtastiera from the first tastiereArticoli entry whose idarticolo equals
        // articleId. The result is -1 if the array is absent or empty, or if no entry matches.
        var idVariantiTastieraDaCaricare: Int = if (StateManager.posConfiguration != null &&
            StateManager.posConfiguration!!.has("tastiereArticoli") &&
            StateManager.posConfiguration!!["tastiereArticoli"].isJsonArray &&
            StateManager.posConfiguration!!["tastiereArticoli"].asJsonArray.size() > 0
        ) {
            val arr = StateManager.posConfiguration!!["tastiereArticoli"].asJsonArray
            var value: Int? = null
            for (el in arr) {
                // The cast throws ClassCastException if any element before a match is not a JSON
                // object.
                val obj = el as JsonObject
                if (obj.has("idtastiera") && obj.has("idarticolo") && obj["idarticolo"].asInt == articleId) {
                    value = obj["idtastiera"].asInt
                    break
                }
            }
            value ?: -1
        } else -1

        // No keyboard bound to this article: use the configured default variants keyboard
        if (idVariantiTastieraDaCaricare == -1) {
            // A non-positive IdTastieraVarianti is clamped to 0, so -3 becomes 0 and 5 stays 5.
            // When nothing is configured the result is also 0.
            if (StateManager.posConfiguration != null &&
                StateManager.posConfiguration!!.has("IdTastieraVarianti")
            ) {
                idVariantiTastieraDaCaricare = StateManager.posConfiguration!!["IdTastieraVarianti"]
                    .asInt.takeIf { it > 0 } ?: 0
            } else {
                idVariantiTastieraDaCaricare = 0
            }
        }

        // activity!! throws if the fragment is no longer attached when this block runs.
        Api.orders.getVariantiProducts(
            fragment.activity!!,
            idVariantiTastieraDaCaricare,
            VariantiTastieraListener(this, async)
        )
    }
}
