package app.launcher

/** An app row's id and its place in the user's order (ItemDao2.getAllItems). */
class ItemRow(val id: Int, val rank: Int)
