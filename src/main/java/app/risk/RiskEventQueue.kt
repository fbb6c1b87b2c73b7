/*
 * Stores report events one per file in queueDir and sends them smallest name first on a background
 * thread. Sending goes through the sender callback, or else a form POST to the report URL. enqueue
 * writes a file, trims the directory, then calls drain, which runs at most one worker at a time. A
 * daemon thread repeats drain every minute while files remain.
 */
package app.risk

import android.util.Log
import com.pelritec.risksdk.RiskSdk
import java.io.File
import org.json.JSONObject

/**
 * 事件可靠送达队列。每事件一文件 `<毫秒时间戳>_<nanoTime%100000>.q`,
 * 内容 `剩余重试次数\n事件名\ndetail`。
 *
 * 入队后触发 drain；发送失败时保留文件并减少重试次数，耗尽后丢弃；
 * 另有 60s 周期 flush 线程。
 */
object RiskEventQueue {

    private const val BUDGET = 5
    private const val MAX_FILES = 3000

    @Volatile var queueDir: File? = null
    @Volatile private var draining = false
    @Volatile private var flushing = false
    /**
     * When set, this replaces the HTTP post, and a false return spends one retry.
     */
    @Volatile var sender: ((eventName: String, detail: String, ts: String) -> Boolean)? = null

    /** 入队。写完并裁剪队列后触发 drain。 */
    fun enqueue(event: String, detail: String) {
        // Without a directory the event is dropped and no drain starts.
        val dir = queueDir ?: return
        runCatching {
            val name = "${System.currentTimeMillis()}_${System.nanoTime() % 100000}.q"
            File(dir, name).writeText("$BUDGET\n$event\n$detail", Charsets.UTF_8)
            trimDir(dir)
        }.onFailure { if (RiskSdk.config.debug) Log.w(TAG, "enqueue fail: ${it.message}") }
        drain()
    }

    /** 异步排空队列，单线程；event_ts 按服务端时钟偏移校正。 */
    @Synchronized fun drain() {
        if (draining) return
        draining = true
        // The flag is cleared only when the worker finishes, so calls made during a running drain
        // start no second thread.
        Thread { drainSafely() }.start()
    }

    private fun drainSafely() {
        try {
            sendPending()
        } finally {
            draining = false
        }
    }

    private fun sendPending() {
        val dir = queueDir ?: return
        // With neither a sender nor a report URL, the pass ends without touching any file.
        val sendFn = sender ?: if (RiskSdk.config.reportUrl.isEmpty()) return else null
        while (true) {
            // Listing again on each loop picks up files added mid-drain.
            val files = dir.listFiles()?.sortedBy { it.name } ?: return
            if (files.isEmpty()) break
            val f = files[0]
            val ok = runCatching {
                val lines = f.readText(Charsets.UTF_8).split("\n", limit = 3)
                // A file with fewer than three lines is deleted and counted as sent, so one
                // corrupt file cannot block the queue.
                if (lines.size < 3) { f.delete(); return@runCatching true }
                val retry = lines[0].toIntOrNull() ?: 1
                val enqMs = f.name.substringBefore('_').toLongOrNull() ?: 0L
                val clockOffset = PrefStore.sp.getLong("svc_clock_offset", 0L)
                // For example, enqMs 5000 with offset 3 gives event_ts "8". A name without a
                // leading number gives "".
                val serviceTs = if (enqMs > 0) (enqMs / 1000 + clockOffset).toString() else ""

                val sent = sendFn?.invoke(lines[1], lines[2], serviceTs)
                    ?: run {
                        val body = mutableMapOf(
                            "event" to lines[1],
                            "detail" to lines[2],
                            "event_ts" to serviceTs,
                            "ts" to (System.currentTimeMillis() / 1000).toString(),
                        )
                        val resp = RiskReporter.postForm(RiskSdk.config.reportUrl, body)
                        val code = resp?.let { runCatching { JSONObject(it).optInt("code", -1) }.getOrNull() }
                        // A missing response or unparsable JSON yields null and counts as a
                        // failure.
                        code == 200 || code == 1 || code == 0
                    }
                if (!sent) {
                    // A file starting at BUDGET 5 is rewritten with 4, 3, 2 and 1, then deleted on
                    // the fifth failure.
                    if (retry <= 1) {
                        if (RiskSdk.config.debug) Log.w(TAG, "dead-letter: ${lines[1]}")
                        f.delete()
                    } else {
                        f.writeText("${retry - 1}\n${lines[1]}\n${lines[2]}", Charsets.UTF_8)
                    }
                    false
                } else {
                    f.delete(); true
                }
            }.getOrDefault(false)
            // The head file stays first, so later files wait until it succeeds or runs out of
            // retries.
            if (!ok) break  // 失败则停止本轮，等待下一次 drain
        }
    }

    /** 60s 周期 flush 守护线程 */
    fun startFlushThread() {
        if (flushing) return
        flushing = true
        Thread {
            while (true) {
                runCatching { Thread.sleep(60_000L) }
                // 队列目录非空时 drain
                val dir = queueDir
                // drain is started only when at least one file exists.
                if (dir != null && (dir.listFiles()?.size ?: 0) > 0) drain()
            }
        }.apply {
            isDaemon = true
            name = "rcx-q-flush"
            start()
        }
    }

    private fun trimDir(dir: File) {
        runCatching {
            val all = dir.listFiles()?.sortedBy { it.name } ?: return
            // With 3002 files, drop is 2 and the two smallest names are deleted. A failed delete
            // moves on without lowering drop.
            var drop = all.size - MAX_FILES
            for (f in all) { if (drop <= 0) break; if (f.delete()) drop-- }
        }
    }

    private const val TAG = "RiskQueue"
}
