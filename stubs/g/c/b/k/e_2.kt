// Stand-in for Firebase Crashlytics' obfuscated entry point: hands on to the FirebaseCrashlytics stand-in.
package g.c.b.k

import com.google.firebase.crashlytics.FirebaseCrashlytics

object e_2 {
    fun a(): e_2 = this

    /** Records a non-fatal exception. */
    fun c(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
