package dralalio.launcher.notification

import android.content.Context
import app.ReplyEngineRegistry
import app.SpanResult
import app.SuggestionResult

object ReplySuggestions {
    /**
     * Returns at most two replies, each with a distinct first-span text; empty input yields an
     * empty list.
     */
    fun suggest(
        sequence: CharSequence,
        timestamp: Long,
        context: Context
    ): List<ReplySuggestion> {
        if (sequence.isEmpty()) {
            return emptyList()
        }
        val suggestionHelper = ReplyEngineRegistry.get(context).engine()
        val source:  CharSequence
        // The engine only accepts text up to its maximum length.
        source = if (sequence.length > suggestionHelper.maxLength()) {
            sequence.subSequence(0, suggestionHelper.maxLength())
        } else {
            sequence
        }
        val builder = SuggestionResult.Query.Builder(source)
        builder.setTimestamp(timestamp)
        val build = builder.build()
        // Any engine exception is treated as "no suggestions".
        val result = try {
            suggestionHelper.suggest(build)
        } catch (_: Exception) {
            null
        }
        if (result == null || result.suggestions().isEmpty()) {
            return emptyList()
        }
        // Both lists are sized for the cap of two replies.
        val replies = ArrayList<ReplySuggestion>(2)
        val seenTypes = ArrayList<String>(2)
        for (suggestion in result.suggestions().sortedWith(ScoreComparator())) {
            // Suggestions without a span cannot supply text and are skipped.
            if (suggestion.spanCount() == 0) continue
            val text = suggestion.text(0)
            // Skips empty text, scores of 0.9 or less, and text already used for an earlier reply.
            if (text == "" || suggestion.score(text) <= 0.9 || seenTypes.contains(
                    text
                )
            ) {
                continue
            }
            // The span query covers only this suggestion's start..end slice of the truncated
            // source, so offsets restart at 0.
            val builder = SpanResult.Query.Builder(
                source.subSequence(suggestion.start(), suggestion.end()),
                0,
                suggestion.end() - suggestion.start()
            )
            builder.setTimestamp(timestamp)
            val remoteActionCompat =
                suggestionHelper.lookup(builder.build()).actions().firstOrNull()
                    ?: continue
            replies.add(ReplySuggestion.create(remoteActionCompat, context))
            seenTypes.add(text)
            if (replies.size >= 2) {
                break
            }
        }
        return replies
    }

    // Orders suggestions by start offset, latest first.
    private class ScoreComparator<T> : Comparator<T> {
        /**
         * Compares right to left, so a suggestion starting at 40 sorts before one starting at 12.
         */
        override fun compare(left: T, right: T): Int {
            return (right as SuggestionResult.Suggestion).start()
                .compareTo((left as SuggestionResult.Suggestion).start())
        }
    }
}
