/*
 * Reports reading a fragment's target fragment; the message names only that fragment.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

class GetTargetFragmentException(fragment: Fragment) : FragmentStateException(fragment, "Attempting to get target fragment from fragment $fragment")
