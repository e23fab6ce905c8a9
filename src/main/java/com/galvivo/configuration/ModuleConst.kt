package com.galvivo.configuration

object ModuleConst {
    /** Game-module components whose version is reported to the server. */
    enum class ModuleVersion(val value: String) {
        Offerwall("1.0.0"),
        Mercury("1.0.0"),
    }
}
