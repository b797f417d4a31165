/*
 * Looks up the four views of the inflated activity_main layout once, at construction, and exposes
 * them as typed fields. requireViewById throws as soon as an id is missing, so a layout mismatch
 * fails at inflate time rather than on first use.
 */
package br.com.dalnono.loja.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.dalnono.loja.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** What view binding generates for layout/activity_main.xml, written by hand. */
class ActivityMainBinding private constructor(val root: View) {
    val webView: WebView = ViewCompat.requireViewById(root, R.id.webView)
    val progressBar: ProgressBar = ViewCompat.requireViewById(root, R.id.progressBar)
    val swipeRefresh: SwipeRefreshLayout = ViewCompat.requireViewById(root, R.id.swipeRefresh)
    val fabImpressora: FloatingActionButton = ViewCompat.requireViewById(root, R.id.fabImpressora)

    companion object {
        // Inflates with no parent and without attaching, so the caller must place root in the
        // window itself.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
