/*
 * Declares a callback that performs an accessibility action on a host view, returning a boolean.
 * Arguments come in an ActionArgs, an abstract Bundle holder whose empty final subclasses differ
 * only by type.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.View;

public
interface AccessibilityActionPerformer {
    final class ActionSlotF extends ActionArgs { }
    final class ActionSlotE extends ActionArgs { }
    final class ActionSlotH extends ActionArgs { }
    final class ActionSlotG extends ActionArgs { }
    final class ActionSlotC extends ActionArgs { }
    final class ActionSlotB extends ActionArgs { }


    abstract
    class ActionArgs {
        Bundle arguments;

        public void setArguments(Bundle arguments) {
            this.arguments = arguments;
        }
    }

    final class ActionSlotD extends ActionArgs { }


    boolean perform(
            View host, ActionArgs actionArgs
    );
}
