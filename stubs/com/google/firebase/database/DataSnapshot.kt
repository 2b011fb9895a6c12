// Stand-in for the Firebase SDK class com.google.firebase.database.DataSnapshot (the real SDK is
// not served here). An immutable view of one node of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(
    /** Last path segment, or null for the root. */
    val key: String?,
    /** Map<String, Any?> (sorted by key; lists are stored as maps keyed "0", "1", ...), String, Long, Double, Boolean or null. */
    val value: Any?,
) {
    fun exists() = value != null

    fun child(path: String): DataSnapshot {
        val segments = FirebaseDatabase.parsePath(path)
        return DataSnapshot(segments.lastOrNull() ?: key, FirebaseDatabase.childAt(value, segments))
    }

    /** Children in key order (integer keys first); empty for leaves and missing nodes. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    /** The value as valueType, converting between number types; null when missing or mismatched. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val number = v as? Number
        val whole = number?.toDouble()?.takeIf { it == Math.floor(it) && !it.isInfinite() }
        val type = (valueType as Class<Any>).kotlin.javaObjectType
        return when (type) {
            Long::class.javaObjectType -> if (v is Long) v else whole?.toLong()
            Int::class.javaObjectType -> (if (v is Long) v else whole?.toLong())
                ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
            Double::class.javaObjectType -> number?.toDouble()
            Float::class.javaObjectType -> number?.toFloat()
            Any::class.java -> v
            else -> v.takeIf { type.isInstance(it) }
        } as T?
    }

    override fun toString() = "DataSnapshot { key = $key, value = $value }"
}
