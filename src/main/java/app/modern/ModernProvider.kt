package app.modern

import app.provider.Provider
import java.util.concurrent.ThreadLocalRandom

/** A random-number source backed by the calling thread's ThreadLocalRandom. */
class ModernProvider : Provider() {

    /** The upper bitCount bits of a random Int, the rest zero (0 bits gives 0). */
    override fun nextBits(bitCount: Int): Int =
        ThreadLocalRandom.current().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
