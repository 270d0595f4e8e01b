package app.launcher

/**
 * What the user typed into the search field.
 */
class SearchQuery(val text: String)
