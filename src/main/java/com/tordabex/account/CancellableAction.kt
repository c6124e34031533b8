package com.tordabex.account

import c.d.r.e_2

/**
 * Runs the wrapped action on every cancel call, including repeated ones.
 */
class CancellableAction(private val action: () -> Unit) : e_2 {

    override fun cancel() {
        action()
    }
}
