/*
 * Abstract middle layer that passes the fragment and message unchanged to FragmentException.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

abstract class FragmentStateException(fragment: Fragment, message: String?) : FragmentException(fragment, message)
