/*
 * Records a module's answer to JS: resolve keeps the value, and either reject keeps only the code,
 * dropping the message and the throwable.
 */
package app.branelor

import com.facebook.react.bridge.Promise

/** Keeps how a native module answered JS. */
class TestPromise : Promise {
  var value: Any? = null
  var errorCode: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String) {
    errorCode = code
  }

  override fun reject(code: String, message: String, throwable: Throwable) {
    errorCode = code
  }
}
