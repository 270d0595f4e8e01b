/*
 * Decides whether Japanese or Chinese takes precedence in the device's language settings. Each
 * check first tests the primary locale, which is the given one or the JVM default when that is
 * null. It then walks the LocaleList in order and stops at the first ja or zh entry. Equality,
 * hash code and string form depend only on the locale list.
 */
package app.launcher

import android.os.LocaleList
import java.util.Locale

public class LocaleCheck private constructor(
   public val locales: LocaleList,
   private val locale: Locale?,
) {
   private val resolveLocale: Locale
      get() {
         return this.locale ?: Locale.getDefault()
      }

   public val isJapaneseFirst: Boolean
      get() {
         // Example: with an English primary locale and the list [en, zh, ja], the result is false,
         // because zh is reached before ja.
         if (checkJapanese(this.resolveLocale)) {
            return true
         } else {
            val size = this.locales.size()
            for (i in 0 until size) {
               val candidate = this.locales[i]
               if (checkJapanese(candidate)) {
                  return true
               } else if (checkChinese(candidate)) {
                  return false
               }
            }

            return false
         }
      }

   public val isChineseFirst: Boolean
      get() {
         // Mirrors isJapaneseFirst. With [en, ja, zh] the result is false, because ja comes first.
         if (checkChinese(this.resolveLocale)) {
            return true
         } else {
            val size = this.locales.size()
            for (i in 0 until size) {
               val candidate = this.locales[i]
               if (checkChinese(candidate)) {
                  return true
               } else if (checkJapanese(candidate)) {
                  return false
               }
            }

            return false
         }
      }

   public override operator fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else {
         // Two instances with the same list but different primary locales compare equal.
         return if (other !is LocaleCheck) false else this.locales == other.locales
      }
   }

   public override fun hashCode(): Int {
      return this.locales.hashCode()
   }

   public override fun toString(): String {
      return this.locales.toString()
   }

   public companion object {
      public fun createDefault(): LocaleCheck {
         // Since locale is null, the primary locale falls back to Locale.getDefault() on each
         // read, not when the instance is created.
         return LocaleCheck(LocaleList.getDefault(), null)
      }

      private fun checkJapanese(locale: Locale?): Boolean {
         // Only the language code is compared, so region and script are ignored. For example,
         // zh-TW and zh-CN both count as Chinese.
         return locale != null && "ja" == locale.language
      }

      private fun checkChinese(locale: Locale?): Boolean {
         return locale != null && "zh" == locale.language
      }
   }
}
