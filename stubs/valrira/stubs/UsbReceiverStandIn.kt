// Stand-in for the USB receiver hardware (an ESP32-C3 USB-Serial-JTAG, 303a:1001) and for the USB host
// transfers that Robolectric does not carry out: used by the tests and the start example, not by src/main.
package valrira.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The receiver as the phone's USB host sees it: a CDC communication interface and a CDC data
 * interface with bulk IN and OUT endpoints. It sends the lines its caller gives it and answers
 * each `?` line from the app with `fw=<firmware> sendet=nein`.
 */
class UsbReceiverStandIn(private val firmware: String) {
    val device: UsbDevice = run {
        val comm = UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 0)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10)))
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val configuration = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(arrayOf(comm, data)) }
        UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x303A, 0x1001, 0xEF, 2, 1, "Espressif", "USB JTAG/serial debug unit",
            "1.01", arrayOf(configuration), null, false, false, false, false, false,
        ).build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
    }

    /** Bytes on their way to the phone. */
    private val toPhone = LinkedBlockingDeque<ByteArray>()
    private val fromPhone = StringBuilder()

    /** `?` lines the app has sent. */
    @Volatile var asks = 0
        private set

    fun attach(context: Context, permitted: Boolean) {
        current = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
    }

    fun unplug(context: Context) {
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    }

    /** Sends one line to the phone, LF added. */
    fun send(line: String) = toPhone.put("$line\n".toByteArray(Charsets.US_ASCII))

    /** Sends raw bytes, for lines the receiver garbles. */
    fun sendBytes(bytes: ByteArray) = toPhone.put(bytes)

    internal fun nextChunk(timeoutMs: Long): ByteArray? = toPhone.poll(timeoutMs, TimeUnit.MILLISECONDS)

    internal fun putBack(rest: ByteArray) = toPhone.putFirst(rest)

    @Synchronized internal fun receive(bytes: ByteArray, length: Int) {
        fromPhone.append(String(bytes, 0, length, Charsets.US_ASCII))
        while (true) {
            val end = fromPhone.indexOf("\n")
            if (end < 0) return
            val line = fromPhone.substring(0, end).trimEnd('\r')
            fromPhone.delete(0, end + 1)
            if (line == "?") {
                asks++
                send("fw=$firmware sendet=nein")
            }
        }
    }

    companion object {
        @Volatile internal var current: UsbReceiverStandIn? = null
    }
}

/** UsbDeviceConnection against the stand-in: requestWait blocks until the receiver has bytes for a queued request. */
@Implements(UsbDeviceConnection::class)
class ShadowReceiverConnection {
    internal val queued = LinkedBlockingQueue<UsbRequest>()
    @Volatile private var closed = false

    @Implementation protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation protected fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) = 0

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (closed || endpoint.direction != UsbConstants.USB_DIR_OUT) return -1
        UsbReceiverStandIn.current?.receive(buffer, length) ?: return -1
        return length
    }

    @Implementation
    protected fun requestWait(): UsbRequest? {
        while (!closed) {
            val request = queued.poll(50, TimeUnit.MILLISECONDS) ?: continue
            val buffer = (Shadow.extract<Any>(request) as ShadowReceiverRequest).buffer!!
            var chunk: ByteArray? = null
            while (!closed && chunk == null) chunk = UsbReceiverStandIn.current?.nextChunk(50)
            if (chunk == null) return null
            val n = minOf(chunk.size, buffer.remaining())
            buffer.put(chunk, 0, n)
            if (n < chunk.size) UsbReceiverStandIn.current?.putBack(chunk.copyOfRange(n, chunk.size))
            return request
        }
        return null
    }

    @Implementation protected fun close() { closed = true }
}

/** UsbRequest against the stand-in: queue() returns at once and leaves the request with its connection. */
@Implements(UsbRequest::class)
class ShadowReceiverRequest {
    @RealObject private lateinit var real: UsbRequest
    private var connection: ShadowReceiverConnection? = null
    internal var buffer: ByteBuffer? = null

    @Implementation
    protected fun initialize(conn: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        connection = Shadow.extract<Any>(conn) as ShadowReceiverConnection
        return true
    }

    @Implementation
    protected fun queue(buffer: ByteBuffer): Boolean {
        this.buffer = buffer
        connection?.queued?.put(real) ?: return false
        return true
    }

    @Implementation protected fun close() { connection = null }
}
