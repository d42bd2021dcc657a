package app.base

import app.provider.Provider
import kotlin.random.Random

/**
 * Chooses the random-number source for the running platform; subclasses pick a better one where
 * the platform has it. The base choice is the library's default source.
 */
open class BaseProvider {
    open fun resolveProvider(): Provider = Random.Default
}
