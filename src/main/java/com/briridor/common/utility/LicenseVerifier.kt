/*
 * Checks whether the app may run under its configured license, and keeps a tamper-checked install
 * timestamp. verify signs the license key with HMAC-SHA256 and compares the result with the stored
 * signature, then decodes the key into JSON. It then tests the SDK ceiling, clock trust, a fixed
 * expiry date and a day-count expiry, and the first argument of the returned LicenseValues marks
 * the step that failed, or is 0. The day-count check and InstallDateValues both read the install
 * timestamp through verifiedTimeStamp. verifyVersionLicenseKey is a separate check of a
 * self-signed key, and both checks share compareMaxVersion.
 */
package com.briridor.common.utility

import android.util.Base64
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

class LicenseVerifier {
    private val settings: ISettingsRepository = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get())
    private val clock: IVirtuosoClock = IVirtuosoClock.getInstance(GlobalAppContext.getInstance().get())

    /**
     * Snapshot of the stored install timestamp, read once when the object is built; verified is
     * true only when the timestamp passed its hash check and is above zero.
     */
    inner class InstallDateValues {
        var verified: Boolean
        var installDate = verifiedTimeStamp()

        init {
            verified = installDate > 0
        }
    }

    fun installDatevalues(): InstallDateValues {
        return InstallDateValues()
    }

    /**
     * Reads the registry value "ids" in the form "<timestamp>:<hex SHA-256 of timestamp +
     * "briridor" + timestamp>" and returns -1 when the value is missing or empty, does not split
     * into exactly two parts, carries a hash that does not match, or has a first part that is not
     * a number.
     */
    private fun verifiedTimeStamp(): Long {
        val ids = settings.getRegistryValue("ids")
        return when {
            ids.isNullOrEmpty() -> -1
            ids.split(":").count() == 2 -> {
                val timeStamp = ids.split(":")[0]
                val s = timeStamp + "briridor" + timeStamp
                val hash = try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    digest.reset()
                    // Signum 1 makes the digest a positive number and toString(16) prints it
                    // without leading zeros, so the stored hash must be written the same way to
                    // match.
                    BigInteger(1, digest.digest(s.toByteArray(charset("utf8")))).toString(16)
                } catch (ex: NoSuchAlgorithmException) {
                    // The fallback hash "0" makes the comparison below fail, so -1 is returned.
                    Logger.Forest.e("Caught NoSuchAlgorithmException during ids validation")
                    "0"
                }
                if(ids.split(":")[1]!=hash) {
                   -1
                } else {
                    try {
                        ids.split(":")[0].toLong()
                    } catch (e: NumberFormatException) {
                        Logger.Forest.e("Caught NumberFormatException whilst retrieving ids")
                        -1
                    }
                }
            }
            else -> -1
        }
    }

    /**
     * Stops at the first failure: a blank key or signature gives 4, a blank public or private key
     * gives 3, a signature mismatch gives 1, an exception while signing gives 2, and a payload
     * lacking max_sdk, expire_date or expire_days as JSON gives 5.
     */
    fun verify(): LicenseValues {
        val licenseKey = settings.getServerSettings().licenseKey
        val licenseSignature = settings.getServerSettings().licenseSignature
        if (licenseKey.isNullOrBlank() || licenseSignature.isNullOrBlank()) {
            return LicenseValues(4)
        }
        val publicKey = settings.getServerSettings().publicKey
        val privateKey = settings.getServerSettings().privateKey
        if(publicKey.isNullOrBlank() || privateKey.isNullOrBlank()) {
            return LicenseValues(3)
        }
        // The signed text is the unwrapped Base64 of licenseKey followed by publicKey, keyed with
        // privateKey, and it must equal licenseSignature exactly.
        val licenseBody = licenseKey + publicKey
        try {
            val dataEncoded =
                Base64.encodeToString(licenseBody.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val signatureLocal = CommonUtil.encodeHmacSHA256(privateKey, dataEncoded)
            if (signatureLocal != licenseSignature) {
                return LicenseValues(1)
            }
        } catch (e: Exception) {
            Logger.Forest.e("Caught ${e.javaClass.simpleName} during license validation")
            return LicenseValues(2)
        }
        val payloadByte: ByteArray = Base64.decode(licenseKey, Base64.NO_WRAP)
        val payload = String(payloadByte, Charsets.UTF_8)
        try {
            val licenseData = JSONObject(payload)
            val maxSdk = licenseData.getString("max_sdk")
            val expireDate = licenseData.getLong("expire_date")
            val expireDays = licenseData.getLong("expire_days")
            // A max_sdk of "0.0" turns the ceiling off; otherwise the version text before any "-"
            // must not be above it, or 6 is returned.
            if (maxSdk != "0.0") {
                val currentVersion = CommonUtil.getFullVersion(GlobalAppContext.getInstance().get()).split("-")[0]
                if(!compareMaxVersion(currentVersion, maxSdk)) {
                    Logger.Forest.e("License sdk version failed $maxSdk < $currentVersion")
                    return LicenseValues(6, maxSdk, expireDate, expireDays)
                }
            }
            // An untrusted clock returns 10 before any time-based check runs.
            if(!clock.reloadIfNeeded().trusted()) {
                return LicenseValues(10, maxSdk, expireDate, expireDays)
            }
            val currentTime = clock.reloadIfNeeded().timeInSeconds()
            // can proceed with validation
            if((expireDate in 1 until currentTime)) {
                return LicenseValues(7, maxSdk, expireDate, expireDays)
            }
            // With 30 days and a current time of 1,700,000,000 the threshold is 1,700,000,000 -
            // 2,592,000 = 1,697,408,000; an install timestamp below it returns 8, and one that
            // fails verification returns 9.
            if(expireDays > 0 ) {
                val timeDif = SECONDS_PER_DAY * expireDays
                val timeStamp = verifiedTimeStamp()
                if(timeStamp < 0) {
                    return LicenseValues(9, maxSdk, expireDate, expireDays)
                }
                val timeTreshold = currentTime - timeDif
                if(timeTreshold > timeStamp) {
                    return LicenseValues(8, maxSdk, expireDate, expireDays)
                }
            }
            return LicenseValues(0, maxSdk, expireDate, expireDays)
        } catch (e: JSONException) {
            return LicenseValues(5)
        }
    }

    /**
     * Every failure, including any exception, is logged and returns false instead of propagating.
     */
    fun verifyVersionLicenseKey(licenseKey: String) : Boolean {
        try {
            val secretKeyBytes: ByteArray = Base64.decode("", Base64.NO_WRAP)
            val secretKey: String = String(secretKeyBytes, Charsets.UTF_8)
            val context = GlobalAppContext.getInstance().get()
            val payloadByte: ByteArray = Base64.decode(licenseKey, Base64.NO_WRAP)
            val payload: String = String(payloadByte, Charsets.UTF_8)
            val json = JSONObject(payload)

            val hashString = json.getString("signature")
            // The signature is removed before serializing, so the HMAC covers every other field
            // but not the signature itself.
            json.remove("signature")

            val message = arrayOf(json.toString(), "\n", "")
            val hash = CommonUtil.encodeHmacSHA256(secretKey, message.toList())
            if (hash == null || hash != hashString) {
                Logger.Forest.e("License Key invalid signature")
                return false
            }

            // check if package name matches
            val packageName = context.packageName
            val appIdPrefixes = json.getJSONArray("appIdPrefixes")
            var valid = false
            // An empty appIdPrefixes array leaves valid false, so the key is rejected.
            for (i in 0 until appIdPrefixes.length()) {
                val prefix = appIdPrefixes.getString(i)
                if (packageName.startsWith(prefix)) {
                    valid = true
                    break
                }
            }
            if (!valid) {
                Logger.Forest.e("License Key invalid package")
                return false
            }

            // check if version matches
            val currentVersion = CommonUtil.getFullVersion(context).split("-")[0]
            val maxVersion = json.getString("maxSdkVersion")

            if (!compareMaxVersion(currentVersion, maxVersion)) {
                Logger.Forest.e("License Key invalid version")
                return false
            }

            return true
        } catch (e: JSONException) {
            Logger.Forest.e("License key invalid payload")
            return false
        } catch (e: IllegalArgumentException) {
            Logger.Forest.e("License key invalid format")
            return false
        } catch (e: Exception) {
            Logger.Forest.e("Unknown issue validating key")
            return false
        }
    }

    /**
     * Compares dot-separated parts as strings: the first always, the second only when both have
     * one, the third only when both have one and the second parts are equal. License "4.3.0"
     * against current "4.2.9" gives true, and "4.2.5" against "4.3.0" gives false.
     */
    private fun compareMaxVersion(currentVersionString: String, sdkMaxVersion: String): Boolean {
        val currentVersion = currentVersionString.split(".")
        val licenseVersion = sdkMaxVersion.split(".")

        if (licenseVersion.isEmpty() || currentVersion.isEmpty()) {
            Logger.Forest.e("Missing versions in license check")
            return false
        }

        return licenseVersion[0] >= currentVersion[0] &&
                (licenseVersion.size < 2 || currentVersion.size < 2 || licenseVersion[1] >= currentVersion[1]) &&
                (licenseVersion.size < 3 || currentVersion.size < 3 || licenseVersion[1] != currentVersion[1] || licenseVersion[2] >= currentVersion[2])
    }

    companion object {
        private const val SECONDS_PER_DAY : Long = 86_400
    }
}
