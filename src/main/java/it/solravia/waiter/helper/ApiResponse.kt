/*
 * Result holds the parsed JSON (null on failure); message carries accompanying text.
 */
package it.solravia.waiter.helper

import com.google.gson.JsonObject

class ApiResponse(var Result: JsonObject?, var message: String?)
