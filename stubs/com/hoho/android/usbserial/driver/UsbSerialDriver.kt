/*
 * Stand-in for the usb-serial-for-android library (published where this build can't reach it): only the members
 * EzCrt calls, written here from those calls. It knows one kind of adapter, CDC-ACM, driven over Android's USB
 * host API: line coding, DTR/RTS and break as CDC class requests, data over the bulk endpoints.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

interface UsbSerialDriver {
    fun getDevice(): UsbDevice
    fun getPorts(): List<UsbSerialPort>
}

interface UsbSerialPort {
    fun getDriver(): UsbSerialDriver
    fun getPortNumber(): Int
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setDTR(value: Boolean)
    fun setRTS(value: Boolean)
    fun setBreak(value: Boolean)
    /** Bytes read into [dest], 0 when [timeout] ms passed without any. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val STOPBITS_1_5 = 3
        const val STOPBITS_2 = 2
        const val PARITY_NONE = 0
        const val PARITY_ODD = 1
        const val PARITY_EVEN = 2
        const val PARITY_MARK = 3
        const val PARITY_SPACE = 4
    }
}

/**
 * The library's default prober also recognises several other USB-serial chip families by vendor
 * and product ID; this stub returns a driver only for devices that have a CDC data interface with
 * two or more endpoints, so other adapters are not found.
 */
class UsbSerialProber {
    /** One driver per attached CDC-ACM device. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { CdcAcmSerialDriver.dataInterface(it) != null }.map { CdcAcmSerialDriver(it) }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}

class CdcAcmSerialDriver(private val device: UsbDevice) : UsbSerialDriver {
    private val port = Port()
    override fun getDevice() = device
    override fun getPorts(): List<UsbSerialPort> = listOf(port)

    private inner class Port : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var control: UsbInterface? = null
        private lateinit var data: UsbInterface
        private lateinit var inEp: UsbEndpoint
        private lateinit var outEp: UsbEndpoint
        private lateinit var request: UsbRequest
        private var buffer: ByteBuffer? = null
        private var lines = 0

        override fun getDriver() = this@CdcAcmSerialDriver
        override fun getPortNumber() = 0

        override fun open(connection: UsbDeviceConnection) {
            data = dataInterface(device) ?: throw IOException("No CDC data interface")
            control = (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            control?.let { connection.claimInterface(it, true) }
            if (!connection.claimInterface(data, true)) throw IOException("Couldn't claim the data interface")
            val eps = (0 until data.endpointCount).map { data.getEndpoint(it) }
            outEp = eps.first { it.direction == UsbConstants.USB_DIR_OUT }
            inEp = eps.first { it.direction == UsbConstants.USB_DIR_IN }
            request = UsbRequest().apply { initialize(connection, inEp) }
            this.connection = connection
        }

        private fun classRequest(code: Int, value: Int, payload: ByteArray?) {
            val c = connection ?: throw IOException("Port not open")
            val n = c.controlTransfer(0x21, code, value, control?.id ?: 0, payload, payload?.size ?: 0, 5000)
            if (n < 0) throw IOException("Control request $code failed")
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // SET_LINE_CODING: dwDTERate (LE), bCharFormat (0 = 1, 1 = 1.5, 2 = 2 stop bits), bParityType, bDataBits.
            val format = when (stopBits) { UsbSerialPort.STOPBITS_1_5 -> 1; UsbSerialPort.STOPBITS_2 -> 2; else -> 0 }
            classRequest(0x20, 0, byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(),
                (baudRate shr 24).toByte(), format.toByte(), parity.toByte(), dataBits.toByte()))
        }

        // SET_CONTROL_LINE_STATE: bit 0 DTR, bit 1 RTS.
        override fun setDTR(value: Boolean) { lines = if (value) lines or 1 else lines and 1.inv(); classRequest(0x22, lines, null) }
        override fun setRTS(value: Boolean) { lines = if (value) lines or 2 else lines and 2.inv(); classRequest(0x22, lines, null) }

        // SEND_BREAK: 0xFFFF holds the break until a SEND_BREAK of 0 ends it.
        override fun setBreak(value: Boolean) = classRequest(0x23, if (value) 0xFFFF else 0, null)

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = connection ?: throw IOException("Port not open")
            // One request stays queued until it completes, so a timeout loses nothing.
            val buf = buffer ?: ByteBuffer.allocate(minOf(dest.size, inEp.maxPacketSize)).also {
                if (!request.queue(it)) throw IOException("Read failed")
                buffer = it
            }
            try {
                c.requestWait(timeout.toLong()) ?: throw IOException("Read failed")
            } catch (_: TimeoutException) {
                return 0
            }
            buffer = null
            buf.flip()
            val n = buf.remaining()
            buf.get(dest, 0, n)
            return n
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = connection ?: throw IOException("Port not open")
            var off = 0
            while (off < src.size) {
                val n = c.bulkTransfer(outEp, src, off, src.size - off, timeout)
                if (n <= 0) throw IOException("Write failed")
                off += n
            }
        }

        override fun close() {
            val c = connection ?: return
            connection = null
            runCatching { request.close() }
            c.close()
        }
    }

    companion object {
        /** The interface carrying the serial data: CDC data class, with bulk endpoints both ways. */
        fun dataInterface(device: UsbDevice): UsbInterface? = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && it.endpointCount >= 2 }
    }
}
