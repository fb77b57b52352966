/*
 * Runs a stored suspending block as a coroutine body: invoke starts a fresh copy bound to the
 * caller's continuation, and invokeSuspend returns the block's direct result or, after suspension,
 * the resumed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package app.suspend

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope

// Suspending lambda that runs the captured block with the captured value and returns its result.
class InvokeBlockLambda(
  val block: Function2<Any?, Continuation<Any?>, Any?>,
  val receiver: Any?,
  completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
  /**
   * 0 until the block is called, then 1; any other value makes invokeSuspend throw.
   */
  var label: Int = 0

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    return InvokeBlockLambda(this.block, this.receiver, completion as Continuation<Any?>)
  }

  override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
    return (this.create(scope, completion) as InvokeBlockLambda).invokeSuspend(Result.success(Unit))
  }

  override fun invokeSuspend(result: Result<Any?>): Any? {
    var outcome: Any?
    when (this.label) {
      0 -> {
        result.throwOnFailure()
        // Set before calling the block so that a resume after suspension takes the label 1 branch.
        this.label = 1
        outcome = this.block.invoke(this.receiver, this)
        if (outcome === COROUTINE_SUSPENDED) {
          return outcome
        }
      }
      1 -> {
        result.throwOnFailure()
        // After suspension the block's result arrives as the resume value; a failure was already
        // rethrown above.
        outcome = result.getOrNull()
      }
      else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    return outcome
  }
}
