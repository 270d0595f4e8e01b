package app.launcher

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/**
 * The device's user profiles (owner and work profiles) and their serial numbers, one instance per
 * process. The profile list is cached until refreshProfiles runs.
 */
class UserHelper private constructor(context: Context) {
    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    private var cachedProfiles: List<UserHandle>? = null

    val currentUser: UserHandle = Process.myUserHandle()

    val userProfiles: List<UserHandle>
        get() = profiles()

    fun current(): UserHandle = currentUser

    /**
     * A null list from UserManager falls back to the current user alone; either result is cached.
     */
    fun profiles(): List<UserHandle> =
        cachedProfiles ?: (userManager.userProfiles?.toList() ?: listOf(currentUser)).also { cachedProfiles = it }

    /** Drops the cached list after a profile was added or removed. */
    fun refreshProfiles() {
        cachedProfiles = null
    }

    fun serialOf(user: UserHandle): Long = userManager.getSerialNumberForUser(user)

    /** The profile with this serial number, or null when there is none (any more). */
    fun userOf(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)

    /** True for the profile the launcher itself runs in (not a work profile). */
    fun isMainProfile(user: UserHandle): Boolean = user == currentUser

    companion object {
        /**
         * Volatile makes an instance built under the lock visible to threads that read it without
         * the lock.
         */
        @Volatile
        private var instance: UserHelper? = null

        fun getInstance(context: Context): UserHelper =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton holds no activity; the given
                // context is used only when that is null.
                instance ?: UserHelper(context.applicationContext ?: context).also { instance = it }
            }
    }
}
