/*
 * Locks the given tables through the rooms API and reacts on the UI thread. On success it switches
 * the room screen to a loading state and may open product ordering. It then refreshes the room
 * after a one-second delay and restores the lock button. On failure it shows an error dialog, and
 * dismissing that dialog restores the button. It runs as a function over an Anko async context, so
 * both callbacks return through uiThread before touching views. StateManager supplies the POS
 * configuration that decides navigation and holds the order lists cleared before it.
 */
package it.solravia.waiter.fragments

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.navigation.findNavController
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.StateManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BloccaActionDoTask(private val fragment: RoomFragment, val tb: JsonArray) : Function1<AnkoAsyncContext<RoomFragment>, Unit> {
    override fun invoke(async: AnkoAsyncContext<RoomFragment>) {
        Api.rooms.lockTables(fragment.activity!!, tb, object : Api.ApiListener{
            override fun OnSuccess(success: ApiResponse) {
                async.uiThread {
                    //show progress, hide content
                    fragment.rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility = View.VISIBLE
                    fragment.rootView?.findViewById<ImageView>(R.id.room_refresh)?.visibility = View.GONE
                    fragment.rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.visibility = View.GONE
                    fragment.rootView?.findViewById<CardView>(R.id.room_action_buttons)?.visibility = View.GONE

                    // The success payload may be missing or JSON null. In that case nothing is
                    // parsed and only the delayed refresh below runs.
                    if (success.Result != null && !success.Result?.isJsonNull!!) {
                        val result = success.Result!!
                        // Stays 0 when the response has no usable IdPrenotazione, and a 0 blocks
                        // the whole navigation path below.
                        var idPrenotazione = 0

                        if(result.has("IdPrenotazione") && !result.get("IdPrenotazione").isJsonNull){
                            idPrenotazione = result.get("IdPrenotazione").asInt
                        }

                        if(idPrenotazione != 0 && result.has("tables") && !result.get("tables").isJsonNull){
                            val tables = result.get("tables").asJsonArray
                            val tavoli = JsonArray()

                            if (tables.size() > 0) {
                                // Each table object from the response gets the booking id added to
                                // the object itself, then is collected into tavoli. For example,
                                // with IdPrenotazione 42, every table gains IdPrenota 42.
                                for (t in tables) {
                                    val j = t.asJsonObject
                                    j.addProperty("IdPrenota", idPrenotazione)
                                    tavoli.add(j)
                                }
                            }

                            if(tavoli.size() > 0 && StateManager.posConfiguration != null){
                                val posConf = StateManager.posConfiguration!!
                                if(posConf.has("AttendiOrdinazioneAllaPrenotazioneTavolo")){
                                    // Products open only when the setting equals exactly
                                    // ABILITATO. A null configuration, a missing key or any other
                                    // value leaves the user on the room screen.
                                    if(posConf.get("AttendiOrdinazioneAllaPrenotazioneTavolo").asString == "ABILITATO"){
                                        //clean orders
                                        StateManager.prevOrder = ArrayList()
                                        StateManager.curOrder = ArrayList()
                                        val bundle = Bundle()
                                        // The tagged tables reach the products screen as one JSON
                                        // string under the key tables.
                                        bundle.putString("tables", tavoli.toString())
                                        fragment.view?.findNavController()?.navigate(R.id.action_roomFragment_to_productsFragment, bundle)
                                    }
                                }
                            }
                        }
                    }

                    // Runs one second later on this thread's looper whether or not navigation
                    // happened. It reloads the room through refreshAction and puts the lock button
                    // back in place of its spinner.
                    Handler().postDelayed({
                        fragment.refreshAction(false, true)

                        fragment.rootView?.findViewById<Button>(R.id.room_btn_blocca)?.visibility = View.VISIBLE
                        fragment.rootView?.findViewById<ProgressBar>(R.id.room_btn_blocca_progress)?.visibility = View.GONE
                    }, 1000)

                }
            }
            override fun OnFailure(error: ApiResponse) {
                async.uiThread {
                    // Falls back to the generic server error text when the API returns a null or
                    // empty message.
                    var msg = fragment.getString(R.string.error_server)
                    if (!error.message.isNullOrEmpty())
                        msg = error.message!!

                    CFAlertDialog.Builder(fragment.activity!!)
                            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                            .setTitle(fragment.getString(R.string.error))
                            .setMessage(msg)
                            .setTextGravity(Gravity.CENTER_HORIZONTAL)
                            .addButton(fragment.getString(R.string.ok), -1, -1,
                                    CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                    DialogDismissClickListener)
                            .onDismissListener {
                                // The lock button returns only after the dialog is dismissed. The
                                // room content, which was never hidden on this path, is left
                                // untouched.
                                fragment.rootView?.findViewById<Button>(R.id.room_btn_blocca)?.visibility = View.VISIBLE
                                fragment.rootView?.findViewById<ProgressBar>(R.id.room_btn_blocca_progress)?.visibility = View.GONE
                            }
                            .show()
                }
            }
        })
    }
}
