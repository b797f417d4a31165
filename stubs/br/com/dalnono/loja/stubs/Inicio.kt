/*
 * The start: Robolectric (the host, in place of a device) launches the activity that the manifest's
 * launcher intent names and prints what the screen holds. Run it as the README says.
 */
package br.com.dalnono.loja.stubs

import android.app.Activity
import android.webkit.WebView
import br.com.dalnono.loja.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        val tela = shadowOf(Robolectric.buildActivity(classe, intent).setup().get().findViewById<WebView>(R.id.webView))
        println("URL carregada: ${tela.lastLoadedUrl}")
        println("AndroidPrint: ${tela.getJavascriptInterface("AndroidPrint")?.javaClass?.name}")
    }
}
