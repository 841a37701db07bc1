// Stand-in for the Navigation library (support-library era): the controller of one host. It reads
// the graph resource, keeps the stack of destinations and shows each one as a fragment of the host's
// child fragment manager, one back stack entry per destination above the start one.
package androidx.navigation

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import org.xmlpull.v1.XmlPullParser
import java.util.UUID

class NavDestination internal constructor(val id: Int, internal val className: String, val label: CharSequence?) {
    internal val actions = HashMap<Int, Int>()
    internal val defaults = Bundle()
}

class NavController internal constructor(
    private val context: Context,
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    graphId: Int
) {
    private class Entry(val id: Int, val name: String, var seen: Boolean)

    private val destinations = HashMap<Int, NavDestination>()
    private var startId = 0
    private val stack = ArrayList<Entry>()
    private val listeners = ArrayList<(NavDestination, Boolean) -> Unit>()

    val currentDestination: NavDestination?
        get() = stack.lastOrNull()?.let { destinations[it.id] }

    init {
        parseGraph(graphId)
        stack.add(Entry(startId, "", true))
        // After a restore the child fragment manager already holds the entries, named "<id>:<uuid>".
        for (i in 0 until fragmentManager.backStackEntryCount) {
            val name = fragmentManager.getBackStackEntryAt(i).name ?: continue
            stack.add(Entry(name.substringBefore(':').toInt(), name, true))
        }
        fragmentManager.addOnBackStackChangedListener { onBackStackChanged() }
    }

    private fun parseGraph(graphId: Int) {
        val parser = context.resources.getXml(graphId)
        var destination: NavDestination? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val index = (0 until parser.attributeCount).associateBy { parser.getAttributeName(it) }
            fun ref(name: String) = index[name]?.let { parser.getAttributeResourceValue(it, 0) } ?: 0
            fun text(name: String) = index[name]?.let { parser.getAttributeValue(it) }
            // Only fragment destinations are read here, while the library also supports activity
            // destinations and nested graphs. A nested navigation element here just overwrites
            // startId with its own start.
            when (parser.name) {
                "navigation" -> startId = ref("startDestination")
                "fragment" -> {
                    val label = if (ref("label") != 0) context.getText(ref("label")) else text("label")
                    destination = NavDestination(ref("id"), text("name")!!, label)
                    destinations[destination.id] = destination
                }
                "action" -> destination?.actions?.put(ref("id"), ref("destination"))
                "argument" -> text("defaultValue")?.let { destination?.defaults?.putString(text("name"), it) }
            }
        }
        parser.close()
    }

    private fun createFragment(destination: NavDestination, args: Bundle?): Fragment {
        val arguments = Bundle(destination.defaults)
        args?.let { arguments.putAll(it) }
        return Fragment.instantiate(context, destination.className, arguments)
    }

    internal fun showStartDestination() {
        fragmentManager.beginTransaction()
            .add(containerId, createFragment(destinations.getValue(startId), null))
            .commit()
    }

    /**
     * Only an action of the current destination is accepted here. The library's navigate with an
     * id also accepts a destination id directly.
     */
    fun navigate(actionId: Int, args: Bundle? = null) {
        val targetId = currentDestination?.actions?.get(actionId)
            ?: throw IllegalArgumentException("No action ${context.resources.getResourceName(actionId)} from the current destination")
        val target = destinations.getValue(targetId)
        val entry = Entry(targetId, "$targetId:${UUID.randomUUID()}", false)
        fragmentManager.beginTransaction()
            .replace(containerId, createFragment(target, args))
            .addToBackStack(entry.name)
            .commit()
        stack.add(entry)
        dispatchChanged()
    }

    fun navigateUp(): Boolean {
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        fragmentManager.popBackStack()
        dispatchChanged()
        return true
    }

    // Back pressed on the activity pops the child fragment manager directly (the host is the primary
    // navigation fragment); drop the entries it popped. Entries not yet committed are kept.
    private fun onBackStackChanged() {
        val names = (0 until fragmentManager.backStackEntryCount).map { fragmentManager.getBackStackEntryAt(it).name }
        stack.forEach { if (it.name in names) it.seen = true }
        var popped = false
        while (stack.size > 1 && stack.last().seen && stack.last().name !in names) {
            stack.removeAt(stack.lastIndex)
            popped = true
        }
        if (popped) dispatchChanged()
    }

    internal fun addOnDestinationChangedListener(listener: (destination: NavDestination, isStart: Boolean) -> Unit) {
        listeners.add(listener)
        currentDestination?.let { listener(it, stack.size == 1) }
    }

    private fun dispatchChanged() {
        val destination = currentDestination ?: return
        listeners.forEach { it(destination, stack.size == 1) }
    }
}
