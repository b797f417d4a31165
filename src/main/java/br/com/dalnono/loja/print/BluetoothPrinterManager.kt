package br.com.dalnono.loja.print

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/**
 * Imprime bytes ESC/POS em uma impressora Bluetooth pareada.
 */
class BluetoothPrinterManager(context: Context) {

    /**
     * Null on devices without Bluetooth. Listing then returns an empty list and printing throws
     * IOException.
     */
    private val adapter: BluetoothAdapter? =
        (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @SuppressLint("MissingPermission")
    fun listarDispositivosPareados(): List<BluetoothDevice> =
        adapter?.bondedDevices?.toList().orEmpty()

    /**
     * Abre um socket Bluetooth RFCOMM com o dispositivo da impressora
     * e envia os bytes ESC/POS. Bloqueante — chame em uma thread separada
     * da principal.
     */
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun imprimir(enderecoMac: String, bytes: ByteArray) {
        val bt = adapter ?: throw IOException("Bluetooth não disponível neste dispositivo")
        val device = bt.getRemoteDevice(enderecoMac)

        // The authenticated socket is tried first. Any IOException from connect, write or flush
        // triggers one retry with an unauthenticated socket.
        try {
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            conectarEEscrever(socket, bytes)
        } catch (e: IOException) {
            // tenta de novo sem autenticação; se falhar, propaga o erro da primeira tentativa
            try {
                val socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                conectarEEscrever(socket, bytes)
            } catch (ignorado: IOException) {
                // The caller sees the first attempt's error, not the retry's.
                throw e
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    private fun conectarEEscrever(socket: BluetoothSocket, bytes: ByteArray) {
        // The socket is closed on every path. A failing close is swallowed so it cannot hide the
        // connect or write error.
        try {
            socket.connect()
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        } finally {
            try { socket.close() } catch (ignorado: IOException) {}
        }
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
