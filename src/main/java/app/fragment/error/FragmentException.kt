/*
 * Abstract base that ties each fragment error to its fragment and an unchecked message.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

abstract class FragmentException(
    val fragment: Fragment,
    message: String?,
) : RuntimeException(message)
