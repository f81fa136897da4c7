/*
 * Enables a target view only while every watched EditText holds non-empty text, and rechecks after
 * each edit to any of them.
 */
package com.draritia.pppbase;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class RequiredFieldWatcher implements TextWatcher {
    ArrayList<EditText> watchedFields = new ArrayList<>();
    View target;

    public RequiredFieldWatcher(View target) {
        this.target = target;
    }

    /**
     * Adding the same field twice registers the listener twice; the check still gives the same
     * result.
     */
    public void watch(EditText... fields) {
        for (EditText field : fields) {
            this.watchedFields.add(field);
            field.addTextChangedListener(this);
        }
        // Checks once right away so the target starts in the correct state before any typing; the
        // argument is unused.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable e) {
        boolean ready = true;

        for (EditText field : this.watchedFields) {
            // Counts null or zero-length text as missing.
            if (TextUtils.isEmpty(field.getEditableText())) {
                ready = false;
            }
        }

        this.target.setEnabled(ready);
    }
}
