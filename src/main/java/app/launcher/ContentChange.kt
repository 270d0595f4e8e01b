package app.launcher

/**
 * The size of the media card's artwork: the card's placeholder art is drawn to fit it, and is
 * rebuilt when a new size is posted.
 */
data class ContentChange(val width: Int, val height: Int)
