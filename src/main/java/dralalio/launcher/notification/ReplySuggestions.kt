/*
 * Turns notification text into at most two action chips by asking the system TextClassifier to
 * find entities, with the notification's time as the reference for resolving dates. Links are
 * walked from the latest start offset back. A link is kept only when its first entity type scores
 * above 0.9, has not been used already and classifies to at least one action; the first such
 * action becomes the chip. Empty text and a failed or empty link result both give an empty list.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLinks
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object ReplySuggestions {
    fun suggest(
        sequence: CharSequence,
        timestamp: Long,
        context: Context
    ): List<ChipAction> {
        if (sequence.isEmpty()) {
            return emptyList()
        }
        val textClassifier = context.getSystemService(TextClassificationManager::class.java).textClassifier
        val source:  CharSequence
        // The engine only accepts text up to its maximum length.
        source = if (sequence.length > textClassifier.maxGenerateLinksTextLength) {
            sequence.subSequence(0, textClassifier.maxGenerateLinksTextLength)
        } else {
            sequence
        }
        val builder = TextLinks.Request.Builder(source)
        builder.setReferenceTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()))
        val request = builder.build()
        val result = try {
            // Any exception from the classifier is treated as finding no links.
            textClassifier.generateLinks(request)
        } catch (_: Exception) {
            null
        }
        if (result == null || result.links.isEmpty()) {
            return emptyList()
        }
        val replies = ArrayList<ChipAction>(2)
        val seenTypes = ArrayList<String>(2)
        for (suggestion in result.links.sortedWith(StartComparator())) {
            if (suggestion.entityCount == 0) continue
            val text = suggestion.getEntity(0)
            // getEntity(0) is the link's highest-confidence entity type; seenTypes keeps one chip
            // per type, so two addresses give one chip.
            if (text == "" || suggestion.getConfidenceScore(text) <= 0.9 || seenTypes.contains(
                    text
                )
            ) {
                continue
            }
            // The request covers only the link's slice, so its span is re-indexed to start at 0.
            val builder = TextClassification.Request.Builder(
                source.subSequence(suggestion.start, suggestion.end),
                0,
                suggestion.end - suggestion.start
            )
            builder.setReferenceTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()))
            val remoteAction =
                textClassifier.classifyText(builder.build()).actions.firstOrNull()
                    ?: continue
            replies.add(ChipAction.create(remoteAction, context))
            seenTypes.add(text)
            if (replies.size >= 2) {
                break
            }
        }
        return replies
    }

    // Orders suggestions by start offset, latest first.
    private class StartComparator<T> : Comparator<T> {
        override fun compare(left: T, right: T): Int {
            return (right as TextLinks.TextLink).start
                .compareTo((left as TextLinks.TextLink).start)
        }
    }
}
