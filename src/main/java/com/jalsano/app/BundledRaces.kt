/*
 * Keeps the races shipped with the app, resolves race ids against remote definitions, and maps
 * stored course revisions onto current ones. find prefers a RemoteRaceStore definition over a
 * builtin race with the same id. all lists builtin ids first, then remote catalog ids, and keeps
 * only the visible ones. archivedCourse and currentBundledCourse work together: a course stored
 * under an older San Francisco revision is swapped for the current builtin course with the same
 * id, as long as its sha256 still matches the archived entry.
 */
package com.jalsano.app

object BundledRaces {
    const val SAN_FRANCISCO = "san-francisco-250-2026"
    const val LUJAN = "clasificatorio-lujan-2026"
    const val TRIAL = "prueba"
    /**
     * Course id strings; the same values appear as course ids in the lists below.
     */
    const val SPECIAL = "special"
    const val TRANSIT = "transit"

    /**
     * The order here sets the order of builtin races in all, ahead of remote-only ids.
     */
    val builtin = listOf(
        BundledRace(
            SAN_FRANCISCO,
            "BAJA SAN FRANCISCO 250",
            "San Francisco del Monte de Oro · San Luis",
            "24 y 25 de octubre de 2026",
            "races/san-francisco-250-2026/logo.png",
            listOf(
                BundledCourse("special", "ESPECIAL", "races/san-francisco-250-2026/special.zip", "c0f13b7d4094c2a7534ececf6abe211843988a858a2ca6a1fd4970a60d67637e", "20261024-1", 352),
                BundledCourse("transit", "ENLACE VUELTA", "races/san-francisco-250-2026/transit.zip", "05fa1f741e5b5dfb66822f166702c8391f5ad6231ab7dbc39df703c5117a62da", "20261024-1", 5),
                BundledCourse("outbound", "ENLACE IDA", "races/san-francisco-250-2026/outbound.zip", "fa70d0fb845a30c4ff210765cc76d70968c8c24fb5389881ea8faa764a55eec3", "20261024-1", 6)
            )
        ),
        BundledRace(
            LUJAN,
            "CLASIFICATORIO LUJÁN",
            "Luján – Leandro N. Alem · incluye ida y vuelta",
            "Sábado 24 de octubre de 2026",
            "races/clasificatorio-lujan-2026/logo.png",
            listOf(
                BundledCourse("special", "CLASIFICATORIO", "races/clasificatorio-lujan-2026/special.zip", "b0736efec650b1bd9bec4871747ca9e87135470ccfeee5a130774312617e624e", "20261022-2", 27),
                BundledCourse("outbound", "IDA", "races/clasificatorio-lujan-2026/outbound.zip", "c8eec74285e6144e87fdec9561cb02d48f71c0f28b9ce5905d5a6a0b6d89d613", "20261022-2", 9),
                BundledCourse("return", "VUELTA", "races/clasificatorio-lujan-2026/return.zip", "f60780b1ab4bb40e103a3395918b0219ad6279c323cc226443d0261a7b49d263", "20261022-2", 5)
            )
        ),
        BundledRace(
            TRIAL,
            "PRUEBA",
            "Circuito de prueba · 3.51 km",
            "",
            "races/prueba/logo.png",
            listOf(BundledCourse("special", "PRUEBA", "races/prueba/special.zip", "e4835a79c29e0cab97aa625ff1258fcdb232b3954322cd23fcccff56338f5e5e", "20261007-1", 10))
        )
    )

    // Earlier bundled route revisions, matched only by exact course id and revision.
    private val previousRaceCourses = listOf(
        BundledCourse(
            "special",
            "ESPECIAL",
            "races/san-francisco-250-2026/archive/20261022-3/special.zip",
            "60a6d4f6d752442d6c15fbd673a1489022b96e1ed0e445e77bc3a78859c81a34",
            "20261022-3",
            291
        ),
        BundledCourse(
            "transit",
            "ENLACE",
            "races/san-francisco-250-2026/archive/20261022-3/transit.zip",
            "dfda1241830fa834fa895d2cfcd4af27c4544472e894a5a3987399732a34c50a",
            "20261022-3",
            5
        ),
        BundledCourse(
            "special",
            "ESPECIAL",
            "races/san-francisco-250-2026/archive/20261007-1/special.zip",
            "8d7c3f354ed17f0a4a9b46d39f988747b9cd312bbbb719ed5cda17489fcca9d9",
            "20261007-1",
            295
        ),
        BundledCourse(
            "transit",
            "ENLACE",
            "races/san-francisco-250-2026/archive/20261007-1/transit.zip",
            "18df8078dd8fb7233d15b8eca3663be4cfca9a5796517a0c7307f8c5f1836cc7",
            "20261007-1",
            1
        )
    )

    /**
     * Only SAN_FRANCISCO has archived revisions, so every other race id returns null. A null
     * revision never matches, since every archived entry carries one.
     */
    fun archivedCourse(
        raceId: String,
        courseId: String,
        revision: String?
    ): BundledCourse? = when (raceId) {
        SAN_FRANCISCO -> previousRaceCourses.firstOrNull {
            it.id == courseId && it.revision == revision
        }
        else -> null
    }

    /**
     * Returns the current builtin course for a stored course that is an unmodified archived
     * revision. For example, a stored special at revision 20261022-3 with the archived hash gives
     * the builtin special at 20261024-1. The same id and revision with a different hash returns
     * stored unchanged.
     */
    fun currentBundledCourse(raceId: String, stored: BundledCourse): BundledCourse {
        val archived = archivedCourse(raceId, stored.id, stored.revision)
        if (archived == null || archived.sha256 != stored.sha256) return stored
        // Falls back to stored when the race id or course id is absent from builtin.
        return builtin.firstOrNull { it.id == raceId }
            ?.courses?.firstOrNull { it.id == stored.id }
            ?: stored
    }

    /**
     * This is a getter, so the list is rebuilt on each read. distinct drops remote ids that
     * duplicate builtin ones, and mapNotNull drops ids that find cannot resolve.
     */
    val all: List<BundledRace> get() =
        (builtin.map { it.id } + RemoteRaceStore.catalog.keys().asSequence().toList())
            .distinct()
            .filter { RemoteRaceStore.isVisible(it) }
            .mapNotNull { find(it) }

    /**
     * A remote definition overrides the builtin race with the same id.
     */
    fun find(id: String): BundledRace? = RemoteRaceStore.definition(id) ?: builtin.firstOrNull { it.id == id }
    fun course(race: BundledRace, id: String): BundledCourse? = race.courses.firstOrNull { it.id == id }
}
