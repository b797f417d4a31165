/*
 * Stand-in for the Bluetooth ESC/POS printer (a device): Robolectric shadows, registered in
 * src/test/resources/robolectric.properties, that take the app's RFCOMM connection to any paired
 * device and keep every byte it sends. Not a printer: nothing is printed or parsed.
 */
package br.com.dalnono.loja.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/** The printer: what it received, and which connections it refuses. */
object Impressora {
    val recebido = ByteArrayOutputStream()
    var recusaAutenticada = false
    var desligada = false

    fun ligar() {
        recebido.reset()
        recusaAutenticada = false
        desligada = false
    }
}

@Implements(BluetoothDevice::class)
class ShadowImpressoraDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = socket(true)

    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = socket(false)

    private fun socket(autenticado: Boolean): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            Shadow.extract<ShadowImpressoraSocket>(it).autenticado = autenticado
        }
}

@Implements(BluetoothSocket::class)
class ShadowImpressoraSocket : ShadowBluetoothSocket() {
    var autenticado = true

    @Implementation
    override fun connect() {
        if (autenticado && Impressora.recusaAutenticada) throw IOException("conexão autenticada recusada")
        if (Impressora.desligada) throw IOException("impressora desligada")
        super.connect()
    }

    /**
     * Every socket writes into the same shared buffer, which is kept across connections until
     * ligar() runs. On Android, each socket's stream sends to its own remote device.
     */
    @Implementation
    override fun getOutputStream(): OutputStream = Impressora.recebido
}
