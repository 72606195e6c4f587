// Stand-in for the download library's request: URL, target file and user agent.
package g.b.k

class d_2(val url: String, val dirPath: String, val fileName: String) {
    /** User agent. */
    var d: String? = null
}
