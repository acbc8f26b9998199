/*
 * Functional callback that receives a string value when a key changes.
 */
package tv.athena.config.manager.event

fun interface ConfigKeyChangedCallBack {
    fun keyChanged(value: String)
}
