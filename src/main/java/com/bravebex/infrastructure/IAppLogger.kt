/*
 * Minimal logging contract: plain info messages, and errors carrying a Throwable.
 */
package com.bravebex.infrastructure

interface IAppLogger {
    fun info(message: String)
    fun error(message: String, exception: Throwable)
}
