/*
 * Turns a navigation Bundle into typed string arguments. tables must be present and non-null,
 * while all, jsonString and category fall back to defaults when their keys are absent.
 */
package it.solravia.waiter.fragments

import android.os.Bundle

/**
 * Arguments of productsFragment in the navigation graph, all JSON text. tables is required; all
 * defaults to "[]" and jsonString and category to a single space, the values ProductsFragment
 * reads as "not passed".
 */
class ProductsFragmentArgs(val tables: String, val all: String, val jsonString: String, val category: String) {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ProductsFragmentArgs {
            // The class loader is set on the bundle before any key is read.
            bundle.classLoader = ProductsFragmentArgs::class.java.classLoader
            if (!bundle.containsKey("tables")) {
                throw IllegalArgumentException("Required argument \"tables\" is missing and does not have an android:defaultValue")
            }
            val tables = bundle.getString("tables")
                ?: throw IllegalArgumentException("Argument \"tables\" is marked as non-null but was passed a null value.")
            return ProductsFragmentArgs(
                tables,
                optional(bundle, "all", "[]"),
                optional(bundle, "jsonString", " "),
                optional(bundle, "category", " ")
            )
        }

        /**
         * A missing key and a null value are treated differently: a bundle without "all" yields
         * "[]", but one holding "all" mapped to null throws IllegalArgumentException.
         */
        private fun optional(bundle: Bundle, key: String, default: String): String {
            if (!bundle.containsKey(key)) {
                return default
            }
            return bundle.getString(key)
                ?: throw IllegalArgumentException("Argument \"$key\" is marked as non-null but was passed a null value.")
        }
    }
}
