/*
 * Reports setting a target fragment; the message records the target, the request code and the
 * fragment being changed.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

class SetTargetFragmentException(
    fragment: Fragment,
    private val targetFragment: Fragment,
    private val requestCode: Int
) : FragmentStateException(
    fragment,
    "Attempting to set target fragment $targetFragment with request code $requestCode for fragment $fragment"
)
