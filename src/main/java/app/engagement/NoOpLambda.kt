/*
 * Callback that accepts a nullable string and does nothing.
 */
package app.engagement

/**
 * 无操作回调
 */
internal object NoOpLambda : (String?) -> Unit {
    override fun invoke(result: @Suppress("UNUSED_PARAMETER") String?) {}
}
