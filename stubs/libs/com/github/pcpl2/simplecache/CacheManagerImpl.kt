// Stand-in for the SimpleCache library: values by key, handed back as the same objects that were
// set, and stored in the instance's file as JSON with each value's class name.
package com.github.pcpl2.simplecache

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class CacheManagerImpl internal constructor(private val file: File, private val autoSave: Boolean) {
    private val gson = Gson()
    private val values = HashMap<String, Any>()

    init {
        if (file.exists()) {
            for ((key, entry) in JsonParser.parseString(file.readText()).asJsonObject.entrySet()) {
                val type = Class.forName(entry.asJsonObject["type"].asString)
                val value = entry.asJsonObject["value"]
                values[key] = if (JsonElement::class.java.isAssignableFrom(type)) value else gson.fromJson(value, type)
            }
        }
    }

    /** Calls onFound with the value and its class, or onMissing; on a background thread if async. */
    fun get(key: String, async: Boolean, onFound: (value: Any, type: Class<*>) -> Unit, onMissing: (() -> Unit)? = null) {
        val lookup = {
            val value = synchronized(values) { values[key] }
            if (value != null) onFound(value, value.javaClass) else onMissing?.invoke()
        }
        if (async) Thread { lookup() }.start() else lookup()
    }

    fun set(key: String, value: Any) {
        synchronized(values) { values[key] = value }
        if (autoSave) save()
    }

    fun save() {
        val root = JsonObject()
        synchronized(values) {
            for ((key, value) in values) {
                root.add(key, JsonObject().apply {
                    addProperty("type", value.javaClass.name)
                    add("value", value as? JsonElement ?: gson.toJsonTree(value))
                })
            }
        }
        file.parentFile?.mkdirs()
        file.writeText(root.toString())
    }
}
