package com.telvovel.ezcrt.serial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.telvovel.ezcrt.core.serial.SerialConfig
import com.telvovel.ezcrt.core.serial.SerialPortIo
import java.io.IOException

/** One port of an attached USB-serial adapter. */
class UsbSerialDevice(val port: UsbSerialPort) {
    val device: UsbDevice get() = port.getDriver().getDevice()
    val label: String
        get() = "${device.productName ?: "USB serial"} (%04X:%04X)".format(device.vendorId, device.productId) +
            if (port.getDriver().getPorts().size > 1) " port ${port.getPortNumber()}" else ""
}

object UsbSerial {
    /** The USB-serial ports attached now. */
    fun list(context: Context): List<UsbSerialDevice> {
        val usb = context.getSystemService(UsbManager::class.java) ?: return emptyList()
        return UsbSerialProber.getDefaultProber().findAllDrivers(usb).flatMap { d -> d.getPorts().map { UsbSerialDevice(it) } }
    }
}

/** [SerialPortIo] over one USB-serial port, through Android's USB host API. */
class UsbSerialPortIo(private val context: Context, private val dev: UsbSerialDevice) : SerialPortIo {
    override val description: String get() = dev.label

    override fun open(config: SerialConfig) {
        val usb = context.getSystemService(UsbManager::class.java) ?: throw IOException("No USB host support")
        if (!usb.hasPermission(dev.device)) {
            // Android asks the user; the next Connect finds the permission granted.
            usb.requestPermission(dev.device, PendingIntent.getBroadcast(context, 0,
                Intent("com.telvovel.ezcrt.USB_PERMISSION").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE))
            throw IOException("Allow EzCrt to use ${dev.label}, then connect again.")
        }
        val conn = usb.openDevice(dev.device) ?: throw IOException("Couldn't open ${dev.label}")
        try {
            dev.port.open(conn)
            dev.port.setParameters(config.baud, config.dataBits, when (config.stopBits) {
                SerialConfig.StopBits.ONE -> UsbSerialPort.STOPBITS_1
                SerialConfig.StopBits.ONE_POINT_FIVE -> UsbSerialPort.STOPBITS_1_5
                SerialConfig.StopBits.TWO -> UsbSerialPort.STOPBITS_2
            }, when (config.parity) {
                SerialConfig.Parity.NONE -> UsbSerialPort.PARITY_NONE
                SerialConfig.Parity.ODD -> UsbSerialPort.PARITY_ODD
                SerialConfig.Parity.EVEN -> UsbSerialPort.PARITY_EVEN
                SerialConfig.Parity.MARK -> UsbSerialPort.PARITY_MARK
                SerialConfig.Parity.SPACE -> UsbSerialPort.PARITY_SPACE
            })
            dev.port.setDTR(config.dtr)
            dev.port.setRTS(config.rts)
        } catch (e: Exception) {
            runCatching { dev.port.close() }
            conn.close()
            throw e as? IOException ?: IOException(e.message, e)
        }
    }

    override fun read(buf: ByteArray, timeoutMs: Int): Int = dev.port.read(buf, timeoutMs)

    override fun write(data: ByteArray, timeoutMs: Int) = dev.port.write(data, timeoutMs)

    /** A break of 250 ms. */
    override fun sendBreak() {
        dev.port.setBreak(true)
        Thread.sleep(250)
        dev.port.setBreak(false)
    }

    override fun close() = dev.port.close()
}
