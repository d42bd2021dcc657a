package app.provider

/** The random-number source the providers hand out. */
typealias Provider = kotlin.random.Random
