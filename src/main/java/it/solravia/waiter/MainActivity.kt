/*
 * Hosts the navigation graph and toolbar, asks for confirmation before back or Up leaves the login
 * screen, the rooms list or a products screen with an unsent order, and tracks connectivity to
 * replay queued API calls. onCreate must run first: it builds the cache manager, registers the
 * connectivity receiver and wires the NavController and the nav host's child fragment manager.
 * Once onResume has set this activity as the receiver's listener, each connectivity change updates
 * the offline banner through fixQueue and, on Wi-Fi or Ethernet only, replays the "apiQueue" cache
 * entry through doApiQueue. cacheAll prefetches rooms, products and variant keyboards on a
 * background thread, reading StateManager.posConfiguration.
 */
package it.solravia.waiter

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.github.pcpl2.simplecache.CacheManager
import com.github.pcpl2.simplecache.CacheManagerImpl
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import it.solravia.waiter.fragments.ProductsFragment
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.ConnectivityReceiver
import it.solravia.waiter.helper.Constants
import it.solravia.waiter.helper.StateManager
import it.solravia.waiter.helper.toggleVisibility

import org.jetbrains.anko.doAsync

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Child fragment manager of the nav host, not the activity's own manager; its last fragment is
     * cast to ProductsFragment while the destination is productsFragment.
     */
    var fragmentManager: FragmentManager? = null
    var navController: NavController? = null
    /**
     * Assigned in onCreate; fixQueue, doApiQueue and the replay callbacks read it, so none of them
     * may run before onCreate.
     */
    lateinit var cacheManager: CacheManagerImpl
    var connectionView: ConstraintLayout? = null
    var connectionLbl: TextView? = null
    /**
     * Starts true and is set only in onNetworkConnectionChanged; cellular counts as not connected
     * here.
     */
    var connected = true

    var connectivityReceiver = ConnectivityReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)


        // The global instance created here backs the "apiQueue" entry that fixQueue and doApiQueue
        // read and rewrite.
        cacheManager =
            CacheManager.createGlobalInstance(this, "instance1", "filesCache", true)
        CacheManager.getListOfCacheFiles(this)

        try {
            // Registration failures are only logged, so the activity still starts without
            // connectivity updates.
            this.registerReceiver(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        } catch (ex: Exception) {
            Log.e("MainActivity", ex.toString())
        }


        navController = Navigation.findNavController(this, R.id.my_nav_host_fragment)
        // Lets the action bar show Up for the graph's destinations; Up clicks then reach
        // onOptionsItemSelected with android.R.id.home.
        NavigationUI.setupActionBarWithNavController(this, navController!!)


        val myNavHostFragment =
            supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)
        // Null if the nav host fragment is not found; the back handlers check for null before
        // casting its fragments.
        fragmentManager = myNavHostFragment?.childFragmentManager

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.toggleVisibility()


        connectionView = findViewById(R.id.main_connection_view)
        connectionLbl = findViewById(R.id.main_connection_lbl)
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController!!.navigateUp()
    }

    fun backToRoom() {
        // Each pass pops one destination with navigateUp until the current one is roomFragment, so
        // callers expect roomFragment to be on the back stack; when it is already current, nothing
        // is popped.
        while (true) {
            navController?.apply {
                if (currentDestination?.id == R.id.roomFragment) {
                    return
                }
            }
            navController!!.navigateUp()
        }
    }

    /**
     * Branches are checked in order and only the first match acts. On a products screen with the
     * panel expanded, back first collapses the panel; only a later back press, with the panel
     * collapsed, can ask about a non-empty current order.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        else if (navController?.currentDestination?.id == R.id.loginFragment) {
            CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(getString(R.string.ExitSicuro))
                .setMessage(getString(R.string.ExitSicuroMsg))
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .addButton(
                    getString(R.string.ok), -1, -1,
                    CFAlertDialog.CFAlertActionStyle.POSITIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialog, which ->
                    dialog.dismiss()
                    // Closes the activity itself rather than popping the login destination.
                    finish()
                }
                .addButton(
                    getString(R.string.cancel), -1, -1,
                    CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialog, which -> dialog.dismiss() }
                .onDismissListener { }
                .show()
        } else if (navController?.currentDestination?.id == R.id.roomsFragment) {
            CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(getString(R.string.LogoutSicuro))
                .setMessage(getString(R.string.LogoutSicuroMsg))
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .addButton(
                    getString(R.string.ok), -1, -1,
                    CFAlertDialog.CFAlertActionStyle.POSITIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialog, which ->
                    dialog.dismiss()
                    // Calls the AppCompatActivity version directly, so confirming pops the rooms
                    // destination without running these checks and showing the dialog again.
                    super.onBackPressed()
                }
                .addButton(
                    getString(R.string.cancel), -1, -1,
                    CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialog, which -> dialog.dismiss() }
                .onDismissListener { }
                .show()
        } else if (navController?.currentDestination?.id == R.id.productsFragment &&
            fragmentManager != null &&
            (fragmentManager?.fragments?.last() as ProductsFragment).panelState ==
            SlidingUpPanelLayout.PanelState.EXPANDED
        ) {
            (fragmentManager?.fragments?.last() as ProductsFragment).collapsePanel()
        } else if (navController?.currentDestination?.id == R.id.productsFragment &&
            fragmentManager != null &&
            (fragmentManager?.fragments?.last() as ProductsFragment).firstFragment &&
            StateManager.curOrder != null && StateManager.curOrder!!.size > 0
        ) {
            // Reached only when the visible ProductsFragment is the first one and
            // StateManager.curOrder holds at least one item; with an empty or null order, back
            // falls through to the default handling with no dialog.
            CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(getString(R.string.CurOrderSicuro))
                .setMessage(getString(R.string.CurOrderSicuroMsg))
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .addButton(
                    getString(R.string.ok), -1, -1,
                    CFAlertDialog.CFAlertActionStyle.POSITIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialog, which ->
                    dialog.dismiss()
                    // Bypasses this override for the same reason as the logout dialog, so
                    // confirming leaves the screen without asking again.
                    super.onBackPressed()
                }
                .addButton(
                    getString(R.string.cancel), -1, -1,
                    CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                ) { dialog, which -> dialog.dismiss() }
                .onDismissListener { }
                .show()
        }
        else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // On the login screen the settings item keeps the visibility the menu resource gives it;
        // on every other destination it is hidden.
        if (navController?.currentDestination?.id == R.id.loginFragment)
            return true

        // Safe call because the inflated menu may not contain this item.
        val menuItem: MenuItem? = menu.findItem(R.id.action_settings)
        menuItem?.isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            // Mirrors onBackPressed for the toolbar's Up button, without the drawer check; each
            // handled branch returns true so no default Up navigation runs as well.
            android.R.id.home -> {
                if (navController?.currentDestination?.id == R.id.loginFragment) {
                    CFAlertDialog.Builder(this)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                        .setTitle(getString(R.string.ExitSicuro))
                        .setMessage(getString(R.string.ExitSicuroMsg))
                        .setTextGravity(Gravity.CENTER_HORIZONTAL)
                        .addButton(
                            getString(R.string.ok), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.POSITIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, which ->
                            dialog.dismiss()
                            finish()
                        }
                        .addButton(
                            getString(R.string.cancel), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, which -> dialog.dismiss() }
                        .onDismissListener { }
                        .show()
                    // Returns right after showing the dialog; leaving happens later, only if the
                    // user confirms.
                    true
                } else if (navController?.currentDestination?.id == R.id.roomsFragment) {
                    CFAlertDialog.Builder(this)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                        .setTitle(getString(R.string.LogoutSicuro))
                        .setMessage(getString(R.string.LogoutSicuroMsg))
                        .setTextGravity(Gravity.CENTER_HORIZONTAL)
                        .addButton(
                            getString(R.string.ok), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.POSITIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, which ->
                            dialog.dismiss()
                            // The qualified super reaches the activity's base onBackPressed from
                            // inside the lambda, skipping this class's back checks.
                            super@MainActivity.onBackPressed()
                        }
                        .addButton(
                            getString(R.string.cancel), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, which -> dialog.dismiss() }
                        .onDismissListener { }
                        .show()
                    true
                } else if (navController?.currentDestination?.id == R.id.productsFragment &&
                    fragmentManager != null &&
                    (fragmentManager?.fragments?.last() as ProductsFragment).panelState ==
                    SlidingUpPanelLayout.PanelState.EXPANDED
                ) {
                    (fragmentManager?.fragments?.last() as ProductsFragment).collapsePanel()
                    // Consumes Up so that it only collapses the panel and does not navigate.
                    true
                } else if (navController?.currentDestination?.id == R.id.productsFragment &&
                    fragmentManager != null &&
                    (fragmentManager?.fragments?.last() as ProductsFragment).firstFragment &&
                    StateManager.curOrder != null && StateManager.curOrder!!.size > 0
                ) {
                    CFAlertDialog.Builder(this)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                        .setTitle(getString(R.string.CurOrderSicuro))
                        .setMessage(getString(R.string.CurOrderSicuroMsg))
                        .setTextGravity(Gravity.CENTER_HORIZONTAL)
                        .addButton(
                            getString(R.string.ok), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.POSITIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, which ->
                            dialog.dismiss()
                            super@MainActivity.onBackPressed()
                        }
                        .addButton(
                            getString(R.string.cancel), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, which -> dialog.dismiss() }
                        .onDismissListener { }
                        .show()
                    // Consumed here; navigation happens only through the dialog's positive button.
                    true
                }
                else {
                    // Any other destination leaves Up to the default handling.
                    super.onOptionsItemSelected(item)
                }
            }
            R.id.action_settings -> {
                // Opens settings as a separate activity outside the navigation graph.
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Consumes every drawer item by returning true without acting on it.
        return true
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // The banner hides only on Wi-Fi or Ethernet. Example: on cellular isConnected is true but
        // networkType() is false, so connected becomes false and the banner stays visible.
        if (isConnected && networkType()) {
            connected = true
            connectionView?.visibility = View.GONE
        } else {
            connected = false
            connectionView?.visibility = View.VISIBLE
        }
        // Refreshes the queued-call count on the banner in both cases.
        fixQueue()

        if (!isConnected) {
            Log.i("MainActivity", "You are offline now.!!!")
        } else {
            if (networkType()) {
                Log.i("MainActivity", "You are online now.!!!\n Connected to Wifi Network")
                // Queued calls are replayed only on Wi-Fi or Ethernet, never on cellular.
                doApiQueue()
            } else {
                Log.i("MainActivity", "You are online now.!!!\n Connected to Cellular Network")
            }
        }
    }

    fun fixQueue() {
        // The queue entry is read as a JsonArray; the label only shows a count when the array is
        // non-empty. Example: three queued calls give the error text followed by " (3)".
        cacheManager.get("apiQueue", false, { item, c ->
            val cacheElements = item as JsonArray

            if (cacheElements.size() > 0)
                connectionLbl?.text =
                    getString(R.string.error_connection) + " (" + cacheElements.size() + ")"
            else
                connectionLbl?.text =
                    getString(R.string.error_connection)

            if (Constants.DEBUG)
                Log.i("DoApiQueue", "cache size: " + cacheElements.size())

        })
    }

    fun doApiQueue() {
        cacheManager.get("apiQueue", false, { item, c ->
            val cacheElements = item as JsonArray

            if (cacheElements.size() > 0) {
                // Iterates a copy, so the removals done by success callbacks do not change the
                // list being walked.
                for (e in cacheElements.toList()) {
                    val todo = e.asJsonObject.get("todo").asString
                    // Rebuilds the params as a map through Gson; under Gson's default handling of
                    // Any values, JSON numbers come back as Double, so an id stored as 5 is sent
                    // as 5.0.
                    val params = GsonBuilder().create().fromJson<HashMap<String, Any>>(
                        e.asJsonObject.get("params").asJsonObject.toString(),
                        object : TypeToken<HashMap<String, Any>>() {
                        }.type
                    )
                    if (Constants.DEBUG)
                        Log.i("DoApiQueue", "TODO: $todo - PARAMS: $params")
                    // Every entry is posted at once, without waiting for the previous answer, so
                    // the answers can come back in any order.
                    Api.ApiRequestPost(
                        this@MainActivity, todo, params,
                        object : Api.ApiListener {
                            override fun OnSuccess(success: ApiResponse) {
                                Log.i("DoApiQueue", "SUCCESS")
                                // Only a successful replay removes its entry. remove matches by
                                // value, so of two identical queued calls each success drops just
                                // one. The answers come on OkHttp's threads, so the removals and
                                // the banner run one at a time on the UI thread, like the queueing.
                                runOnUiThread {
                                    cacheManager.get("apiQueue", false, { item, c ->
                                        (item as JsonArray).remove(e)
                                        // Writes back the freshly read array, so entries queued
                                        // after this replay began are kept.
                                        cacheManager.set("apiQueue", item)
                                        fixQueue()
                                    })
                                }
                            }

                            // A failed call leaves its entry in the queue; it is tried again on
                            // the next Wi-Fi or Ethernet change.
                            override fun OnFailure(error: ApiResponse) {
                                if (Constants.DEBUG)
                                    Log.w("DoApiQueue", "ERROR")

                            }
                        }
                    )
                }
            }
        })
    }

    fun cacheAll() {
        // Runs on a background thread, and the requests below are only started here; none waits
        // for the rooms answer.
        doAsync {
            Api.rooms.getRooms(this@MainActivity, object : Api.ApiListener {
                override fun OnSuccess(success: ApiResponse) {
                    // Nothing is prefetched for rooms unless the result carries a non-empty
                    // "rooms" array.
                    if (success.Result != null && success.Result!!.has("rooms")) {
                        val rooms = success.Result!!.get("rooms").asJsonArray
                        if (rooms != null && rooms.size() > 0) {
                            for (r in rooms) {
                                // Rooms lacking a non-null "Idubicazione" are skipped; the map
                                // request for each other room passes a null listener, so its
                                // answer is not handled here.
                                if (!r.asJsonObject.isJsonNull && r.asJsonObject.has("Idubicazione") &&
                                    !r.asJsonObject.get("Idubicazione").isJsonNull
                                ) {
                                    val Idubicazione =
                                        r.asJsonObject.get("Idubicazione").asString
                                    Api.rooms.getRoomMap(
                                        this@MainActivity,
                                        Idubicazione, null
                                    )
                                }
                            }
                        }
                    }
                }

                override fun OnFailure(error: ApiResponse) {
                }

            })

            // The products request also gets no listener.
            Api.orders.getProducts(this@MainActivity, null)
            // The variant keyboard is fetched only when the configuration holds
            // "IdTastieraVarianti" with a value above zero.
            if (StateManager.posConfiguration != null &&
                StateManager.posConfiguration!!.has("IdTastieraVarianti") &&
                StateManager.posConfiguration!!.get("IdTastieraVarianti").asInt > 0)
                Api.orders.getVariantiProducts(this@MainActivity, StateManager.posConfiguration!!.get("IdTastieraVarianti").asInt, null)

            val tastiereArticoliId = ArrayList<Int>()
            // Reads the "tastiereArticoli" list only when it is a non-empty JSON array.
            if (StateManager.posConfiguration != null &&
                StateManager.posConfiguration!!.has("tastiereArticoli") &&
                StateManager.posConfiguration!!.get("tastiereArticoli").isJsonArray &&
                StateManager.posConfiguration!!.get("tastiereArticoli").asJsonArray.size() > 0) {

                val tastiereArticoli = StateManager.posConfiguration!!.get("tastiereArticoli").asJsonArray
                for (e in tastiereArticoli) {
                    // Each element is cast to an object, so the array may hold only objects; an
                    // object lacking "idtastiera" is skipped.
                    val jt = e as JsonObject
                    if(jt.has("idtastiera"))
                        tastiereArticoliId.add(jt.get("idtastiera").asInt)
                }
            }

            // Duplicate ids are fetched once. Example: ids 4, 7, 4 give requests for 4 and 7 only.
            for(t in tastiereArticoliId.distinct()) {
                Api.orders.getVariantiProducts(this@MainActivity, t, null)
            }
        }
    }

    /**
     * True only for Wi-Fi or Ethernet; with no active network both comparisons are false, so it
     * returns false.
     */
    private fun networkType(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return (activeNetwork?.type == ConnectivityManager.TYPE_WIFI) || (activeNetwork?.type == ConnectivityManager.TYPE_ETHERNET)
    }

    override fun onResume() {
        super.onResume()
        // Makes this activity the receiver's listener each time it comes to the front, so
        // connectivity changes reach onNetworkConnectionChanged.
        ConnectivityReceiver.connectivityReceiverListener = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(connectivityReceiver)
    }
}
