/*
 * Emulates a USB serial adapter under Robolectric and drives a serial console through it. Two
 * shadows record what the app does to the device. AdapterUsbManager keeps the connection the app
 * opened, and AdapterConnection logs every control transfer as request code, value and payload, in
 * a list shared across tests and cleared before each one. The test plugs in the device from
 * cdcAdapter, connects, checks the configuration request, and exchanges bytes through the shadow
 * connection's streams. It then sends a break and checks that the chosen settings are kept, and
 * validated, when the dialog reopens.
 */
package com.telvovel.ezcrt

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.ui.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** The device's part: the connection the app opened, and the class requests it sent to the adapter. */
@Implements(UsbManager::class)
class AdapterUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object { @Volatile var opened: UsbDeviceConnection? = null }
}

@Implements(UsbDeviceConnection::class)
class AdapterConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Only the first length bytes are copied, so later changes to the caller's buffer do not
        // alter the record. Returning length reports the whole transfer as done.
        requests += Triple(request, value, buffer?.copyOf(length))
        return length
    }

    companion object { val requests = CopyOnWriteArrayList<Triple<Int, Int, ByteArray?>>() }
}

/** A CDC-ACM adapter: a control interface and a data interface with bulk endpoints of 8-byte packets. */
fun cdcAdapter(): UsbDevice {
    val control = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
    control.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
    val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
    // 0x81 has the USB IN direction bit set and 0x02 does not, which gives one bulk endpoint for
    // each direction.
    data.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0)))
    val config = UsbConfiguration(1, "cdc", 0x80, 50).apply { setInterfaces(arrayOf(control, data)) }
    // The product name and the vendor and product ids together produce the entry "Pico console
    // (2E8A:000A)" that is checked below.
    return UsbDevice.Builder("/dev/bus/usb/001/002", 0x2E8A, 0x000A, 0xEF, 2, 1, "Test", "Pico console", "1.0",
        arrayOf(config), "1234", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1234"
        })
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [AdapterUsbManager::class, AdapterConnection::class], qualifiers = "w360dp-h900dp") // the whole dialog on screen
class SerialTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun host() {
        installHost()
        // The request list is static, so it is emptied before each test.
        AdapterConnection.requests.clear()
    }

    @Test
    fun serialConsoleOverACdcAdapter() {
        compose.onNodeWithText("Serial").performClick()
        compose.onNodeWithText("Refresh").assertExists()
        shadowOf(compose.activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(cdcAdapter(), true)
        // The adapter is added after the dialog opened, so Refresh is needed to list it.
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("Pico console (2E8A:000A)").assertExists()
        compose.onNodeWithText("115200").performClick()
        compose.onNodeWithText("CR+LF").performClick()
        compose.onNodeWithText("Connect").performClick()

        val session = compose.app.sessions.tabs.value.single().session
        compose.waitFor("the port") { session.state == TermSession.State.CONNECTED }
        // This is the payload of the first request with code 0x20.
        val lineCoding = AdapterConnection.requests.first { it.first == 0x20 }.third!!
        assertArrayEquals(byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0, 0, 8), lineCoding) // 115200, 1 stop bit, no parity, 8 bits

        val connection = shadowOf(AdapterUsbManager.opened!!)
        compose.typeLine("AT")
        // With CR+LF selected, typing AT and then Enter must reach the device as exactly four
        // bytes.
        assertEquals("AT\r\n", String(connection.outgoingDataStream.readNBytes(4)))
        connection.writeIncomingData("\r\nOK\r\n> ".toByteArray())
        compose.waitFor("the device's reply") { "OK" in session.lines() }

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Send BREAK").performClick()
        // Two requests with code 0x23 are expected: the first with value 0xFFFF and the second
        // with value 0.
        compose.waitFor("a break") { AdapterConnection.requests.count { it.first == 0x23 } == 2 }
        assertEquals(listOf(0xFFFF, 0), AdapterConnection.requests.filter { it.first == 0x23 }.map { it.second })

        compose.onNodeWithContentDescription("Home").performClick()
        compose.onNodeWithText("Serial").performClick()
        // Reopening the dialog shows the last settings as a summary, with CR+LF still selected.
        compose.onNodeWithText("115200 8N1").assertExists()
        compose.onNodeWithText("CR+LF").assertIsSelected()
        // 1.5 stop bits is rejected with the current 8 data bits, and Connect is disabled.
        compose.onNodeWithText("1.5").performClick()
        compose.onNodeWithText("1.5 stop bits only works with 5 data bits.").assertExists()
        compose.onNodeWithText("Connect").assertIsNotEnabled()
    }
}
