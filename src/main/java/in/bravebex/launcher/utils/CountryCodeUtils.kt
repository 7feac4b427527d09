/*
 * Finds a country code for the device by trying the SIM first, then the mobile network, then the
 * configured system locale.
 */
package `in`.bravebex.launcher.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager

import java.util.Locale

object CountryCodeUtils {

    /**
     * A telephony value is used only when it is exactly two characters long, and it is lowercased;
     * CDMA phones skip the network value. Any exception, such as a failed service lookup or cast,
     * is swallowed and falls through to the locale. The locale's country is returned without
     * lowercasing and may be empty.
     */
    fun getUserCountry(context: Context): String {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simCountry = tm.simCountryIso
            if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US)
            }
            else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = tm.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US)
                }
            }
        }
        catch (ignored: Exception) {
        }
        val config = context.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) getSystemLocale(config).country else getSystemLocaleLegacy(config).country
    }

    @Suppress("DEPRECATION")
    private fun getSystemLocaleLegacy(config: Configuration): Locale {
        return config.locale
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun getSystemLocale(config: Configuration): Locale {
        return config.locales[0]
    }
}
