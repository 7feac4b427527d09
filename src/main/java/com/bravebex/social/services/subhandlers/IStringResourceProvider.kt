/*
 * Looks up a non-null string by its integer id.
 */
package com.bravebex.social.services.subhandlers

interface IStringResourceProvider {
    fun getById(id: Int): String
}
