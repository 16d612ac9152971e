/*
 * Exception handler that discards every exception passed to it.
 */
package app.engagement

/**
 * 静默忽略异常
 */
internal object ExceptionIgnoringLambda : (Exception) -> Unit {
    override fun invoke(exception: Exception) {}
}
