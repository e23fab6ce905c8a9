package com.galvivo.iapv4

/**
 * Stands for every market that has no implementation on this platform: every call gets the
 * not-supported answers of BaseMarketAPI, and it is never initialized.
 */
internal object NotSupportMarket : BaseMarketAPI()
