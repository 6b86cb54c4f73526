/*
 * Dialog button listener that builds a send intent from the credential input adapter's current
 * values and starts it, showing a long toast if the activity cannot be started.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

public class CredentialIntentListener implements DialogInterface.OnClickListener {
    private Activity activity;
    private CredentialInputAdapter credentialAdapter;

    public CredentialIntentListener(Activity activity, CredentialInputAdapter credentialAdapter) {
        super();

        this.activity = activity;
        this.credentialAdapter = credentialAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The arguments are positional: the user name becomes the email address, the password text
        // the subject, there is no body text, and the email URI is the single attached stream.
        Intent intent = ShareIntents.buildShareIntent(credentialAdapter.getUserName(), credentialAdapter.getPasswordText(), null, credentialAdapter.getEmailUri());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, ResourceIds.startActivityFailed, Toast.LENGTH_LONG).show();
        }
    }
}
