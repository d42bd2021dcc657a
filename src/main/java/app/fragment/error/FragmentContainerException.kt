/*
 * Reports a fragment being added through a <fragment> tag; the message names the fragment and a
 * container that may be null.
 */
package app.fragment.error

import android.view.ViewGroup
import androidx.fragment.app.Fragment

class FragmentContainerException(fragment: Fragment, private val container: ViewGroup?) :
    FragmentException(
        fragment,
        "Attempting to use <fragment> tag to add fragment $fragment to container $container"
    )
