package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * One post of the launcher's message stream, with its vote options when it is a poll.
 */
@Serializable
data class Post(
    val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    val imgUrl: String? = null,
    val content: String? = null,
    val votes: List<Vote>? = null,
) {
    /** One vote option of a poll and its current vote count. */
    @Serializable
    data class Vote(val id: Int, val count: Int)
}
