// Stand-in for a custom event of the unknown analytics kit b.f.a.c.b_2: a name and its checked attributes.
package b.f.a.c

class n(val name: String) {
    val b_4 = Attributes()

    class Attributes {
        val a = Validator()
        val values = linkedMapOf<String, Any>()

        fun a(key: String, value: Any) {
            values[key] = value
        }
    }

    class Validator {
        /** True when the value is missing, so it is left out. */
        fun a(value: Any?, what: String) = value == null

        /** Keeps a key or value to at most 100 characters. */
        fun a(value: String) = value.take(100)
    }
}
