/*
 * Logger that discards every info and error message.
 */
package com.bravebex.infrastructure

class EmptyLogger : IAppLogger {
    override fun info(message: String) = Unit
    override fun error(message: String, exception: Throwable) = Unit
}
