/*
 * Replacement of the FormEditText library's widget: an EditText that tests its text when asked
 * and shows the error of the test that failed. Layout attributes: emptyAllowed (false unless set),
 * testType ("email", or "custom" with classType naming a Validator that takes the error text)
 * and testErrorString.
 */
package com.andreabaccega.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

public class FormEditText extends EditText {
    private final boolean emptyAllowed;
    private final Validator validator;

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyAllowed = Boolean.parseBoolean(attribute(context, attrs, "emptyAllowed"));
        String testType = attribute(context, attrs, "testType");
        String errorString = attribute(context, attrs, "testErrorString");
        if ("email".equals(testType)) {
            validator = new Validator(errorString != null ? errorString : "Invalid email address") {
                @Override
                public boolean isValid(EditText et) {
                    return Patterns.EMAIL_ADDRESS.matcher(et.getText()).matches();
                }
            };
        } else if ("custom".equals(testType)) {
            String classType = attribute(context, attrs, "classType");
            try {
                validator = (Validator) Class.forName(classType).getConstructor(String.class).newInstance(errorString);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No validator " + classType, e);
            }
        } else {
            validator = null;
        }
    }

    private static String attribute(Context context, AttributeSet attrs, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {id});
        try {
            return values.getString(0);
        } finally {
            values.recycle();
        }
    }

    /** Tests the text, shows the error if a test fails, and tells whether all passed. */
    public boolean testValidity() {
        String error = null;
        if (TextUtils.isEmpty(getText())) {
            if (!emptyAllowed) {
                error = "This field is required";
            }
        } else if (validator != null && !validator.isValid(this)) {
            error = validator.getErrorMessage();
        }
        setError(error);
        return error == null;
    }
}
