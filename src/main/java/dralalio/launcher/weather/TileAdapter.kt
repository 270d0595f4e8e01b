/*
 * Feeds a RecyclerView from an array of Tile values. submitList swaps the whole array and asks for
 * a full rebind. getItemId hands out each tile's id so rows keep their identity across swaps. Each
 * bind copies heading, text and icon into a Holder whose three views are found in the inflated
 * layout, and every row's click goes to the same provider's forecast page.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * A row of forecast tiles (hour or day: heading, temperature text, icon) in the given layout. A tap
 * on a tile opens the provider's detailed forecast.
 */
class TileAdapter(@LayoutRes private val layoutRes: Int, private val provider: WeatherProvider?) :
        RecyclerView.Adapter<TileAdapter.Holder>() {

    class Tile(val id: Long, val text: CharSequence, val headingText: CharSequence, val icon: Drawable?)

    private var tiles: Array<Tile> = emptyArray()

    init {
        /**
         * Stable ids let the RecyclerView match old and new rows by Tile.id after the full refresh
         * that submitList asks for.
         */
        setHasStableIds(true)
    }

    fun submitList(list: Array<Tile>) {
        tiles = list
        // The whole list is replaced and rebound with no diffing, so a single changed tile still
        // rebinds every row.
        notifyDataSetChanged()
    }

    override fun getItemCount() = tiles.size

    override fun getItemId(position: Int) = tiles[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tile = tiles[position]
        holder.heading.text = tile.headingText
        holder.text.text = tile.text
        holder.icon.setImageDrawable(tile.icon)
        // With a null provider the listener is still set, but a tap does nothing.
        holder.itemView.setOnClickListener { provider?.openForecastPage() }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView = view.findViewById(R.id.header_text_view)
        val text: TextView = view.findViewById(R.id.content_text_view)
        val icon: ImageView = view.findViewById(R.id.icon_image_view)
    }
}
