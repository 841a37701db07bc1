/*
 * Reads the room argument out of a navigation Bundle. A missing key and a null value both throw
 * IllegalArgumentException, so a built RoomFragmentArgs always holds a non-null string.
 */
package it.solravia.waiter.fragments

import android.os.Bundle

/**
 * Arguments of roomFragment in the navigation graph: room is the room's JSON object as a string.
 */
class RoomFragmentArgs(val room: String) {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): RoomFragmentArgs {
            bundle.classLoader = RoomFragmentArgs::class.java.classLoader
            if (!bundle.containsKey("room")) {
                throw IllegalArgumentException("Required argument \"room\" is missing and does not have an android:defaultValue")
            }
            val room = bundle.getString("room")
                ?: throw IllegalArgumentException("Argument \"room\" is marked as non-null but was passed a null value.")
            return RoomFragmentArgs(room)
        }
    }
}
