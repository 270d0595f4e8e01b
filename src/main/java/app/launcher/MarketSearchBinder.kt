package app.launcher

import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.WebLinkOpener

class MarketSearchBinder(launcher: LauncherCore, private val query: SearchQuery) : AbstractLauncherItem(launcher, 22, 34359738375L) {
    private val message: String = launcher.context.resources.getString(R.string.all_apps_search_market_message)
    private val icon: MarketIconDrawable = MarketIconDrawable(launcher.context)

    override fun bindView(e: ItemViewHolderFactory.ItemViewHolder) {
        // Only a SearchHolder has the message, hint and icon views used here, so any other holder
        // throws IllegalArgumentException.
        require(e is ItemViewHolderFactory.SearchHolder) {
            "Failed requirement for $e"
        }
        e.messageView.text = message
        e.messageView.visibility = View.VISIBLE
        e.hintView.visibility = View.GONE
        e.iconView.setImageDrawable(icon)
    }

    fun openMarketSearch(view: View?) {
        // Uri.encode escapes the query so spaces or ampersands cannot break the URI, e.g. "a b"
        // becomes "a%20b".
        WebLinkOpener.openUrlFromView(context, "market://search?q=" + Uri.encode(query.text), view)
    }

    override fun onClicked(e: ItemViewHolderFactory.ItemViewHolder, view: View) {
        openMarketSearch(view)
    }

}
