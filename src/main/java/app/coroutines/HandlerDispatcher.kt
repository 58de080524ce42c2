package app.coroutines

import w3.A0_2
import w3.O_2

/**
 * Sealed, so every subclass must be declared in this package and module.
 */
sealed class HandlerDispatcher : A0_2(), O_2 {
}
