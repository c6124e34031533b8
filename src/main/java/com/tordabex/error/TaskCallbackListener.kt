/*
 * Bridges a Play services Task into an RxJava FlowableEmitter. The constructor creates the task
 * and registers this object for all four callbacks, and each callback forwards to the emitter
 * unless downstream has cancelled. Success emits the result wrapped in Optional, failure and
 * cancellation emit errors, and completion calls onComplete.
 */
package com.tordabex.error

import app.common.Optional
import io.reactivex.FlowableEmitter
import com.tordabex.error.AppException.ErrorCode.OPERATION_IS_CANCELED
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

internal class TaskCallbackListener<T>(
        createTaskFunction: () -> Task<T>,
        private val emitter: FlowableEmitter<Optional<T>>
) : OnSuccessListener<T>,
        OnCompleteListener<T>,
        OnFailureListener,
        OnCanceledListener {

    /**
     * Exceptions thrown while creating the task or attaching listeners go to the emitter instead
     * of escaping the constructor.
     */
    init {
        try {
            // Runs the task callbacks directly on the thread that delivers them
            val executor = Executor { command -> command.run() }

            createTaskFunction()
                    .addOnCanceledListener(executor, this)
                    .addOnSuccessListener(executor, this)
                    .addOnFailureListener(executor, this)
                    .addOnCompleteListener(executor, this)
        } catch (exception: Exception) {
            if (!emitter.isCancelled) {
                emitter.onError(exception)
            }
        }
    }

    /**
     * A cancelled task surfaces as an AppException with OPERATION_IS_CANCELED and no cause.
     */
    override fun onCanceled() = when {
        emitter.isCancelled -> {
        }
        else -> emitter.onError(AppException(OPERATION_IS_CANCELED, null))
    }

    override fun onSuccess(result: T) = when {
        emitter.isCancelled -> {
        }
        else -> emitter.onNext(Optional(result))
    }

    override fun onFailure(exception: Exception) = when {
        emitter.isCancelled -> {
        }
        else -> emitter.onError(exception)
    }

    override fun onComplete(task: Task<T>) = when {
        emitter.isCancelled -> {
        }
        else -> emitter.onComplete()
    }
}
