// Stand-in for an unknown analytics kit (no served match): it records the custom events logged to it.
package b.f.a.c

class b_2 {
    val events = mutableListOf<n>()

    fun a(event: n) {
        events += event
    }

    companion object {
        private val instance = b_2()

        fun j() = instance
    }
}
