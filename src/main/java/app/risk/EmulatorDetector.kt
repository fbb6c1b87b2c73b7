/*
 * Emulator traits beside those RiskSdk.emulatorScore checks itself: system properties and device
 * files that only emulators have. decode is a stand-in that does not decode; it hands each hidden
 * string on to the XorDecoder stand-in.
 */
package app.risk

import com.pelritec.risksdk.PostureInspector
import java.io.File

object EmulatorDetector {

    fun decode(b: IntArray): String = XorDecoder.decode(b)

    fun getSystemProperty(key: String): String = PostureInspector.getSystemProperty(key)

    fun checkEmulatorProperties(): Boolean =
        listOf("ro.kernel.qemu.gles", "qemu.sf.fake_camera", "init.svc.qemu-props")
            .any { getSystemProperty(it).isNotEmpty() }

    fun checkEmulatorEnvironment(): Boolean =
        listOf("/dev/goldfish_pipe", "/dev/goldfish_sync", "/system/bin/qemu-props", "/system/lib/egl/libEGL_emulation.so")
            .any { runCatching { File(it).exists() }.getOrDefault(false) }
}
