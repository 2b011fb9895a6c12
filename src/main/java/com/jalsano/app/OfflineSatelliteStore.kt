/*
 * Loads a race's satellite imagery manifest from assets, verifies its size and SHA-256 against a
 * per-race table, and checks its schema, license and CRS fields. It then builds an
 * OfflineSatellite from the tile list and a separate overview tile. Successful results are cached
 * per race under the object's lock, while failures throw and are not cached.
 */
package com.jalsano.app

import android.content.Context

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object OfflineSatelliteStore {
  private val cache = mutableMapOf<String, OfflineSatellite>()
  private val hashes = mapOf(
    "san-francisco-250-2026" to
      "41197ff4863203813f9e608f96bb9c741e9df52817ed2446a9dbd11b0d80ee32",
    "clasificatorio-lujan-2026" to
      "41197ff4863203813f9e608f96bb9c741e9df52817ed2446a9dbd11b0d80ee32",
  )

  @Synchronized fun load(context: Context, race: String): OfflineSatellite =
    cache.getOrPut(race) {
      val expected = hashes[race] ?: error("Carrera desconocida")
      // Every known race reads its manifest from this one directory.
      val base = "races/san-francisco-250-2026/satellite"
      val bytes = context.assets.open("$base/manifest.json").use { it.readBytes() }
      // The whole asset is read before this limit applies, and the manifest must be strictly under
      // 1 MiB.
      require(bytes.size < MAX_MANIFEST_BYTES)
      val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
      require(actual == expected)
      val json = JSONObject(String(bytes, Charsets.UTF_8))
      require(json.getInt("schema") == 1 &&
        json.getString("license") == "Copernicus-Sentinel" &&
        json.getString("crs") == "EPSG:4326")
      fun bounds(item: JSONArray) = MapBounds(
        item.getDouble(0), item.getDouble(1),
        item.getDouble(2), item.getDouble(3),
      )

      fun tile(item: JSONObject): SatelliteTile {
        val image = item.getString("image")
        // Limits names to letters, digits, underscore and hyphen before ".jpg", so no path
        // separator or ".." can appear.
        require(image.matches(Regex("[a-zA-Z0-9_-]+\\.jpg")))
        return SatelliteTile(
          image = image,
          bounds = bounds(item.getJSONArray("bounds")),
          sha256 = item.getString("sha256"),
        )
      }

      val array = json.getJSONArray("tiles")
      // The manifest must list at least one tile and at most MAX_TILES.
      require(array.length() in 1..MAX_TILES)
      val tiles = List(array.length()) { tile(array.getJSONObject(it)) }
      OfflineSatellite(
        context.applicationContext,
        base,
        bounds(json.getJSONArray("bounds")),
        tiles,
        tile(json.getJSONObject("overview")),
      )
    }
  private const val MAX_TILES = 200
  private const val MAX_MANIFEST_BYTES = 1024 * 1024
}
