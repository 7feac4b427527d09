/*
 * Holds one permission with its display texts and a mutable selection flag that starts checked.
 */
package com.bravebex.onboarding.models

data class PermissionItem(

        val permission: String,
        val title: String,
        val causeExplanation: String,
        var checked: Boolean = true
)
