// Stand-in for an unknown start-up kit that MessagesApp initialises with the application context.
package b.h.b.c.a

import android.content.Context

object i_2 {
    var context: Context? = null

    fun a(context: Context) {
        this.context = context
    }
}
