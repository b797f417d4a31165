/*
 * Takes print requests from the page's JavaScript and checks that a printer address is saved. A
 * single background thread then fetches the ESC/POS bytes from the server and sends them over
 * Bluetooth. Each outcome is shown as a toast on the main thread.
 */
package br.com.dalnono.loja.print

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import br.com.dalnono.loja.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Ponte JavaScript exposta à WebView para imprimir pedidos.
 */
class PrintBridge(private val context: Context) {

    private val prefs = PrinterPrefs(context)
    private val escPosClient = EscPosClient("https://store.example")
    private val printerManager = BluetoothPrinterManager(context)
    /**
     * A single thread runs queued print jobs one at a time, in the order they arrived.
     */
    private val fila: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun imprimir(pedLink: String, cols: Int) {
        val enderecoMac = prefs.enderecoMac
        // The address is checked before queueing, so nothing is fetched when no printer is chosen.
        if (enderecoMac == null) {
            avisar(context.getString(R.string.impressora_nao_selecionada))
            return
        }

        fila.execute {
            try {
                val bytes = escPosClient.buscarBytes(pedLink, cols)
                printerManager.imprimir(enderecoMac, bytes)
                avisar(context.getString(R.string.impresso_sucesso))
            } catch (e: Exception) {
                // Any fetch or Bluetooth failure lands here. A null message becomes empty text.
                avisar(context.getString(R.string.erro_imprimir, e.message ?: ""))
            }
        }
    }

    private fun avisar(mensagem: String) {
        // Work reaches here from background threads, so the toast is posted to the main looper.
        mainHandler.post {
            Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show()
        }
    }
}
