/*
 * Adapts a plain function into an RxJava Cancellable that runs it when cancelled.
 */
package com.tordabex.account

import io.reactivex.functions.Cancellable

class CancellableAction(private val action: () -> Unit) : Cancellable {

    override fun cancel() {
        action()
    }
}
