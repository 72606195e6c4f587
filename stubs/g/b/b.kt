// Stand-in for the download library's listener.
package g.b

interface b {
    /** The download failed. */
    fun a(error: a?)

    /** The download completed. */
    fun b()
}
