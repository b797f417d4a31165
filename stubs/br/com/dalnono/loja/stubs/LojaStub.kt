/*
 * Stand-in for the store's server (https://store.example), started in-process by the tests: answers
 * GET /pedido_escpos/<pedLink>/<cols>?formato=json with the order of stubs/pedidos.txt as an ESC/POS
 * receipt, over HTTPS on 127.0.0.1:443 (stubs/hosts, and the certificate that aapt.sh makes).
 */
package br.com.dalnono.loja.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class LojaStub(private val sessao: String) {

    private class Item(val quantidade: Int, val nome: String, val centavos: Int)

    private val pedidos: Map<String, List<Item>> = File("stubs/pedidos.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(";") }
        .groupBy({ it[0] }, { Item(it[1].toInt(), it[2], it[3].toInt()) })

    private val servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    /** Requests answered so far, whatever the answer. */
    @Volatile var atendidos = 0

    fun iniciar(): LojaStub {
        val senha = "loja123".toCharArray()
        val chaves = KeyStore.getInstance("PKCS12")
        File("target/loja.p12").inputStream().use { chaves.load(it, senha) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(chaves, senha)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        servidor.httpsConfigurator = HttpsConfigurator(ssl)
        servidor.createContext("/pedido_escpos/", ::responder)
        servidor.start()
        return this
    }

    fun parar() = servidor.stop(0)

    /** The receipt of [pedLink] at [cols] characters a line: initialise, text, cut. */
    fun recibo(pedLink: String, cols: Int): ByteArray? {
        val itens = pedidos[pedLink] ?: return null
        val texto = StringBuilder()
        fun linha(esquerda: String, direita: String) {
            val largura = (cols - direita.length).coerceAtLeast(0)
            texto.append(esquerda.take(largura).padEnd(largura)).append(direita).append('\n')
        }
        fun reais(centavos: Int) = " %d,%02d".format(centavos / 100, centavos % 100)
        linha("PEDIDO $pedLink", "")
        texto.append("-".repeat(cols)).append('\n')
        itens.forEach { linha("${it.quantidade} x ${it.nome}", reais(it.quantidade * it.centavos)) }
        texto.append("-".repeat(cols)).append('\n')
        linha("TOTAL", reais(itens.sumOf { it.quantidade * it.centavos }))
        texto.append("\n\n\n")
        return byteArrayOf(0x1B, 0x40) + texto.toString().toByteArray(Charsets.ISO_8859_1) +
            byteArrayOf(0x1D, 0x56, 0x00)
    }

    private fun responder(troca: HttpExchange) {
        atendidos++
        val cookies = troca.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        val (pedLink, cols) = troca.requestURI.path.split("/").drop(2)
        val (status, corpo) = when {
            "sessao=$sessao" !in cookies -> 401 to JSONObject().put("ok", false).put("erro", "Sessão inválida")
            else -> 200 to (recibo(pedLink, cols.toInt())
                ?.let { JSONObject().put("ok", true).put("base64", Base64.getEncoder().encodeToString(it)) }
                ?: JSONObject().put("ok", false).put("erro", "Pedido $pedLink não encontrado"))
        }
        val bytes = corpo.toString().toByteArray()
        troca.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(status, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }
}
