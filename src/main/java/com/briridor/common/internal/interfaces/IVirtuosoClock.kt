/*
 * Declares the operations of the SDK's clock. Its companion supplies the instance: an
 * InterfaceSingeltonHolder built with VirtuosoClock's constructor, which receives the Context
 * given to getInstance.
 */
package com.briridor.common.internal.interfaces

import android.content.Context
import com.briridor.common.utility.InterfaceSingeltonHolder
import com.briridor.common.utility.VirtuosoClock

/**
 * The SDK's trusted clock: network or server time, kept against the elapsed realtime.
 */
interface IVirtuosoClock {

    /**
     * JvmStatic lets Java callers write IVirtuosoClock.getInstance(context); the override only
     * forwards to the holder.
     */
    companion object : InterfaceSingeltonHolder<IVirtuosoClock, Context, VirtuosoClock>(::VirtuosoClock) {
        @JvmStatic
        override fun getInstance(arg: Context): IVirtuosoClock {
            return super.getInstance(arg)
        }
    }

    fun onStartup()
    fun onResume()
    fun onPause()
    fun setConnected(connected: Boolean)
    fun timeInSeconds(): Long
    fun timeChanged()
    fun reloadIfNeeded(): IVirtuosoClock
    fun forceReload(): IVirtuosoClock
    fun time(): Long
    fun trusted(): Boolean
    fun server(request_time: Long, response_time: Long, response_ticks: Long, server: Long)
}
