package app.launcher

import android.content.Context
import dralalio.launcher.util.FavoritesLayoutCalculator

/** The favorites layout, loaded when the add-favorites screen is opened from a dialog. */
class FavoritesState private constructor(val layout: FavoritesLayoutCalculator) {
    companion object {
        /**
         * Reads the app's default preferences file, named after the package plus "_preferences".
         */
        fun create(context: Context): FavoritesState = FavoritesState(
            FavoritesLayoutCalculator(context, context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE))
        )
    }
}
