/*
 * Serves as a base for data classes that turn their own fields into JSON, a map or readable text,
 * handing the conversion to the Android helpers.
 */
package com.galvivo.base

import org.json.JSONObject

open class DataModel() {
    open fun toJSON(): JSONObject {
        return Android.fieldToJSON(this)
    }

    fun toMap(): Map<String, Any?> {
        return Android.fieldToMap(this)
    }

    override fun toString(): String {
        val buffer = StringBuffer().apply {
            append(javaClass.simpleName).append(" =\n")
            try {
                // Indents by 4 spaces; if that throws, toJSON runs again and its compact form is
                // used.
                append(toJSON().toString(4))
            } catch (e: Exception) {
                append(toJSON().toString())
            }
            append("\n")
        }
        return buffer.toString()
    }
}
