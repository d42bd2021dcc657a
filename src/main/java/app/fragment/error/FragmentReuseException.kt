/*
 * Reports reuse of a fragment; the message includes the fragment's previous ID string.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

class FragmentReuseException(
    fragment: Fragment,
    private val previousFragmentId: String
) : FragmentException(
    fragment,
    "Attempting to reuse fragment $fragment with previous ID $previousFragmentId"
)
