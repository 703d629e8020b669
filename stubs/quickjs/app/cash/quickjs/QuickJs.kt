// Stand-in for app.cash.quickjs.QuickJs (quickjs-android). The served AAR holds only native
// libraries for Android devices, which cannot load on the JVM, so this replacement keeps the
// members ScaleRuntime calls and hands the scripts to Mozilla Rhino. Like QuickJS it returns
// plain Java values: String, Boolean, Double, or null.
package app.cash.quickjs

import org.mozilla.javascript.Context
import org.mozilla.javascript.ConsString
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined
import java.io.Closeable

class QuickJs private constructor() : Closeable {
    private val scope: Scriptable = enter { it.initStandardObjects() }

    /** Rhino has no portable bytecode; the "compiled" form is the checked source itself. */
    fun compile(sourceCode: String, fileName: String): ByteArray = enter {
        it.compileString(sourceCode, fileName, 1, null)
        "$fileName\n$sourceCode".toByteArray(Charsets.UTF_8)
    }

    fun execute(bytecode: ByteArray): Any? {
        val text = String(bytecode, Charsets.UTF_8)
        val name = text.substringBefore('\n')
        return evaluate(text.substringAfter('\n'), name)
    }

    fun evaluate(script: String): Any? = evaluate(script, "?")

    fun evaluate(script: String, fileName: String): Any? = enter {
        toJava(it.evaluateString(scope, script, fileName, 1, null))
    }

    override fun close() {}

    private fun toJava(value: Any?): Any? = when (value) {
        null, is Undefined -> null
        is String, is Boolean -> value
        is ConsString -> value.toString()
        is Number -> value.toDouble()
        else -> null
    }

    private fun <T> enter(block: (Context) -> T): T {
        val cx = Context.enter()
        return try {
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            block(cx)
        } finally {
            Context.exit()
        }
    }

    companion object {
        @JvmStatic
        fun create(): QuickJs = QuickJs()
    }
}
