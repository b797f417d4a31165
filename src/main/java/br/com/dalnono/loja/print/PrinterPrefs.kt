/*
 * Keeps the chosen printer's address and name in a private preferences file, reading it fresh on
 * every get.
 */
package br.com.dalnono.loja.print

import android.content.Context

class PrinterPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)

    var enderecoMac: String?
        get() = prefs.getString(KEY_MAC, null)
        set(value) {
            // apply saves in the background. Setting null removes the entry.
            prefs.edit().putString(KEY_MAC, value).apply()
        }

    var nomeImpressora: String?
        get() = prefs.getString(KEY_NOME, null)
        set(value) {
            prefs.edit().putString(KEY_NOME, value).apply()
        }

    companion object {
        private const val KEY_MAC = "mac"
        private const val KEY_NOME = "nome"
    }
}
