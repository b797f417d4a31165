/*
 * Runs printing end to end: a real MainActivity is built under Robolectric, the printer is paired
 * and chosen, and the test calls the JavaScript bridge directly, as the page would. The tests
 * expect the receipt bytes from the in-process store to arrive at the shadowed printer, authorised
 * by the session cookie. Outcomes are read from toasts, so each check waits for a given count of
 * notices rather than a fixed time.
 */
package br.com.dalnono.loja

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import br.com.dalnono.loja.print.PrintBridge
import br.com.dalnono.loja.print.PrinterPrefs
import br.com.dalnono.loja.stubs.Impressora
import br.com.dalnono.loja.stubs.LojaStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImpressaoTest {

    /**
     * JUnit builds a new instance for every test, so each test starts its own server here and
     * stops it in parar.
     */
    private val loja = LojaStub("sessao-teste").iniciar()
    private val mac = "00:11:22:33:44:55"

    @Before
    fun preparar() {
        // Impressora is one shared object, so its buffer and refusal flags must be reset before
        // every test, or bytes from one test would leak into the next.
        Impressora.ligar()
        // The cookie value matches the session the stub was started with, and removing it is what
        // makes the server answer 401.
        CookieManager.getInstance().setCookie("https://store.example", "sessao=sessao-teste")
    }

    @After
    fun parar() = loja.parar()

    /** Opens the app with the printer paired and chosen, and hands back its JavaScript bridge. */
    private fun ponte(escolhida: Boolean = true): PrintBridge {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        parear(activity, mac to null)
        // The MAC is written after setup, so these tests rely on the choice being read when
        // printing, not at launch.
        if (escolhida) PrinterPrefs(activity).enderecoMac = mac
        return shadowOf(activity.requireViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidPrint") as PrintBridge
    }

    /** Waits for the [n]th notice and returns the latest. */
    private fun aviso(n: Int = 1): String {
        // The result arrives asynchronously, so this polls: it sleeps, then runs queued
        // main-looper tasks so that posted toasts appear. After ten seconds it gives up and
        // returns whatever toast is latest.
        val limite = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() < n && System.currentTimeMillis() < limite) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun texto(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    @Test
    fun imprimeOsPedidosEmOrdemNaImpressora() {
        val ponte = ponte()
        // Both prints must succeed, and their bytes must arrive back to back in call order;
        // waiting for the second toast covers both.
        ponte.imprimir("1001", 32)
        ponte.imprimir("1002", 48)
        assertEquals(texto(R.string.impresso_sucesso), aviso(2))
        assertEquals(2, ShadowToast.shownToastCount())
        assertArrayEquals(loja.recibo("1001", 32)!! + loja.recibo("1002", 48)!!, Impressora.recebido.toByteArray())
    }

    @Test
    fun semImpressoraEscolhidaAvisaENaoBusca() {
        ponte(escolhida = false).imprimir("1001", 32)
        assertEquals(texto(R.string.impressora_nao_selecionada), aviso())
        // No toast marks a request, so the test waits a fixed 300 ms and then checks that the
        // server was never called.
        Thread.sleep(300)
        assertEquals(0, loja.atendidos)
    }

    @Test
    fun recusaAutenticadaTentaSemAutenticacao() {
        // Only the authenticated connection is refused, so success here means the bridge retried
        // with the insecure socket.
        Impressora.recusaAutenticada = true
        ponte().imprimir("1001", 32)
        assertEquals(texto(R.string.impresso_sucesso), aviso())
        assertArrayEquals(loja.recibo("1001", 32), Impressora.recebido.toByteArray())
    }

    @Test
    fun falhasChegamAoUsuarioComOMotivo() {
        val ponte = ponte()
        ponte.imprimir("9999", 32)
        assertEquals(texto(R.string.erro_imprimir, "Pedido 9999 não encontrado"), aviso(1))
        CookieManager.getInstance().removeAllCookies(null)
        ponte.imprimir("1001", 32)
        assertEquals(texto(R.string.erro_imprimir, "Falha ao buscar impressão (HTTP 401)"), aviso(2))
        CookieManager.getInstance().setCookie("https://store.example", "sessao=sessao-teste")
        // With both flags set, the authenticated attempt fails with the refusal and the insecure
        // retry fails with the power-off message. The expected reason is still the first
        // failure's.
        Impressora.desligada = true
        Impressora.recusaAutenticada = true
        ponte.imprimir("1001", 32)
        assertEquals(texto(R.string.erro_imprimir, "conexão autenticada recusada"), aviso(3))
        // Without Bluetooth support the adapter is null, so parear pairs nothing, and a new
        // activity is built so that it sees no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        ponte().imprimir("1001", 32)
        assertEquals(texto(R.string.erro_imprimir, "Bluetooth não disponível neste dispositivo"), aviso(4))
        // None of the four failures may have sent a single byte to the printer.
        assertEquals(0, Impressora.recebido.size())
    }
}
