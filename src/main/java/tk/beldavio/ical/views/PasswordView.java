/*
 * A password form with an entry field and a confirmation field inflated from a layout. validate
 * checks strength first and then that the two fields match, marking the first failing field with
 * an error and focus. getPassword returns the entry text without any check.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class PasswordView extends LinearLayout {
    /**
     * String.matches needs a whole-string match, so the lazy wildcards on both sides let one ASCII
     * letter appear anywhere; DIGIT_PATTERN does the same for one digit.
     */
    private static String LETTER_PATTERN = ".*?[a-zA-Z]+.*?";
    private static String DIGIT_PATTERN = ".*?[0-9]+.*?";

    private static int MIN_LENGTH = 6;

    private EditText passwordField;
    private EditText confirmField;

    public PasswordView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(StringIds.passwordView, this);

        this.passwordField = (EditText) findViewById(ViewIds.password);
        this.confirmField = (EditText) findViewById(ViewIds.passwordConfirm);
    }

    public boolean validate() {
        final String password = this.passwordField.getText().toString();
        // "abc12" fails on length and "abcdef" fails for lack of a digit. Only when strength
        // passes is the confirmation compared.
        if (!password.matches(LETTER_PATTERN) || !password.matches(DIGIT_PATTERN) || password.length() < MIN_LENGTH) {
            this.passwordField.setError(getContext().getString(ResourceIds.passwordWeakError));
            this.passwordField.requestFocus();
        } else if (!TextUtils.equals(this.passwordField.getText(), this.confirmField.getText())) {
            this.confirmField.setError(getContext().getString(ResourceIds.passwordMismatchError));
            this.confirmField.requestFocus();
        } else {

            return true;
        }

        return false;
    }

    public String getPassword() {
        return this.passwordField.getText().toString();
    }

}
