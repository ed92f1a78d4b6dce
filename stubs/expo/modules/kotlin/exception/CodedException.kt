// Stand-in for Expo's CodedException: an exception that the JavaScript side sees with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
