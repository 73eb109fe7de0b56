package de.cyvobex.player

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Host für den Start unter Robolectric (steht für das Gerät): `mvn -Pstart test`.
 * Startet MainActivity und lässt den Main-Looper laufen, bis der Prozess beendet wird.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerHost {
    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Player läuft: http://127.0.0.1:$HTTP_PORT/player?device=1, Discovery auf UDP $DISCOVERY_PORT (Strg+C beendet)")
        while (true) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
