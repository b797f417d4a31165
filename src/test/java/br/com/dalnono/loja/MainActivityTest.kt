/*
 * Checks MainActivity's behaviour under Robolectric without a real page. Field initialisers build
 * and set up the activity for every test. Each test then drives the WebView clients, the back
 * dispatcher, the recreate cycle and the hidden printer button through shadows. Touch events go
 * straight to the button, and the main looper's fake clock is advanced between them, so long-press
 * delays and animations complete deterministically. parear is shared with ImpressaoTest to grant
 * BLUETOOTH_CONNECT and fake the paired devices.
 */
package br.com.dalnono.loja

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.dalnono.loja.print.PrintBridge
import br.com.dalnono.loja.print.PrinterPrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Grants the Bluetooth permission and pairs [dispositivos] (MAC to name), when the device has Bluetooth. */
fun parear(activity: Activity, vararg dispositivos: Pair<String, String?>) {
    // The permission is granted before pairing; tests that want a denial revoke it afterwards.
    shadowOf(activity.application).grantPermissions(BLUETOOTH_CONNECT)
    // The adapter is null when Bluetooth support is switched off, and then nothing is paired.
    // setBondedDevices replaces the whole set, so parear(activity) with no pairs empties it.
    activity.getSystemService(BluetoothManager::class.java)!!.adapter?.let { adaptador ->
        shadowOf(adaptador).setBondedDevices(
            dispositivos.map { (mac, nome) -> ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(nome) } }.toSet()
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() creates, starts and resumes the activity, once per test instance.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.requireViewById<WebView>(R.id.webView)
    private val tela = shadowOf(webView)
    private val fab = activity.requireViewById<View>(R.id.fabImpressora)
    /**
     * This is the view that receives the system-bar padding and whose size bounds the button's
     * drag.
     */
    private val raiz = fab.parent as View

    /**
     * Builds a request for the client callbacks; principal = false stands for a subresource such
     * as an image.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun aviso() = ShadowToast.getTextOfLatestToast()

    /**
     * Advances the main looper's fake clock and runs delayed tasks, such as the long-press timer
     * and the ends of animations.
     */
    private fun esperar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun tocar(acao: Int, x: Float = 100f, y: Float = 100f, ms: Long = 0) {
        // Every event carries time 0, so a long press can only be detected by a delayed task on
        // the looper, which esperar advances.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, x, y, 0))
        esperar(ms)
    }

    private fun pressionarESoltar() {
        // Holding for 500 ms reveals the button, while 300 ms in toqueCurtoOuMovidoNaoRevelaOBotao
        // does not.
        tocar(ACTION_DOWN, ms = 500)
        tocar(ACTION_UP, ms = 200)
    }

    private fun responderPermissao(resultado: Int) {
        // Reads the permission request the activity made, checks that it asks for Bluetooth only,
        // and answers it by calling the activity's callback directly.
        val pedido = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(BLUETOOTH_CONNECT), pedido.requestedPermissions.toList())
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(resultado))
        esperar(200)
    }

    /**
     * Returns the latest dialog of any kind, or null when none has been shown.
     */
    private fun seletor() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun botao() = listOf(fab.alpha, fab.translationX, fab.translationY)

    @Test
    fun abreOPainelComAPonteDeImpressao() {
        val ajustes = webView.settings
        assertEquals("https://painel.example", tela.lastLoadedUrl)
        assertEquals(listOf(true, true, false), listOf(ajustes.javaScriptEnabled, ajustes.domStorageEnabled, ajustes.supportZoom()))
        assertEquals(true, CookieManager.getInstance().acceptCookie())
        assertEquals(PrintBridge::class.java, tela.getJavascriptInterface("AndroidPrint")?.javaClass)
        val barras = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
        ViewCompat.dispatchApplyWindowInsets(raiz, barras.build())
        // Insets of 1, 2, 3 and 4 become the root's left, top, right and bottom padding, so the
        // page is not drawn under the system bars.
        assertEquals(listOf(1, 2, 3, 4), listOf(raiz.paddingLeft, raiz.paddingTop, raiz.paddingRight, raiz.paddingBottom))
    }

    @Test
    fun soOHostDoPainelFicaNoWebView() {
        assertEquals(false, tela.webViewClient.shouldOverrideUrlLoading(webView, pedido("https://painel.example/pedidos")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A different host and a subdomain of the panel host both leave the WebView, so only the
        // exact host stays.
        for (url in listOf("https://outro.example/x", "https://loja.painel.example/")) {
            assertEquals(true, tela.webViewClient.shouldOverrideUrlLoading(webView, pedido(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        // With checkActivities(true), startActivity throws when no app resolves the intent. The
        // client must still return true for a scheme nothing handles, without crashing.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(true, tela.webViewClient.shouldOverrideUrlLoading(webView, pedido("semapp://x")))
    }

    @Test
    fun soFalhaDaPaginaPrincipalAvisa() {
        val erro = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "falhou"
        }
        tela.webViewClient.onReceivedError(webView, pedido("https://painel.example/a.png", false), erro)
        // Returns null because no toast has been shown in this test yet.
        assertNull(aviso())
        tela.webViewClient.onReceivedError(webView, pedido("https://painel.example"), erro)
        assertEquals(activity.getString(R.string.erro_carregar_painel), aviso())
    }

    @Test
    fun barraDeProgressoSoEntre1e99() {
        val barra = activity.requireViewById<ProgressBar>(R.id.progressBar)
        // The bar is visible only for progress strictly between 0 and 100; the bar's value follows
        // the progress in every case.
        for ((progresso, visivel) in listOf(1 to View.VISIBLE, 99 to View.VISIBLE, 100 to View.GONE, 0 to View.GONE)) {
            tela.webChromeClient.onProgressChanged(webView, progresso)
            assertEquals(progresso to visivel, barra.progress to barra.visibility)
        }
    }

    @Test
    fun puxarRecarregaEParaOIndicador() {
        val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The spinner is set first to show that the activity turns it off. The listener is
        // private, so it is read by reflection and fired as a pull would fire it.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1 to false, tela.reloadInvocations to swipe.isRefreshing)
    }

    @Test
    fun voltarNavegaNoHistoricoEDepoisSai() {
        // The first press, with history, goes back without finishing. The second, with none,
        // finishes without another goBack, so the count stays 1.
        for ((historico, saiu) in listOf(true to false, false to true)) {
            tela.setCanGoBack(historico)
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(1 to saiu, tela.goBackInvocations to activity.isFinishing)
        }
        tela.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, tela.goBackInvocations)
    }

    @Test
    fun recriarNaoRecarregaEDevolveOHistorico() {
        // After recreate the new WebView must load nothing again (lastLoadedUrl is null). History
        // pushed into it must survive the next recreate, together with its current entry.
        controller.recreate()
        val recriado = shadowOf(controller.get().requireViewById<WebView>(R.id.webView))
        assertNull(recriado.lastLoadedUrl)
        recriado.pushEntryToHistory("https://painel.example")
        recriado.pushEntryToHistory("https://painel.example/pedidos")
        controller.recreate()
        val historico = controller.get().requireViewById<WebView>(R.id.webView).copyBackForwardList()
        assertEquals(2 to "https://painel.example/pedidos", historico.size to historico.currentItem?.url)
    }

    @Test
    fun toqueCurtoOuMovidoNaoRevelaOBotao() {
        parear(activity, "00:11:22:33:44:55" to "Cozinha")
        tocar(ACTION_DOWN, ms = 300)
        tocar(ACTION_UP, ms = 600)
        tocar(ACTION_DOWN)
        // A 25 px move right after the press cancels it, even when the finger is then held for 600
        // ms.
        tocar(ACTION_MOVE, 125f, ms = 600)
        tocar(ACTION_UP, 125f, ms = 200)
        assertEquals(0f, fab.alpha)
        assertNull(seletor())
    }

    @Test
    fun pressaoRevelaArrastaDentroDaTelaESoltarAbreOSeletor() {
        parear(activity, "00:11:22:33:44:55" to "Cozinha")
        tocar(ACTION_DOWN)
        // A move of 20 px on each axis, followed by 700 ms, still reveals the button.
        tocar(ACTION_MOVE, 120f, 120f, ms = 700)
        assertEquals(1f, fab.alpha)
        // The button follows the finger by its offset from the down point, as translation: 90 -
        // 100 = -10 and 80 - 100 = -20.
        tocar(ACTION_MOVE, 90f, 80f)
        assertEquals(listOf(1f, -10f, -20f), botao())
        // A far move is clamped so that the button's right and bottom edges stop at the root's
        // edges. The opposite move stops its left and top edges at the root's origin.
        tocar(ACTION_MOVE, 1e6f, 1e6f)
        assertEquals(listOf(1, raiz.width - fab.right, raiz.height - fab.bottom).map { it.toFloat() }, botao())
        tocar(ACTION_MOVE, -1e6f, -1e6f)
        assertEquals(listOf(1, -fab.left, -fab.top).map { it.toFloat() }, botao())
        tocar(ACTION_UP)
        assertEquals(true, seletor()?.isShowing)
        seletor()!!.dismiss()
        // Dismissing the picker hides the button and returns it to its place once the 200 ms have
        // run.
        esperar(200)
        assertEquals(listOf(0f, 0f, 0f), botao())
    }

    @Test
    fun permissaoNegadaAvisaEConcedidaAbreOSeletor() {
        parear(activity, "00:11:22:33:44:55" to "Cozinha")
        val app = shadowOf(activity.application)
        // Denied first, so the press makes the activity request the permission instead of opening
        // the picker.
        app.denyPermissions(BLUETOOTH_CONNECT)
        pressionarESoltar()
        responderPermissao(PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.permissao_bluetooth_negada), aviso())
        assertEquals(null to listOf(0f, 0f, 0f), seletor() to botao())
        pressionarESoltar()
        // Granted in the shadow before answering, so any check the activity makes after the
        // callback also passes.
        app.grantPermissions(BLUETOOTH_CONNECT)
        responderPermissao(PERMISSION_GRANTED)
        assertEquals(true, seletor()?.isShowing)
    }

    @Test
    fun seletorListaPorNomeOuMacESalvaAEscolha() {
        val mac = "AA:BB:CC:DD:EE:FF"
        parear(activity, "00:11:22:33:44:55" to "Cozinha", mac to null)
        pressionarESoltar()
        val lista = seletor()!!.listView
        // Items show the device name, or the MAC when the name is null. Their order is not
        // asserted, hence the sort.
        val nomes = (0 until lista.adapter.count).map { lista.adapter.getItem(it).toString() }
        assertEquals(listOf(mac, "Cozinha"), nomes.sorted())
        lista.performItemClick(lista, nomes.indexOf(mac), 0)
        esperar(200)
        val prefs = PrinterPrefs(activity)
        // The device had no name, so choosing it saves the MAC with a null name, confirms with a
        // toast and hides the button.
        assertEquals(mac to null, prefs.enderecoMac to prefs.nomeImpressora)
        assertEquals(activity.getString(R.string.impressora_selecionada, mac), aviso())
        assertEquals(listOf(0f, 0f, 0f), botao())
    }

    @Test
    fun cancelarNaoSalvaENenhumPareadoAvisa() {
        parear(activity, "00:11:22:33:44:55" to "Cozinha")
        pressionarESoltar()
        seletor()!!.getButton(BUTTON_NEGATIVE).performClick()
        esperar(200)
        assertEquals(null to listOf(0f, 0f, 0f), PrinterPrefs(activity).enderecoMac to botao())
        // With no paired devices, the press gives a toast instead of opening the picker, and the
        // button goes back to hidden.
        parear(activity)
        pressionarESoltar()
        assertEquals(activity.getString(R.string.nenhum_dispositivo_pareado), aviso())
        assertEquals(listOf(0f, 0f, 0f), botao())
    }
}
