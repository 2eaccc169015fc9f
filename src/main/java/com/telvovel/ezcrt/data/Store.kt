/*
 * Keeps host and key metadata as JSON arrays in the no-backup directory, their passwords and
 * private keys in a SecretStore, and settings in SharedPreferences, each mirrored in a StateFlow
 * that is filled once at construction. Every write path saves to disk first and then replaces the
 * flow value, so observers see only lists that were written. Host and key mutators are
 * synchronized on the instance. Saving a host also adds or removes its password secret. Loading
 * swallows any error and falls back to empty lists or default settings.
 */
package com.telvovel.ezcrt.data

import android.content.Context
import android.content.SharedPreferences
import com.telvovel.ezcrt.core.secure.SecretBox
import com.telvovel.ezcrt.core.secure.SecretStore
import com.telvovel.ezcrt.core.serial.SerialConfig
import com.telvovel.ezcrt.core.ssh.FileHostKeyStore
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.core.ssh.KeyTool
import java.io.File
import java.security.KeyPair
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single source of truth for connection profiles, keys, and settings. Host and key metadata
 * live in JSON files, private keys and saved passwords in the encrypted [SecretStore]
 * (never in the JSON files), and settings in SharedPreferences.
 */
class Store(
    context: Context,
    keyProvider: () -> SecretKey = { KeystoreKey.get() },
    keystoreIv: Boolean = true,
) {
    // noBackupFilesDir is excluded from Android's automatic backup, so none of these files leave
    // the device that way.
    private val dir: File = context.noBackupFilesDir
    private val hostsFile = File(dir, "hosts.json")
    private val keysFile = File(dir, "keys.json")
    private val prefs: SharedPreferences = context.getSharedPreferences("ezcrt_settings", Context.MODE_PRIVATE)

    val secrets = SecretStore(File(dir, "secrets.properties"), SecretBox(keyProvider, keystoreIv))
    val hostKeys = FileHostKeyStore(File(dir, "known_hosts.properties"))

    // Property initializers run in declaration order, so hostsFile, keysFile and prefs must stay
    // declared above these flows, because loadHosts, loadKeys and loadSettings read them.
    private val _hosts = MutableStateFlow(loadHosts())
    val hosts: StateFlow<List<HostEntry>> = _hosts

    private val _keys = MutableStateFlow(loadKeys())
    val keys: StateFlow<List<KeyEntry>> = _keys

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings

    // ---- hosts ----

    @Synchronized
    fun saveHost(h: HostEntry, password: String? = null) {
        // This is an upsert by id: any entry with the same id is dropped and the new one is
        // appended, so an edited host moves to the end of the list.
        writeHosts(_hosts.value.filterNot { it.id == h.id } + h)
        // A password is kept only for SSH hosts that use password auth and opt in. A null or empty
        // password leaves an already stored one untouched. Any other combination deletes the
        // stored secret.
        if (h.savePassword && h.proto == HostProto.SSH && h.auth == AuthType.PASSWORD) {
            if (!password.isNullOrEmpty()) secrets.put(SecretStore.passwordId(h.id), password)
        } else {
            secrets.remove(SecretStore.passwordId(h.id))
        }
    }

    @Synchronized
    fun deleteHost(id: String) {
        // Writes the file even when the id is absent. The password secret is removed in every
        // case.
        writeHosts(_hosts.value.filterNot { it.id == id })
        secrets.remove(SecretStore.passwordId(id))
    }

    // Any exception from the secret store becomes null, the same result as having no saved
    // password.
    fun savedPassword(hostId: String): String? = runCatching { secrets.get(SecretStore.passwordId(hostId)) }.getOrNull()

    /** Remember a typed password for this host. */
    fun rememberPassword(hostId: String, pw: String) {
        secrets.put(SecretStore.passwordId(hostId), pw)
    }

    private fun writeHosts(list: List<HostEntry>) {
        val arr = JSONArray()
        list.forEach { h ->
            arr.put(JSONObject().apply {
                put("id", h.id); put("name", h.name); put("proto", h.proto.name)
                put("host", h.host); put("port", h.port); put("user", h.user)
                // A null keyId is written as JSON null, which loadHosts detects with isNull and
                // turns back into null.
                put("auth", h.auth.name); put("keyId", h.keyId ?: JSONObject.NULL)
                put("savePassword", h.savePassword); put("agent", h.agentForwarding)
                put("forwards", JSONArray(h.forwards)); put("color", h.color)
            })
        }
        atomicWrite(hostsFile, arr.toString(1))
        _hosts.value = list
    }

    // Any failure, such as a missing file on first run, a missing id or host, or an unknown enum
    // name, discards the whole list, not just the bad entry.
    private fun loadHosts(): List<HostEntry> = runCatching {
        val arr = JSONArray(hostsFile.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            HostEntry(
                id = o.getString("id"), name = o.optString("name"),
                proto = HostProto.valueOf(o.optString("proto", "SSH")),
                host = o.getString("host"), port = o.optInt("port", 22),
                user = o.optString("user"), auth = AuthType.valueOf(o.optString("auth", "PASSWORD")),
                keyId = if (o.isNull("keyId")) null else o.optString("keyId").ifEmpty { null },
                savePassword = o.optBoolean("savePassword"), agentForwarding = o.optBoolean("agent"),
                forwards = o.optJSONArray("forwards")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
                color = o.optLong("color", 0xFF0F766E),
            )
        }
    }.getOrDefault(emptyList())

    // ---- keys ----

    @Synchronized
    fun addKey(name: String, kp: KeyPair): KeyEntry {
        val entry = KeyEntry(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { KeyTool.typeOf(kp) },
            type = KeyTool.typeOf(kp),
            publicLine = KeyTool.publicLine(kp, name.ifBlank { "ezcrt" }),
            fingerprint = KeyTool.fingerprint(kp),
            createdAt = System.currentTimeMillis(),
        )
        // The private key is stored before the metadata is written, so a failing writeKeys leaves
        // an orphaned secret rather than a listed key with no private part.
        secrets.put(SecretStore.privateKeyId(entry.id), KeyTool.exportPrivate(kp, entry.name))
        writeKeys(_keys.value + entry)
        return entry
    }

    fun generateKey(name: String, kind: KeyKind): KeyEntry = addKey(name, KeyTool.generate(kind))

    fun keyPair(id: String): KeyPair? =
        secrets.get(SecretStore.privateKeyId(id))?.let { KeyTool.import(it) }

    /** Export the stored private key, optionally protected by [passphrase]. */
    fun exportPrivate(id: String, passphrase: String?): String? {
        val kp = keyPair(id) ?: return null
        // The stored name is passed to the export. If the key has no metadata entry, an empty
        // string is used instead.
        return KeyTool.exportPrivate(kp, _keys.value.firstOrNull { it.id == id }?.name ?: "", passphrase)
    }

    @Synchronized
    fun deleteKey(id: String) {
        secrets.remove(SecretStore.privateKeyId(id))
        writeKeys(_keys.value.filterNot { it.id == id })
    }

    private fun writeKeys(list: List<KeyEntry>) {
        val arr = JSONArray()
        list.forEach { k ->
            arr.put(JSONObject().apply {
                put("id", k.id); put("name", k.name); put("type", k.type)
                put("pub", k.publicLine); put("fp", k.fingerprint); put("created", k.createdAt)
            })
        }
        atomicWrite(keysFile, arr.toString(1))
        _keys.value = list
    }

    private fun loadKeys(): List<KeyEntry> = runCatching {
        val arr = JSONArray(keysFile.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Only created is optional and defaults to 0. A missing required field empties the
            // whole key list.
            KeyEntry(o.getString("id"), o.getString("name"), o.getString("type"), o.getString("pub"), o.getString("fp"), o.optLong("created"))
        }
    }.getOrDefault(emptyList())

    // ---- settings ----

    fun updateSettings(f: (AppSettings) -> AppSettings) {
        val next = f(_settings.value)
        prefs.edit()
            .putString("theme", next.themeId).putFloat("font", next.fontSp)
            .putBoolean("lock", next.lockEnabled).putBoolean("secure", next.secureScreen)
            .putBoolean("keepOn", next.keepScreenOn).putBoolean("split", next.splitPanes)
            .putInt("scrollback", next.scrollback)
            .putString("serial", "${next.serial.baud} ${next.serial.dataBits}${next.serial.parity.short}${next.serial.stopBits.label}")
            .putString("serialEnter", next.serial.enter.name).putBoolean("serialEcho", next.serial.localEcho)
            .apply()
        _settings.value = next
    }

    private fun loadSettings(): AppSettings {
        val serial = runCatching {
            // An unparseable string falls back to SerialConfig() defaults. Enter and local echo
            // are stored under separate keys and laid over either result with copy.
            SerialConfig.parse(prefs.getString("serial", "9600 8N1")!!)
        }.getOrDefault(SerialConfig())
            .copy(
                enter = runCatching { SerialConfig.Enter.valueOf(prefs.getString("serialEnter", "CR")!!) }
                    .getOrDefault(SerialConfig.Enter.CR),
                localEcho = prefs.getBoolean("serialEcho", false),
            )
        return AppSettings(
            themeId = prefs.getString("theme", "ez_dark")!!, fontSp = prefs.getFloat("font", 13f),
            lockEnabled = prefs.getBoolean("lock", false), secureScreen = prefs.getBoolean("secure", false),
            keepScreenOn = prefs.getBoolean("keepOn", false), splitPanes = prefs.getBoolean("split", true),
            scrollback = prefs.getInt("scrollback", 2000), serial = serial,
        )
    }

    private fun atomicWrite(f: File, text: String) {
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        // Writes a .tmp sibling, then renames it over the target. If the rename fails, the target
        // is deleted and the rename is tried once more, and the result of that retry is not
        // checked.
        tmp.writeText(text); if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
}
