/*
 * Handles uncaught exceptions process-wide by writing a crash report to a file. Outside test mode
 * it then kills the process; in test mode it posts the report as JSON over HTTP. install must run
 * first: it saves the earlier default handler and registers this one. After that,
 * uncaughtException routes each throwable into handleException.
 */
package unnamed

import android.content.Context
import android.os.Process
import com.dalnonia.transfer.ICareFoneApp
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

class CrashReporter : Thread.UncaughtExceptionHandler {
    /**
     * Set by install and used only when handleException returns false.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * CIO client with 30-second request and connect timeouts, used only by the test-mode upload.
     */
    private val scope = HttpClient(CIO) {
        engine {
            requestTimeout = 30000
            endpoint {
                connectTimeout = 30000
                keepAliveTime = 5000
                pipelineMaxSize = 1000
                maxConnectionsPerRoute = 100
            }
            maxConnectionsCount = 1000
        }
        install(Logging) {
            // Logging output is discarded
            logger = object : Logger {
                override fun log(message: String) {
                }
            }
            level = LogLevel.ALL
        }
    }


    /**
     * Returns false only for a null throwable, which sends uncaughtException to the previous
     * handler. Otherwise it writes the report and returns true, unless the process was killed
     * first.
     */
    fun handleException(ex: Throwable?): Boolean {
        ex?.printStackTrace()
        ex ?: return false
        val report = StringBuffer()
        val currentTimeMillis = System.currentTimeMillis()
        report.append(FormatUtils2.formatDateTime(currentTimeMillis))
        report.append('\n')
        // A null application instance makes the StringBuffer append the text null in place of the
        // package name.
        val context: Context? = ICareFoneApp.getInstance()
        report.append(context?.packageName)
        report.append(' ')
        report.append("2.7.6")
        val info = StringWriter()
        val printWriter = PrintWriter(info)
        ex.printStackTrace(printWriter)
        // Appends each nested cause's trace to the same writer, after the top-level trace.
        var cause: Throwable? = ex.cause
        while (cause != null) {
            cause.printStackTrace(printWriter)
            cause = cause.cause
        }
        printWriter.close()
        val result = info.toString()
        report.append("\n")
        report.append(result)
        // logDir is joined directly with the file name, so it must end with a separator.
        val file = File(AppConfig.logDir)
        if (!file.exists()) {
            file.mkdirs()
        }
        FileUtils.writeText(report.toString(), AppConfig.logDir + "crash.txt")
        // Outside test mode the process dies right after the file write, so the on-disk report is
        // the only record.
        if (!AppConfig2.TEST) {
            Process.killProcess(Process.myPid())
            exitProcess(1)
        } else {
            // The upload runs on a fresh Default scope and is not awaited. The payload is
            // {msgtype: text, text: {content: report}}.
            CoroutineScope(Dispatchers.Default).launch {
                val body = JSONObject()
                body.put("content", report)
                val req = JSONObject()
                req.put("msgtype", "text")
                req.put("text", body)
                scope.request {
                    url("https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=YOUR_WEBHOOK_KEY")
                    headers {
                        append("Content-Type", "application/json")
                    }
                    setBody(req.toString())
                    this.method = HttpMethod.Post
                }
            }
        }
        return true
    }

    /**
     * Saves the current default handler before replacing it, because the saved handler is the
     * fallback in uncaughtException.
     */
    fun install() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (!handleException(e)) {
            // 交给老版本的Handler
            previousHandler?.uncaughtException(t, e)
        }
    }

    companion object {
        /**
         * Lazy synchronized initialization gives concurrent first callers one shared reporter.
         */
        val instance: CrashReporter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CrashReporter() }
    }
}
