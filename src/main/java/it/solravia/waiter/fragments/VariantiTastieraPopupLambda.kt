/*
 * Runs as a background task that picks which variant keyboard to load for a cart item and then
 * asks the orders API for its variants. The item's article id is matched against the
 * configuration's article-to-keyboard list. If nothing matches, the default variant keyboard id is
 * used instead. The result goes to a VariantiTastieraApiListener, which holds this object and the
 * async context, so the stored fragment, adapter, progress bar, recycler and dialog are available
 * when the response arrives.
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

internal class VariantiTastieraPopupLambda(
    val fragment: ProductsFragment,
    val main: CartItem,
    val adapter: ProductsAdapter,
    val progress: ProgressBar,
    val recycler: WildScrollRecyclerView,
    val dialog: CFAlertDialog
) : Function1<AnkoAsyncContext<ProductsFragment>, Unit> {
    override fun invoke(async: AnkoAsyncContext<ProductsFragment>) {
        // A missing or JSON-null article, or a missing or JSON-null idarticolo, gives -1.
        val idArt = (if (main.articolo != null && !main.articolo!!.isJsonNull && main.articolo!!
                .has("idarticolo")
        ) {
            if (!main.articolo!!.get("idarticolo").isJsonNull) main.articolo!!.get("idarticolo").asInt else -1
        } else -1)

        // Keyboard bound to this article, otherwise the configured default variant keyboard
        val configuration = StateManager.posConfiguration
        var idTastiera = if (configuration != null && configuration.has("tastiereArticoli")
            && configuration.get("tastiereArticoli").isJsonArray && configuration.get("tastiereArticoli")
                .getAsJsonArray().size() > 0
        ) {
            var found = -1
            for (el in configuration.get("tastiereArticoli").getAsJsonArray()) {
                // Each entry is cast to JsonObject, and the first entry whose idarticolo equals
                // idArt wins. When idArt is -1, only an entry with idarticolo -1 could match.
                val obj = el as JsonObject
                if (obj.has("idtastiera") && obj.has("idarticolo")) {
                    if (obj.get("idarticolo").asInt == idArt) {
                        found = obj.get("idtastiera").asInt
                        break
                    }
                }
            }
            found
        } else -1

        if (idTastiera == -1) {
            val configuration = StateManager.posConfiguration
            // Only a positive IdTastieraVarianti is used. A zero, negative or absent value gives
            // 0, so -3 becomes 0.
            idTastiera = if (configuration != null && configuration
                    .has("IdTastieraVarianti")
            ) if (configuration
                    .get("IdTastieraVarianti")
                    .getAsInt() > 0
            ) configuration
                .get("IdTastieraVarianti")
                .getAsInt() else 0 else 0
        }
        // getActivity() is asserted non-null, so the fragment must still be attached when this
        // task runs.
        Api.orders.getVariantiProducts(
            fragment.getActivity()!!,
            idTastiera,
            VariantiTastieraApiListener(this, async)
        )

    }
}
