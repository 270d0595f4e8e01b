/*
 * Lists the stored stream posts by title in a plain ListView.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.RootActivity
import kotlinx.coroutines.launch

/**
 * Shows the stored posts of the message stream, newest first, each as its title.
 */
class NiagaraStreamActivity : RootActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        val model = StreamModel(LauncherApplication.getOrCreateLauncherComponent(this))
        // posts() reads on the IO dispatcher, and the adapter is set back on the main thread; the
        // work is cancelled if the activity is destroyed first.
        launch {
            val titles = model.posts().map { it.title }
            list.adapter = ArrayAdapter(this@NiagaraStreamActivity, android.R.layout.simple_list_item_1, titles)
        }
    }
}
