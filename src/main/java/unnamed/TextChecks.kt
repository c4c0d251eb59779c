package unnamed

import android.util.Patterns

object EmailChecker {
    /** A plausible e-mail address: something@domain.tld, with no spaces. */
    fun isValidEmail(email: CharSequence?): Boolean = !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

object StringUtils {
    /** The text without leading and trailing white space (a null gives ""). */
    fun trimText(text: CharSequence?): CharSequence = text?.trim() ?: ""
}
