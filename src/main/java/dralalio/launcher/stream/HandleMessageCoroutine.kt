/*
 * Stores a received post and its vote counts through the item DAO on the IO dispatcher, suspending
 * the caller until both writes finish.
 */
package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post
import app.launcher.ItemEntity
import app.launcher.ItemRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StreamModel.HandleMessageCoroutine(post: Post) = withContext(Dispatchers.IO){
    val dao = component.dataBase.itemDao()

    // The record's last field is always written as 0 here.
    dao.insert(ItemRecord(post.id, post.title, post.type, post.timestamp, post.imgUrl, post.content, 0))
    // A post with null votes skips the vote update entirely.
    post.votes?.let {
        val voteEntities = it.map { vote -> ItemEntity(vote.id, post.id, vote.count.toString()) }
        dao.updateAll(voteEntities)
    }
}
