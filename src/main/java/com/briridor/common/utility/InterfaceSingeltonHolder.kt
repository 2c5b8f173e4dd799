package com.briridor.common.utility

/**
 * Holds one instance of the interface I, made by the implementation's creator from the first
 * argument given to [getInstance]; a test may put its own instance in place.
 */
open class InterfaceSingeltonHolder<I, in A, Impl : I>(private val creator: (A) -> Impl) {
    @Volatile private var instance: I? = null

    open fun getInstance(arg: A): I {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }

    /**
     * Returns the instance made earlier; throws IllegalStateException if none has been made.
     */
    open fun getInstance(): I {
        return instance ?: throw IllegalStateException("Instance not created yet: call getInstance(arg) first")
    }

    open fun setTestInstance(value: I) {
        instance = value
    }
}
