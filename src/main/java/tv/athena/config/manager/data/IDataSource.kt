package tv.athena.config.manager.data

/**
 * @Description:config数据源抽象
 */
interface IDataSource {

    /**
     * Results arrive through onConfigQuery. onError defaults to null.
     */
    fun getConfigs(
        configReq: ConfigRequest,
        onConfigQuery: (ConfigResponse) -> Unit,
        onError: ((e: Throwable) -> Unit)? = null
    )

    fun updateConfigs(configResponse: ConfigResponse)
}
