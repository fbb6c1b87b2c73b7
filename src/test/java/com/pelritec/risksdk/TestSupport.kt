package com.pelritec.risksdk

import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Polls until [get] gives a non-null value; the SDK sends and syncs on its own threads. */
fun <T : Any> await(get: () -> T?): T {
    repeat(200) {
        get()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("condition not met in 10 s")
}

/** Installs a package with an application label on Robolectric's package manager. */
fun install(pkg: String, label: String = pkg) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
        }
    })
}

/** Collects what RiskSdk.report sends while eventSink is set. */
class SinkEvents {
    val list: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        RiskSdk.eventSink = { e, d -> list += e to d }
    }

    fun named(event: String) = synchronized(list) { list.filter { it.first == event }.map { it.second } }
}
