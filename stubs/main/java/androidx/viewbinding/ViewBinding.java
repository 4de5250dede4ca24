// Stand-in for androidx.viewbinding (no registry here serves it): the one member that
// databinding/BottomSheetDialogLayoutBinding calls.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: it holds the root view of the layout it was bound to. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
