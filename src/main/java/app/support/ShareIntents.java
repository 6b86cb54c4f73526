/*
 * Builds a text/plain share intent with an optional recipient, subject, body and attached streams.
 */
package app.support;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import util.ListUtils;

abstract public class ShareIntents {
    public static Intent buildShareIntent(String emailAddress, String subject, String textToShare, Uri... streams) {

        Intent intent = new Intent();

        // More than one stream selects ACTION_SEND_MULTIPLE; zero or one stream uses ACTION_SEND.
        if (streams != null && streams.length > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        } else {
            intent.setAction(Intent.ACTION_SEND);
        }

        intent.setType("text/plain");

        // A null or empty string adds no extra, so receivers find the extra absent rather than
        // empty.
        if (!TextUtils.isEmpty(emailAddress)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }

        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!TextUtils.isEmpty(textToShare)) {
            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
        }

        if (streams != null && streams.length > 0) {
            // One stream is stored as a single Uri and several as an ArrayList, matching what each
            // send action expects.
            if (streams.length == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, streams[0]);
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList(ListUtils.toList(streams)));
            }
        }

        return intent;
    }
}
