/*
 * For each command-line argument, runs a short delaying block through the wrapper and prints its
 * result.
 */
package app.suspend

import kotlin.coroutines.Continuation
import kotlinx.coroutines.*

fun main(args: Array<String>) {
  for (arg in args) {
    val block: suspend (Any?) -> Any? = { delay(10); "hello, $it" }
    val lambda = InvokeBlockLambda(block as Function2<Any?, Continuation<Any?>, Any?>, arg, null)
    // runBlocking starts the wrapper as its body and prints "hello, " plus the argument.
    println(runBlocking(block = lambda as suspend CoroutineScope.() -> Any?))
  }
}
