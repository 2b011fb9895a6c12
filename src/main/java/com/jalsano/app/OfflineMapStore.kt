/*
 * Loads a race's vector basemap from app assets, checks its SHA-256 digest against a fixed
 * per-race table, and parses the JSON into an OfflineMap whose features each carry their own
 * bounding box. A successful result is memoized per race id, so later calls return the same object
 * without reading the asset again. Any failed check or malformed field throws, and getOrPut then
 * stores nothing, so the next call retries from scratch.
 */
package com.jalsano.app

import android.content.Context

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import org.json.JSONObject

object OfflineMapStore {
  /**
   * Keyed by race id and only touched inside the synchronized load, so concurrent callers never
   * mutate it at once.
   */
  private val cache = mutableMapOf<String, OfflineMap>()
  // Huella SHA-256 esperada de cada recorte.
  private val hashes = mapOf(
    "clasificatorio-lujan-2026" to "7d2929becc4bfd5a335321a976303b583fc6343a0f2eb4cce9655ba841cc7490",
    "prueba" to "f314a5b7c17d636d05ecc41a8bbff4d20e4554c445ff8c70d6e42db4461ff3ea",
    "san-francisco-250-2026" to "de3604ab70996150c5626c014fc51752ae0be6d4e9c4646f9c68f87c77a251f2",
  )

  @Synchronized fun load(context: Context, raceId: String): OfflineMap =
    cache.getOrPut(raceId) {
      // An unknown race id fails before any asset is opened.
      val expected = hashes[raceId] ?: error("Mapa no disponible para esta carrera")
      val bytes = context.assets
        .open("races/$raceId/basemap.json")
        .use { stream ->
          ByteArrayOutputStream().also { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
              val read = stream.read(buffer)
              if (read < 0) break
              // Checked before writing, so the buffer never grows past MAX_BASEMAP_BYTES; with 100
              // bytes of room left, an 8192-byte read fails.
              require(output.size() + read <= MAX_BASEMAP_BYTES) { "Mapa demasiado grande" }
              output.write(buffer, 0, read)
            }
          }.toByteArray()
        }
      val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { value -> "%02x".format(value.toInt() and 0xff) }
      // The digest is compared before parsing, so the JSON parser only ever sees bytes that match
      // the table.
      require(actual == expected) { "Cartografía dañada: actualizá la app" }
      val json = JSONObject(String(bytes, Charsets.UTF_8))
      require(json.getInt("schema") == 1 && json.getString("source") == "OpenStreetMap")
      val bounds = json.getJSONArray("bounds").let {
        MapBounds(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3))
      }
      require(bounds.south < bounds.north && bounds.west < bounds.east)
      val sourceFeatures = json.getJSONArray("features")
      require(sourceFeatures.length() <= MAX_FEATURES)
      var totalPoints = 0
      val features = List(sourceFeatures.length()) { index ->
        val item = sourceFeatures.getJSONObject(index)
        val tags = item.getJSONObject("tags")
        val sourcePoints = item.getJSONArray("points")
        totalPoints += sourcePoints.length()
        // The total runs across all features and is checked before this feature's points are
        // parsed, so an oversized file fails early.
        require(totalPoints <= MAX_POINTS)
        val points = List(sourcePoints.length()) {
          val pair = sourcePoints.getJSONArray(it)
          val lat = pair.getDouble(0)
          val lng = pair.getDouble(1)
          require(
            lat.isFinite() && lng.isFinite() && lat in -85.0..85.0 && lng in -180.0..180.0,
          )
          RoutePoint(lat, lng)
        }
        // An empty list would make the minOf and maxOf calls below throw, so this check turns that
        // case into an explicit failure.
        require(points.isNotEmpty())
        // The first matching tag wins: {"place":"town","highway":"x"} gives "place:town", a
        // highway value is kept bare, and with none of these tags the landuse value gets the
        // "area:" prefix.
        val kind = when {
          tags.has("place") -> "place:${tags.getString("place")}"
          tags.has("highway") -> tags.getString("highway")
          tags.has("waterway") -> "water:${tags.getString("waterway")}"
          tags.has("natural") -> "area:${tags.getString("natural")}"
          else -> "area:${tags.optString("landuse")}"
        }
        MapFeature(
          id = item.getString("id"),
          kind = kind,
          name = tags.optString("name", tags.optString("ref")),
          points = points,
          bounds = MapBounds(
            south = points.minOf(RoutePoint::lat),
            west = points.minOf(RoutePoint::lng),
            north = points.maxOf(RoutePoint::lat),
            east = points.maxOf(RoutePoint::lng),
          ),
        )
      }
      OfflineMap(bounds = bounds, features = features, timestamp = json.optString("osmTimestamp"))
    }

  private const val MAX_FEATURES = 100_000
  private const val MAX_POINTS = 800_000
  private const val MAX_BASEMAP_BYTES = 30 * 1024 * 1024
}
