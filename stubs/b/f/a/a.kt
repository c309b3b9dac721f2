// Stand-in for an unknown crash-reporting kit (no served match), handed to the kit loader i.a.a.a.f_2.
package b.f.a

class a
