/*
 * Checks Store, built on the app context, in two areas. One test covers when a host keeps its
 * saved password across saves and a fresh Store instance. The other shows that settings and
 * generated keys are persisted, so a new Store reads them back, and that deleting a key also
 * removes it from storage.
 */
package com.telvovel.ezcrt

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.serial.SerialConfig
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.core.ssh.KeyTool
import com.telvovel.ezcrt.data.AuthType
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto
import com.telvovel.ezcrt.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreTest {
    private val app get() = ApplicationProvider.getApplicationContext<EzCrtApp>()

    @Before
    fun host() = installHost()

    @Test
    fun aPasswordIsKeptOnlyForSshPasswordHostsThatSaveIt() {
        val store = Store(app)
        val h = HostEntry(host = "h.example", savePassword = true)
        // Saving with a password on an SSH password host that has savePassword set stores the
        // password.
        store.saveHost(h, "pw")
        // A later save with a null password keeps the stored one, as a new Store still reads it
        // back.
        store.saveHost(h.copy(name = "renamed"), null)
        assertEquals("pw", Store(app).savedPassword(h.id))
        // Switching the host to key auth drops its saved password.
        store.saveHost(h.copy(auth = AuthType.KEY))
        assertNull(store.savedPassword(h.id))
        store.saveHost(h, "pw")
        // A Telnet host keeps no password, even when one is passed.
        store.saveHost(h.copy(proto = HostProto.TELNET), "pw")
        assertNull(store.savedPassword(h.id))
    }

    @Test
    fun settingsAndKeysSurviveANewStore() {
        val store = Store(app)
        val serial = SerialConfig(57600, 7, SerialConfig.Parity.ODD, SerialConfig.StopBits.TWO, SerialConfig.Enter.LF, localEcho = true)
        store.updateSettings { it.copy(serial = serial, splitPanes = false, scrollback = 500) }
        // An empty name falls back to the key type, which is checked below as ecdsa-sha2-nistp384.
        val key = store.generateKey("", KeyKind.ECDSA_384)
        val again = Store(app)
        assertEquals(Triple(serial, false, 500), again.settings.value.run { Triple(this.serial, splitPanes, scrollback) })
        assertEquals("ecdsa-sha2-nistp384", again.keys.value.single().name)
        assertEquals(key.fingerprint, KeyTool.fingerprint(again.keyPair(key.id)!!))
        again.deleteKey(key.id)
        // After the deletion, a new Store has no private key to export.
        assertNull(Store(app).exportPrivate(key.id, null))
    }
}
