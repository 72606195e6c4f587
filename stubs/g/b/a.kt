// Stand-in for the download library's error: message and HTTP code (0 when there was no response).
package g.b

class a(val message: String, val httpCode: Int)
