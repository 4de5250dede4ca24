/*
 * Inflates the bottom-sheet layout's generated binding and checks that each field is bound to its
 * view, sitting under the parent the layout gives it. It also checks the cancel button's text, and
 * that bind on a tree missing a required view throws with that view's full resource name.
 */
package com.ixderex.corekmsutils.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetDialogLayoutBindingTest {
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    @Test
    public void inflateBindsEveryView() {
        BottomSheetDialogLayoutBinding binding = BottomSheetDialogLayoutBinding.inflate(inflater);

        assertEquals("Cancel", binding.idCancel.getText().toString());
        // Checks the nesting: idL3 holds idL31, which holds the image and text views. idL1 and
        // idL2 hold the title and subtitle, and idL4 sits directly under the root.
        assertSame(binding.idL3, binding.idL31.getParent());
        assertSame(binding.idL31, binding.imageView.getParent());
        assertSame(binding.idL31, binding.textView.getParent());
        assertSame(binding.idL1, binding.idTitle.getParent());
        assertSame(binding.idL2, binding.idSubtitle.getParent());
        assertSame(binding.getRoot(), binding.idL4.getParent());
    }

    @Test
    public void bindNamesTheMissingView() {
        BottomSheetDialogLayoutBinding binding = BottomSheetDialogLayoutBinding.inflate(inflater);
        ((ViewGroup) binding.idTitle.getParent()).removeView(binding.idTitle);
        try {
            BottomSheetDialogLayoutBinding.bind(binding.getRoot());
            fail("no exception");
        } catch (NullPointerException ex) {
            // The message names the missing view as package:id/name.
            assertEquals("Missing required view with ID: com.ixderex.corekmsutils:id/idTitle", ex.getMessage());
        }
    }
}
