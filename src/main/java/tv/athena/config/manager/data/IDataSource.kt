package tv.athena.config.manager.data

/**
 * @Description:config数据源抽象
 */
interface IDataSource {

    /**
     * Results arrive through onResponse. onError, which may get a null cause, defaults to null.
     */
    fun getConfigs(
        request: ConfigRequest,
        onResponse: (ConfigResponse) -> Unit,
        onError: ((Throwable?) -> Unit)? = null
    )

    fun updateConfigs(configResponse: ConfigResponse)
}
