/*
 * Reports setting a fragment's user visible hint; the message includes the boolean value that was
 * passed.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

class SetUserVisibleHintException(
    fragment: Fragment,
    private val userVisibleHint: Boolean
) : FragmentException(
    fragment,
    "Attempting to set user visible hint to $userVisibleHint for fragment $fragment"
)
