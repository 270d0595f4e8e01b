package app.launcher

import dralalio.launcher.savesystem.sql.ItemInfoId

class SaveRecord(
    val id: Long,
    val save: ItemInfoId,
    val timestamp: Long,
) {
    /**
     * Lists id, save and timestamp in that order.
     */
    override fun toString(): String =
        "AgTPwgm0Z+0(KQb+yQ=" + id + ", JAnswzSZ=" + save + ", Kwvryw4=" + timestamp + ")"
}
