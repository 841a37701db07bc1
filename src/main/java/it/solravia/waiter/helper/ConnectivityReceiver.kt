/*
 * A broadcast receiver that checks the active network on each broadcast and passes the outcome to
 * the one listener held in the companion object; if no listener is set, the outcome is dropped.
 */
package it.solravia.waiter.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        connectivityReceiverListener?.onNetworkConnectionChanged(isConnectedOrConnecting(context))
    }

    private fun isConnectedOrConnecting(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // Returns true only for an active network that is connected; a network that is only
        // connecting, or no active network at all, gives false.
        return activeNetwork != null && activeNetwork.isConnected
    }


    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {


        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }

}
