// Stand-in for the configuration of the unknown kit b.p.a.a (no served match).
package b.p.a.k

class b_2
