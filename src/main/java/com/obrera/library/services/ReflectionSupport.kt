package com.obrera.library.services

/**
 * Reads and writes fields that are not accessible, declared by the given class. Failures (a
 * missing field, a wrong type) are thrown to the caller.
 */
object ReflectionSupport {

    fun getFieldValue(obj: Any?, cls: Class<*>, name: String): Any? {
        // Only fields declared by cls itself are found; an inherited field needs its declaring
        // class.
        val field = cls.getDeclaredField(name)
        field.isAccessible = true
        // obj may be null only for a static field.
        return field.get(obj)
    }

    fun setFieldValue(obj: Any?, cls: Class<*>, name: String, value: Any?) {
        val field = cls.getDeclaredField(name)
        field.isAccessible = true
        field.set(obj, value)
    }
}
