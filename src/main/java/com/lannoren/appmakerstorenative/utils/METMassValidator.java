package com.lannoren.appmakerstorenative.utils;

import android.util.Patterns;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a whole form of MaterialEditTexts at once. Each field shows the error of its first
 * failing validator.
 */
public class METMassValidator {

    /**
     * These are parallel lists. Entry i pairs a field with its validator, and one field may appear
     * several times with different validators.
     */
    private final List<MaterialEditText> editTexts = new ArrayList<>();
    private final List<METValidator> validators = new ArrayList<>();

    /**
     * Validators run in the order they were added; a null field or validator is ignored.
     */
    public void add(MaterialEditText editText, METValidator validator) {
        if (editText != null && validator != null) {
            editTexts.add(editText);
            validators.add(validator);
        }
    }

    /**
     * Both lists are cleared together to keep their indexes paired.
     */
    public void clear() {
        editTexts.clear();
        validators.clear();
    }

    /**
     * Runs every validator, so all invalid fields show their error, and returns true only when
     * all pass.
     */
    public boolean validate() {
        boolean allValid = true;
        List<MaterialEditText> failed = new ArrayList<>();
        for (int i = 0; i < editTexts.size(); i++) {
            MaterialEditText editText = editTexts.get(i);
            // Once a field has failed, its other validators are skipped. A later one would
            // otherwise replace the first error shown.
            if (failed.contains(editText)) {
                continue;
            }
            if (!editText.validateWith(validators.get(i))) {
                failed.add(editText);
                allValid = false;
            }
        }
        return allValid;
    }

    /**
     * Fails on empty or blank text.
     */
    public static class EmptyValidator extends METValidator {
        public EmptyValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            // Trimmed, so text of only spaces fails like empty text.
            return !isEmpty && text.toString().trim().length() > 0;
        }
    }

    /**
     * Fails on text that is not an e-mail address. Empty text passes: pair it with EmptyValidator
     * for a required field.
     */
    public static class EmailValidator extends METValidator {
        public EmailValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            // Spaces around the address pass the check, but they stay in the field's text.
            return isEmpty || Patterns.EMAIL_ADDRESS.matcher(text.toString().trim()).matches();
        }
    }

    /**
     * Fails on text shorter than minLength characters.
     */
    public static class LengthValidator extends METValidator {
        private final int minLength;

        public LengthValidator(String errorMessage, int minLength) {
            super(errorMessage);
            this.minLength = minLength;
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            // Counts every character, spaces included, with no trim. A minLength of 0 or less lets
            // empty text pass.
            return text != null && text.length() >= minLength;
        }
    }

    /**
     * Fails on text that is not a web address. Empty text passes.
     */
    public static class LinkValidator extends METValidator {
        public LinkValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            return isEmpty || Patterns.WEB_URL.matcher(text.toString().trim()).matches();
        }
    }
}
