/*
 * Runs the login screen. Each resume clears the session values, checks connectivity and makes sure
 * a POS configuration is stored in StateManager. It then asks the server for this device's login
 * mode and shows the PIN field, shows the username and password fields, or goes straight to the
 * rooms screen. Credentials go to Api.user.checkUserLogin, and a returned token is stored in
 * StateManager before navigating on. Api calls are started inside doAsync and every view change
 * happens in a uiThread block, where the spinner and refresh icon are toggled so the user can
 * retry after any failure.
 */
package it.solravia.waiter.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.findNavController
import com.crowdfire.cfalertdialog.CFAlertDialog
import it.solravia.waiter.MainActivity
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.DataManager
import it.solravia.waiter.helper.StateManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Session values are not kept here: token, postazione and posConfiguration are read and written
 * through the StateManager type, so other screens see the same values this fragment sets or
 * clears.
 */
class LoginFragment : Fragment() {

    private val TAG = LoginFragment::class.java.simpleName
    /**
     * Inflated only on the first onCreateView; later calls hand back the same view, so the
     * listeners set below are attached again to the same widgets.
     */
    var rootView: View?=null
    private var stateManager: StateManager?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_login, container, false)
        }

        // The application object must be a DataManager or this cast throws, and activity!! throws
        // if the fragment is not attached.
        stateManager = (activity!!.applicationContext as DataManager).stateManager

        // Every view inside the scroll view gets a touch listener, so touching anywhere but a text
        // field hides the keyboard.
        setupUI(rootView?.findViewById<ScrollView>(R.id.login_scrollview))


        // The device id from GetUdid is formatted into the uid string resource and shown on the
        // screen.
        val uid = StateManager.GetUdid(activity!!)
        rootView?.findViewById<TextView>(R.id.login_uid_txt)?.text = getString(R.string.uid,uid)

        // Tapping the id opens the system chooser with an ACTION_SEND plain-text intent built from
        // the uid_share template, so the id can be passed to another app.
        rootView?.findViewById<TextView>(R.id.login_uid_txt)?.setOnClickListener(View.OnClickListener {
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.uid_share,uid))
            startActivity(Intent.createChooser(share,getString(R.string.send_to)))

        })

        // The form stays hidden behind the spinner until refreshAction, run from onResume, has
        // chosen a login mode. INVISIBLE keeps the form's layout space reserved.
        rootView?.findViewById<LinearLayout>(R.id.login_view)?.visibility = View.INVISIBLE
        rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.VISIBLE

        // The refresh icon reruns the whole sequence: clear, connectivity check, configuration,
        // login mode.
        rootView?.findViewById<ImageView>(R.id.login_refresh)?.setOnClickListener({
            refreshAction()
        })

        // The keyboard's send action submits the form. Other actions return false so the default
        // editor handling still runs.
        rootView?.findViewById<TextInputEditText>(R.id.login_password_input)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    loginAction()
                    return true
                }
                return false
            }
        })

        // The PIN field submits on the send action in the same way as the password field.
        rootView?.findViewById<TextInputEditText>(R.id.login_pin_input)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    loginAction()
                    return true
                }
                return false
            }
        })

        rootView?.findViewById<Button>(R.id.login_btn)?.setOnClickListener(View.OnClickListener {
            loginAction()
        })

        return rootView
    }

    /**
     * Returns to a logged-out state. The token and postazione are cleared, all three inputs are
     * emptied and every form section is hidden. posConfiguration is kept, so a later refresh skips
     * reloading it.
     */
    fun cleanAll(){
        hideKeyb()
        StateManager.token = null
        StateManager.postazione = null
        rootView?.findViewById<TextInputEditText>(R.id.login_username_input)?.setText(null)
        rootView?.findViewById<TextInputEditText>(R.id.login_password_input)?.setText(null)
        rootView?.findViewById<TextInputEditText>(R.id.login_pin_input)?.setText(null)
        rootView?.findViewById<LinearLayout>(R.id.login_view)?.visibility= View.GONE
        rootView?.findViewById<LinearLayout>(R.id.login_pin_view)?.visibility= View.GONE
        rootView?.findViewById<LinearLayout>(R.id.login_userpass_view)?.visibility= View.GONE
    }

    /**
     * Each call hides the form and shows the spinner, then ends in exactly one of three states: a
     * form section shown, navigation to rooms, or the spinner stopped with the refresh icon
     * offered.
     */
    fun refreshAction(){
        cleanAll()
        rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.VISIBLE
        rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.GONE

        // With no connection the method stops at once and offers refresh. The cast requires the
        // hosting activity to be MainActivity.
        if (!(activity as MainActivity).connected){
            rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
            rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.VISIBLE
            return
        }

        // The login mode is fetched only once posConfiguration is known. Otherwise
        // posConfiguration() loads it and calls refreshAction again once it is stored.
        if (StateManager.posConfiguration != null) {
            doAsync {
                // Asks the server for this device's login mode. The answer is expected under a
                // postazione object holding IdPostazione, enabled and LoginMode.
                Api.user.getLoginMode(activity!!, object : Api.ApiListener {
                    override fun OnSuccess(success: ApiResponse) {
                        uiThread {
                            // RESULT

                            if (success.Result != null && success.Result!!.has("postazione") && !success.Result!!.get("postazione").isJsonNull) {
                                if (null != success.Result!!.get("postazione").asJsonObject) {

                                    val idPostazione = success.Result!!.get("postazione").asJsonObject
                                            .get("IdPostazione").asInt

                                    // The postazione map is stored before the enabled check, so it
                                    // is set even when the station is disabled. It pairs the
                                    // server's IdPostazione with the device id under stringID.
                                    val postazione = HashMap<String, Any>()
                                    postazione["IdPostazione"] = idPostazione
                                    postazione["stringID"] = StateManager.GetUdid(activity!!)!!
                                    StateManager.postazione = postazione

                                    // enabled is read as a string and compared with the literal
                                    // "true". Gson's asString turns a JSON boolean true into
                                    // "true" too.
                                    val enabled = success.Result!!.get("postazione").asJsonObject
                                            .get("enabled").asString

                                    val type = success.Result!!.get("postazione").asJsonObject
                                            .get("LoginMode").asString

                                    if (enabled == "true") {
                                        // PIN mode shows only the PIN section. loginAction later
                                        // relies on that section's visibility to decide which
                                        // credentials to send.
                                        if (type == "PIN") {
                                            rootView?.findViewById<LinearLayout>(R.id.login_view)?.visibility = View.VISIBLE
                                            rootView?.findViewById<LinearLayout>(R.id.login_pin_view)?.visibility = View.VISIBLE
                                            rootView?.findViewById<LinearLayout>(R.id.login_userpass_view)?.visibility = View.GONE
                                            rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                                            rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.GONE
                                            return@uiThread
                                        } else if (type == "LOGIN/PASSWORD") {
                                            rootView?.findViewById<LinearLayout>(R.id.login_view)?.visibility = View.VISIBLE
                                            rootView?.findViewById<LinearLayout>(R.id.login_pin_view)?.visibility = View.GONE
                                            rootView?.findViewById<LinearLayout>(R.id.login_userpass_view)?.visibility = View.VISIBLE
                                            rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                                            rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.GONE
                                            return@uiThread
                                        } else if (type == "NONE") {
                                            rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                                            rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.GONE
                                            // The nav controller comes from the fragment's current
                                            // view. If that view is gone, the safe calls skip
                                            // navigation silently.
                                            view?.findNavController()?.navigate(R.id.action_loginFragment_to_roomsFragment)
                                            return@uiThread
                                        }
                                    }
                                }
                            }

                            // Reached by every case not returned from above, so the user always
                            // gets the refresh icon to retry.
                            rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                            rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.VISIBLE

                        }
                    }

                    override fun OnFailure(error: ApiResponse) {
                        // ERROR

                        uiThread {
                            // A non-empty server message replaces the generic server error text.
                            var errore = getString(R.string.error_server)
                            if (!error.message.isNullOrEmpty()) errore = error.message!!
                            CFAlertDialog.Builder(activity!!)
                                    .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(errore)
                                    .setTextGravity(Gravity.CENTER_HORIZONTAL)
                                    .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                            DialogInterface.OnClickListener { dialogInterface, i ->
                                                dialogInterface.dismiss()
                                            })
                                    .onDismissListener(DialogInterface.OnDismissListener {
                                        // Retry is offered only once the dialog is dismissed, not
                                        // while it is still on screen.
                                        rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                                        rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.VISIBLE
                                    })
                                    .show()
                        }
                    }

                })
            }
        } else{
            // No configuration yet: posConfiguration loads it and calls refreshAction again once
            // it is stored.
            posConfiguration()
        }

    }

    /**
     * Any missing or null posConfiguration leaves the stored value unchanged. refreshAction runs
     * again on the UI thread only once a configuration is stored; otherwise the spinner stops and
     * refresh is offered, as refreshAction would ask for it again at once.
     */
    fun posConfiguration(){
        doAsync {
            Api.orders.getConfiguration(activity!!,
                    object: Api.ApiListener{
                        override fun OnSuccess(success: ApiResponse) {
                           uiThread {

                               if (success.Result != null && success.Result!!.has("posConfiguration") && !success.Result!!.get("posConfiguration").isJsonNull) {
                                   // Only a present, non-null value overwrites the stored
                                   // configuration.
                                   StateManager.posConfiguration = success.Result!!.get("posConfiguration").asJsonObject
                               }

                               if (StateManager.posConfiguration != null) refreshAction() else {
                                   rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                                   rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.VISIBLE
                               }
                           }
                        }

                        // A failed configuration request shows no dialog, unlike a failed
                        // login-mode request. The retry state is offered at once.
                        override fun OnFailure(error: ApiResponse) {
                            uiThread {
                                rootView?.findViewById<ProgressBar>(R.id.login_progressbar)?.visibility = View.INVISIBLE
                                rootView?.findViewById<ImageView>(R.id.login_refresh)?.visibility = View.VISIBLE
                            }
                        }

                    })
        }

    }

    /**
     * Validates whichever credential section is visible, sends it, and on success stores the token
     * and leaves the screen.
     */
    fun loginAction(){

        hideKeyb()

        // The hidden login button works as an in-flight flag. While a request is pending, further
        // send actions or taps return here, so only one request runs at a time.
        if ((rootView?.findViewById<Button>(R.id.login_btn)!=null) && (rootView?.findViewById<Button>(R.id.login_btn)?.visibility == View.GONE)) return

        rootView?.findViewById<Button>(R.id.login_btn)?.visibility = View.GONE
        rootView?.findViewById<ProgressBar>(R.id.login_btn_progress)?.visibility = View.VISIBLE
        var username : String? = null
        var password : String? = null
        var pin : String? = null
        // The PIN section is checked first. If neither section is visible, username, password and
        // pin all stay null and the request is still sent.
        if ((rootView?.findViewById<LinearLayout>(R.id.login_pin_view)!=null) && (rootView?.findViewById<LinearLayout>(R.id.login_pin_view)?.visibility == View.VISIBLE)) {
            pin = rootView?.findViewById<TextInputEditText>(R.id.login_pin_input)?.text.toString()
            if (pin.isNullOrEmpty()) {
                rootView?.findViewById<Button>(R.id.login_btn)?.visibility = View.VISIBLE
                rootView?.findViewById<ProgressBar>(R.id.login_btn_progress)?.visibility = View.GONE
                // An empty PIN restores the button, marks the field with an error and sends
                // nothing.
                rootView?.findViewById<TextInputEditText>(R.id.login_pin_input)?.error = getString(R.string.error_pin)
                return
            }
        } else if ((rootView?.findViewById<LinearLayout>(R.id.login_userpass_view)!=null) && (rootView?.findViewById<LinearLayout>(R.id.login_userpass_view)?.visibility == View.VISIBLE)) {
            username = rootView?.findViewById<TextInputEditText>(R.id.login_username_input)?.text.toString()
            password = rootView?.findViewById<TextInputEditText>(R.id.login_password_input)?.text.toString()
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                rootView?.findViewById<Button>(R.id.login_btn)?.visibility = View.VISIBLE
                rootView?.findViewById<ProgressBar>(R.id.login_btn_progress)?.visibility = View.GONE
                // Each empty field gets its own error, so both can be marked at once.
                if (username.isNullOrEmpty()) rootView?.findViewById<TextInputEditText>(R.id.login_username_input)?.error = getString(R.string.error_username)
                if (password.isNullOrEmpty()) rootView?.findViewById<TextInputEditText>(R.id.login_password_input)?.error = getString(R.string.error_password)
                return
            }
        }

        doAsync{
            // Either the PIN or the username and password are sent, and the unused values are
            // passed as null.
            Api.user.checkUserLogin(activity!!,username,password,pin,
                    object : Api.ApiListener{
                        override fun OnSuccess(success: ApiResponse) {

                            uiThread {
                                // RESULT
                                if (success.Result != null && success.Result!!.has("operatore") && success.Result!!.get("operatore").isJsonObject) {
                                    val res = success.Result?.get("operatore")!!.asJsonObject
                                    if (res != null && res.has("Token") && !res.get("Token").isJsonNull) {

                                        // This token is what cleanAll clears on the next resume of
                                        // this screen.
                                        StateManager.token = res.get("Token").asString

                                        rootView?.findViewById<ProgressBar>(R.id.login_btn_progress)?.visibility = View.GONE
                                        rootView?.findViewById<Button>(R.id.login_btn)?.visibility = View.VISIBLE

                                        // Navigation happens before cacheAll, so caching starts
                                        // while the rooms screen opens.
                                        view?.findNavController()?.navigate(R.id.action_loginFragment_to_roomsFragment)

                                        (activity as MainActivity).cacheAll()
                                        return@uiThread
                                    }
                                }

                                //ERROR
                                var errore = getString(R.string.error_session)
                                // A success response without a token is treated as a session
                                // error. Dismissing the dialog restores the button and empties all
                                // inputs.
                                CFAlertDialog.Builder(activity!!)
                                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                        .setTitle(getString(R.string.error))
                                        .setMessage(errore)
                                        .setTextGravity(Gravity.CENTER_HORIZONTAL)
                                        .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                                DialogInterface.OnClickListener { dialogInterface, i ->
                                                    dialogInterface.dismiss()
                                                })
                                        .onDismissListener(DialogInterface.OnDismissListener {
                                            rootView?.findViewById<ProgressBar>(R.id.login_btn_progress)?.visibility = View.GONE
                                            rootView?.findViewById<Button>(R.id.login_btn)?.visibility = View.VISIBLE
                                            rootView?.findViewById<TextInputEditText>(R.id.login_username_input)?.setText(null)
                                            rootView?.findViewById<TextInputEditText>(R.id.login_password_input)?.setText(null)
                                            rootView?.findViewById<TextInputEditText>(R.id.login_pin_input)?.setText(null)
                                        })
                                        .show()
                            }
                        }

                        override fun OnFailure(error: ApiResponse) {
                            // ERROR

                            uiThread {
                                // A non-empty server message replaces the generic credentials
                                // error.
                                var errore = getString(R.string.error_credentials)
                                if (!error.message.isNullOrEmpty()) errore = error.message!!
                                CFAlertDialog.Builder(activity!!)
                                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                        .setTitle(getString(R.string.error))
                                        .setMessage(errore)
                                        .setTextGravity(Gravity.CENTER_HORIZONTAL)
                                        .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                                DialogInterface.OnClickListener { dialogInterface, i ->
                                                    dialogInterface.dismiss()
                                                })
                                        .onDismissListener(DialogInterface.OnDismissListener {
                                            // On dismiss the button comes back and every input is
                                            // emptied, so the user must type the credentials
                                            // again.
                                            rootView?.findViewById<ProgressBar>(R.id.login_btn_progress)?.visibility = View.GONE
                                            rootView?.findViewById<Button>(R.id.login_btn)?.visibility = View.VISIBLE
                                            rootView?.findViewById<TextInputEditText>(R.id.login_username_input)?.setText(null)
                                            rootView?.findViewById<TextInputEditText>(R.id.login_password_input)?.setText(null)
                                            rootView?.findViewById<TextInputEditText>(R.id.login_pin_input)?.setText(null)
                                        })
                                        .show()
                            }

                        }

                    })
        }
    }

    /**
     * Recursive walk of the view tree. Each non-EditText view, ViewGroups included, gets a
     * listener that hides the keyboard and returns false, so the touch is not consumed and normal
     * handling still runs.
     */
    fun setupUI(view: View?) {
        if (view !is EditText) {
            view?.setOnTouchListener { _, _ ->
                hideKeyb()
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setupUI(view.getChildAt(i))
            }
        }
    }
    /**
     * Acts only when some view has focus and a window token. Focus then moves to login_mainview,
     * so the text field that had it loses it.
     */
    private fun hideKeyb() {
        val view = activity?.currentFocus
        if (view!=null) {
            val binder: IBinder? = activity?.currentFocus?.windowToken
            if (binder != null) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
                rootView?.findViewById<ConstraintLayout>(R.id.login_mainview)?.requestFocus()
            }
        }
    }

    /**
     * Every return to the foreground reruns refreshAction. Through cleanAll, coming back to this
     * screen clears the stored token and postazione and asks for the login mode again.
     */
    override fun onResume() {
        super.onResume()

        refreshAction()
    }

    companion object {
        /**
         * Takes no arguments and sets no Bundle; the fragment needs no arguments to start.
         */
        fun newInstance() : LoginFragment{
            return LoginFragment()
        }
    }
}
