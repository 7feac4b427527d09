/*
 * Groups shared string keys for stored settings and a few numeric limits as compile-time constants
 * in an interface companion, referenced as Constants.NAME.
 */
package `in`.bravebex.launcher

interface Constants {
    companion object {
        /**
         * A package name string, not a preference key.
         */
        const val shellPackageName = "in.bravebex.shell"
        const val SEASHELL_PLACEHOLDER = ":seashell:"

        const val PREF_DEFAULT_SCENE_Z = "DEFAULT_SCENE_Z"

        //settings dialog
        const val PREF_ADULT_FILTER = "ADULT_FILTER"

        /**
         * MIN_SCENE_DISTANCE (16) is below MAX_SCENE_DISTANCE (24), and INACTIVE_DISTANCE (8) is
         * below both.
         */
        const val MIN_SCENE_DISTANCE = 16f
        const val MAX_SCENE_DISTANCE = 24f
        const val INACTIVE_DISTANCE = 8f
        const val dontAskAgainKey = "dontaskagain"

        const val perfName = "braveBexLauncherSettings"

        //mobile popup
        const val MOBILE_POPUP_COUNT = "mobilePopupCount"
        const val MOBILE_POPUP_NEVER = "mobilePopupNever"

        //share
        const val SHARE_CONSTANTS = "shareConstants"
        const val PERMISSIONS_SHOWN = "PERMISSIONS_SHOWN"
        const val MULTISCREEN_ONBOARDIND_SHOWN = "MULTISCREEN_ONBOARDIND_SHOWN"

        //onboard for vogatour links
        const val VOYAGER_ENJOYING_COUNT = "VOYAGER_ENJOYING_COUNT"
        /**
         * A numeric value of 2, not a key, unlike the constants beside it.
         */
        const val VOYAGER_REFERRAL_COUNT = 2
        const val OPEN_VOYAGER_CONGRATS = "OPEN_VOYAGER_CONGRATS"

        //onbord
        const val IS_DARK_THEME = "isDarkTheme"
        const val LINK_SHARED = "LINK_SHARED"
        const val OPEN_CATEGORY_INTERESTS = "OPEN_CATEGORY_INTERESTS"

        //RateDialog
        const val EXECUTE_COUNT = "executecount"
        const val IS_RATE_DIALOG_PROCESSED = "isRateDialogProcessed"
    }
}
