// Stand-in for an unknown kit (no served match) that MessagesApp installs with its configuration b.p.a.k.b_2.
package b.p.a

import b.p.a.k.b_2

object a {
    var config: b_2? = null

    fun a(config: b_2) {
        this.config = config
    }
}
