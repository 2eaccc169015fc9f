package com.telvovel.ezcrt

import android.app.Application
import com.telvovel.ezcrt.data.Store
import com.telvovel.ezcrt.service.SessionManager
import java.security.Security
import org.apache.sshd.common.util.OsUtils
import org.apache.sshd.common.util.io.PathUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Application singleton — owns the [Store] and [SessionManager] so they outlive
 * every Activity.
 */
class EzCrtApp : Application() {

    lateinit var store: Store
        private set
    lateinit var sessions: SessionManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Replace the platform "BC" provider with the full Bouncy Castle one.
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)

        // Point Apache MINA SSHD's home and working directory at our own files dir.
        val home = filesDir.resolve("home").also { it.mkdirs() }.toPath()
        // These paths are set before Store and SessionManager are built, so anything they create
        // resolves home to the app's files dir.
        PathUtils.setUserHomeFolderResolver { home }
        OsUtils.setAndroid(true)
        OsUtils.setCurrentUser("ezcrt")
        OsUtils.setCurrentWorkingDirectoryResolver { home }
        System.setProperty("user.home", home.toString())

        store = Store(this)
        sessions = SessionManager(this, store)
    }
}
