// Stand-in for an unknown crash/analytics kit loader (no served match): it keeps the kits it is started with.
package i.a.a.a

import android.content.Context

object f_2 {
    val kits = mutableListOf<Any>()

    fun a(context: Context, vararg kits: Any) {
        this.kits.addAll(kits)
    }
}
