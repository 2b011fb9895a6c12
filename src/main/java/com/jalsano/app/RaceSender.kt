/*
 * Callback interface that sends a JSON object of updates and reports a Boolean result.
 */
package com.jalsano.app

import org.json.JSONObject

fun interface RaceSender {
    fun send(updates: JSONObject, callback: (Boolean) -> Unit)
}
