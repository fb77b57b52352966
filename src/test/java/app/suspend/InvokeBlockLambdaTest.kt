/*
 * Tests InvokeBlockLambda used as a coroutine body, passing a value to the block and letting
 * results or exceptions reach the caller, whether or not the block suspends, plus cancellation and
 * a bad label.
 */
package app.suspend

import kotlin.coroutines.Continuation
import kotlin.test.*
import kotlinx.coroutines.*

fun lambda(value: Any?, block: suspend (Any?) -> Any?) =
  InvokeBlockLambda(block as Function2<Any?, Continuation<Any?>, Any?>, value, null) as suspend CoroutineScope.() -> Any?

class InvokeBlockLambdaTest {
  // One block returns at once; the other suspends through yield before returning.
  @Test(timeout = 9000) fun startedAsBody() = runBlocking {
    assertEquals("a!", async(block = lambda("a") { "$it!" }).await())
    assertEquals("b?", async(block = lambda("b") { yield(); "$it?" }).await())
  }

  @Test fun calledInPlace() = runBlocking {
    assertEquals(3, coroutineScope(lambda(2) { (it as Int) + 1 }))
  }

  @Test fun errors() {
    assertFailsWith<ArithmeticException> { runBlocking(block = lambda(0) { 1 / (it as Int) }) }
    assertFailsWith<ArithmeticException> { runBlocking(block = lambda(0) { yield(); 1 / (it as Int) }) }
    var ran = false
    // runBlocking's single thread only queues the async body, so cancelling at once stops the
    // block from ever running.
    runBlocking { async(block = lambda("c") { ran = true; it }).cancel() }
    assertFalse(ran)
    var outcome: Result<Any?>? = null
    val broken = InvokeBlockLambda({ _, _ -> 1 }, null, Continuation(Dispatchers.Unconfined) { outcome = it })
    // The test treats label 2 as invalid, so resuming must pass an IllegalStateException to the
    // completion continuation.
    broken.label = 2
    (broken as Continuation<Any?>).resumeWith(Result.success(Unit))
    assertIs<IllegalStateException>(outcome!!.exceptionOrNull())
  }
}
