/*
 * Loads the category list from the bundled categories.json asset and finds the entry matching the
 * pilot's saved choice.
 */
package com.jalsano.app

import android.content.Context
import org.json.JSONArray

object PilotCategories {

    fun all(context: Context): List<PilotCategory> {
        val source = context.assets.open("categories.json").bufferedReader().use { it.readText() }
        val array = JSONArray(source)
        // Each entry needs id, group and label strings or a JSONException is thrown; a missing or
        // null limitKmh becomes null.
        return List(array.length()) { index ->
            val value = array.getJSONObject(index)
            PilotCategory(
                id = value.getString("id"),
                group = value.getString("group"),
                label = value.getString("label"),
                limitKmh = value.takeUnless { it.isNull("limitKmh") }?.getInt("limitKmh"),
            )
        }
    }

    fun selected(context: Context): PilotCategory? {
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        // Both the saved id and label must match, so a renamed label yields null; the asset is
        // reread on every call.
        return all(context).firstOrNull { category ->
            category.id == preferences.getString("categoryId", null) &&
                category.label == preferences.getString("category", null)
        }
    }
}
