package pro.norrinix.app

import org.junit.Test

/**
 * The README's start, not a test (surefire's default names leave it out): starts the stand-in
 * server with one account, runs the app in Robolectric from the manifest's launcher intent with
 * Api pointed at the stand-in, and prints the texts of the screen that opens.
 */
class AppHost : StandInTest() {
    /**
     * Asserts nothing; it fails only if the launcher screen cannot open.
     */
    @Test fun start() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = open(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent)
        println("${screen.javaClass.simpleName} (stand-in at ${stub.url}, account $EMAIL / secret):")
        // Blank texts are skipped.
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
