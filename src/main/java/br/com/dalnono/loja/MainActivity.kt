package br.com.dalnono.loja

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import br.com.dalnono.loja.databinding.ActivityMainBinding
import br.com.dalnono.loja.print.BluetoothPrinterManager
import br.com.dalnono.loja.print.PrintBridge
import br.com.dalnono.loja.print.PrinterPrefs
import kotlin.math.abs

/**
 * Hospeda o painel web da loja num WebView, preserva a sessão e oferece, por um botão
 * flutuante oculto, a seleção da impressora Bluetooth.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // Pedido de permissão pendente de Bluetooth, com a ação a executar quando fechar a tela.
    private var pendingAoFechar: (() -> Unit)? = null

    /**
     * On grant, the picker opens and runs the pending action when it closes. On denial, the action
     * runs directly so the button still hides and returns to its place.
     */
    private val requestBluetoothPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedida ->
        if (concedida) {
            mostrarSeletorDeImpressora(pendingAoFechar ?: {})
        } else {
            Toast.makeText(this, R.string.permissao_bluetooth_negada, Toast.LENGTH_LONG).show()
            pendingAoFechar?.invoke()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Respeita a barra de status e a barra de navegação inferior (edge-to-edge).
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(sys.left, sys.top, sys.right, sys.bottom)
            insets
        }

        val webView = binding.webView

        // JavaScript e DOM storage habilitados para o painel.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(false)

        // Ponte de impressão exposta ao JavaScript do site como "AndroidPrint".
        webView.addJavascriptInterface(PrintBridge(this), "AndroidPrint")

        // Mantém a sessão/cookies do site entre aberturas do app.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        configurarGestoImpressora()

        // Mantém dentro do app qualquer navegação para o próprio domínio; o resto abre no
        // navegador externo do aparelho.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val dominioAtendido = Uri.parse("https://painel.example").host
                // The host must match exactly, so subdomains also open in the external browser.
                // Returning false lets the WebView load the page itself.
                return if (uri.host == dominioAtendido) {
                    false
                } else {
                    // A link that no installed app can open is ignored.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-page failures show the notice. Failed subresources are ignored.
                if (request.isForMainFrame) {
                    Toast.makeText(this@MainActivity, R.string.erro_carregar_painel, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Barra de progresso do carregamento.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                // Progress 0 and 100 both hide the bar.
                binding.progressBar.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }

        // Puxar para baixo recarrega o painel.
        binding.swipeRefresh.setOnRefreshListener {
            webView.reload()
            // The pull spinner stops immediately, and the progress bar shows the reload instead.
            binding.swipeRefresh.isRefreshing = false
        }

        // Botão voltar navega no histórico do site antes de sair do app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback is disabled while re-dispatching, so the dispatcher falls
                    // through to the default behavior instead of calling this handler again. It is
                    // enabled again for when the app comes back from the background (Android 12+).
                    isEnabled = false
                    this@MainActivity.onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // On recreation the page is not reloaded. The WebView state and history come back through
        // onRestoreInstanceState.
        if (savedInstanceState == null) {
            webView.loadUrl("https://painel.example")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webView.restoreState(savedInstanceState)
    }

    /**
     * O botão flutuante da impressora nasce INVISÍVEL. Um toque curto não faz nada (não
     * atrapalha o painel); segurando sobre ele o botão aparece e pode ser arrastado, e ao
     * soltar abre o seletor de impressora.
     */
    private fun configurarGestoImpressora() {
        val fab = binding.fabImpressora
        // Alpha 0 hides the button but it still receives touches, which is what makes the hidden
        // gesture possible.
        fab.alpha = 0f

        val handler = Handler(Looper.getMainLooper())
        var longPress = false
        var lastX = 0f
        var lastY = 0f
        // Limites do deslocamento do botão dentro da área da tela.
        var minDx = 0f
        var maxDx = 0f
        var minDy = 0f
        var maxDy = 0f

        // Limits come from the layout position at the moment of the long press. The translation is
        // clamped so the button stays inside the root. For example, a root 1080 wide with
        // fab.right at 1000 allows at most 80 to the right.
        val longPressRunnable = Runnable {
            longPress = true
            minDx = -fab.left.toFloat()
            maxDx = (binding.root.width - fab.right).toFloat()
            minDy = -fab.top.toFloat()
            maxDy = (binding.root.height - fab.bottom).toFloat()
            fab.animate().alpha(1f).setDuration(150).start()
        }

        fab.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = e.rawX
                    lastY = e.rawY
                    // Cleared on every touch-down, so a previous long press does not carry over.
                    longPress = false
                    handler.postDelayed(longPressRunnable, 500L)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!longPress) {
                        // Movement over 24px before the 500ms delay cancels the long press.
                        // Smaller jitter still lets it fire. lastX and lastY are not updated here,
                        // so the distance is always measured from the touch-down point.
                        if (abs(e.rawX - lastX) > 24f || abs(e.rawY - lastY) > 24f) {
                            // Toque curto interrompido: cancela o long-press.
                            handler.removeCallbacks(longPressRunnable)
                        }
                    } else {
                        // Move o botão enquanto o dedo permanecer sobre ele.
                        v.translationX = (v.translationX + (e.rawX - lastX)).coerceIn(minDx, maxDx)
                        v.translationY = (v.translationY + (e.rawY - lastY)).coerceIn(minDy, maxDy)
                        // The drag is incremental, so the reference point advances with every
                        // move.
                        lastX = e.rawX
                        lastY = e.rawY
                    }
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Removing the pending runnable on release means a tap shorter than 500ms
                    // never reveals the button.
                    handler.removeCallbacks(longPressRunnable)
                    // Any release after a long press opens the picker. The fade-out and position
                    // reset run only once the picker or the denial notice is finished.
                    if (longPress) garantirPermissaoBluetooth {
                        // Esconde o botão e volta à posição original.
                        fab.animate().alpha(0f).setDuration(150).withEndAction {
                            // Translation is reset only after the fade ends, so the button never
                            // visibly jumps back.
                            fab.translationX = 0f
                            fab.translationY = 0f
                        }.start()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /** Garante a permissão de Bluetooth e abre o seletor; [aoFechar] roda quando ele fecha. */
    private fun garantirPermissaoBluetooth(aoFechar: () -> Unit) {
        // Stored before either branch because the permission callback reads it later.
        pendingAoFechar = aoFechar
        // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestBluetoothPermission.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            mostrarSeletorDeImpressora(aoFechar)
        }
    }

    private fun mostrarSeletorDeImpressora(aoFechar: () -> Unit) {
        val dispositivos = BluetoothPrinterManager(this).listarDispositivosPareados()
        if (dispositivos.isEmpty()) {
            Toast.makeText(this, R.string.nenhum_dispositivo_pareado, Toast.LENGTH_LONG).show()
            aoFechar()
            return
        }
        // Devices without a name are listed by their MAC address.
        val nomes = Array<CharSequence>(dispositivos.size) { i ->
            dispositivos[i].name ?: dispositivos[i].address
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.selecionar_impressora)
            .setItems(nomes) { _, pos -> salvarImpressoraSelecionada(dispositivos[pos]) }
            .setNegativeButton(android.R.string.cancel, null)
            // Roda em qualquer forma de fechamento (escolha, Cancelar ou toque fora).
            .setOnDismissListener { aoFechar() }
            .show()
    }

    private fun salvarImpressoraSelecionada(dispositivo: BluetoothDevice) {
        val prefs = PrinterPrefs(this)
        prefs.enderecoMac = dispositivo.address
        // The name may be null and is stored as is.
        prefs.nomeImpressora = dispositivo.name
        val nome = dispositivo.name ?: dispositivo.address
        Toast.makeText(this, getString(R.string.impressora_selecionada, nome), Toast.LENGTH_SHORT).show()
    }
}
