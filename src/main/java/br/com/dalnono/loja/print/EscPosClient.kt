package br.com.dalnono.loja.print

import android.util.Base64
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Busca os dados de um pedido já em bytes ESC/POS gerados pelo servidor.
 *
 * Chame fora da thread principal — é uma requisição HTTP bloqueante.
 */
class EscPosClient(private val baseUrl: String) {

    @Throws(IOException::class, JSONException::class)
    fun buscarBytes(pedLink: String, cols: Int): ByteArray {
        // For example, pedLink "abc" with cols 48 gives
        // "<baseUrl>/pedido_escpos/abc/48?formato=json".
        val url = URL("$baseUrl/pedido_escpos/$pedLink/$cols?formato=json")
        val conexao = url.openConnection() as HttpURLConnection
        conexao.requestMethod = "GET"
        // Connecting and reading each wait up to 10 s. A timeout surfaces as an IOException.
        conexao.connectTimeout = 10_000
        conexao.readTimeout = 10_000

        // reaproveita a sessão do usuário logado na WebView
        val cookie = CookieManager.getInstance().getCookie(baseUrl)
        if (cookie != null) conexao.setRequestProperty("Cookie", cookie)

        try {
            if (conexao.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Falha ao buscar impressão (HTTP ${conexao.responseCode})")
            }
            val corpo = conexao.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(corpo)
            // A missing "ok" counts as failure. The server's "erro" text becomes the message the
            // user sees.
            if (!json.optBoolean("ok", false)) {
                throw IOException(json.optString("erro", "Pedido não pode ser impresso"))
            }
            return Base64.decode(json.getString("base64"), Base64.DEFAULT)
        } finally {
            // Runs on every path, including the non-200 and "ok" failures.
            conexao.disconnect()
        }
    }
}
