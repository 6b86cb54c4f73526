/*
 * Shows the fix actions a user can take for one sync status entry as a row of buttons, and hands
 * the chosen action to a listener. setStatusObject clears the old buttons and picks new ones from
 * the status type, the exception, and whether the event exists locally or only on the server. It
 * hides the whole view when no action applies. Each button carries its operation as its tag, which
 * onClick reads back to report the action at once or after an OK/Cancel confirmation.
 */
package tk.beldavio.ical.views.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import de.ralrenor.sardine.impl.SardineException;

import net.fortuna.ical4j.model.component.VEvent;

import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.support.CalendarUris;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;

import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.sync.ResolutionTask;
import tk.beldavio.ical.sync.ResolutionTask.OPERATION;

public class SyncResolutionView extends LinearLayout implements View.OnClickListener {

	private ViewGroup operationContainer;
	private View detailsButton;
	/**
	 * Replaced on every setStatusObject call and read later by the click handlers, so a click
	 * always reports the status currently shown.
	 */
	private StatusObject statusObject;
	/**
	 * May be null; until it is set, button clicks are dropped.
	 */
	private ResolutionListener resolutionListener;

	public SyncResolutionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void addOperationButton(OPERATION operation) {
		// Inflated with attachToRoot false so that addView below can attach it with wrap-content
		// layout params.
		Button operationButton = (Button) LayoutInflater.from(getContext()).inflate(
				LayoutIds.syncResolutionButton, operationContainer, false);
		// The label resource may hold HTML markup, so it is rendered through fromHtml rather than
		// set as plain text.
		operationButton.setText(HtmlUtils.fromHtml(getResources()
				.getString(operation.getButtonRes())));
		operationButton.setTag(operation);
		operationButton.setOnClickListener(this);
		operationContainer.addView(operationButton, new LinearLayoutCompat.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void initViews() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(LayoutIds.syncResolutionView, this, true);
		operationContainer = (ViewGroup) findViewById(ViewIds.resolutionOperations);
        detailsButton = findViewById(ViewIds.resolutionDetails);
        detailsButton.setOnClickListener(v -> onDetailsClick(v));
		// Stays hidden until setStatusObject adds at least one button.
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
        ViewClickGuard.debounceClick(v);
		// The check happens before any dialog opens, so the confirm callbacks can call the
		// listener without a null check.
		if (resolutionListener == null) {
			return;
		}

		// Every button in the container gets its OPERATION tag in addOperationButton, so this cast
		// matches the button that was clicked.
		final OPERATION operation = (OPERATION) v.getTag();

		// The five listed operations are reported without asking. Ignoring an empty body has its
		// own dialog. Every other operation, such as the local, remote and forced deletes or
		// updates, needs confirmation first.
		switch (operation) {
		case IGNORE_EMPTY_EVENT_BODY:
            DialogFactory.showOkCancelDialogById(getContext(), ResourceIds.ignoreEmptyBodyTitle, ResourceIds.ignoreEmptyBodyMessage, (dialog, which) -> onIgnoreConfirmed(dialog, which), null);
			break;
		case BUY_PRO:
		case GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION:
		case REMOVE_WLAN_RESTRICTION:
		case CERTIFICATE_REFRESH:
		case CHECK:
		    resolutionListener.onResolution(statusObject, operation);
		    break;
		default:
            // The operation is captured by the lambda so the dialog's OK handler reports the same
            // action; Cancel passes no handler and reports nothing.
            DialogFactory.showOkCancelDialogById(getContext(), ResourceIds.confirmResolutionTitle, ResourceIds.confirmResolutionMessage, (dialog, which) -> onOperationConfirmed(operation, dialog, which), null);
			break;
		}
	}

	/**
	 * Must not be null, because its status type is read at once.
	 */
	public void setStatusObject(StatusObject<VEvent> statusObject) {
		// Buttons from the previous status are removed first, otherwise they would pile up across
		// calls.
		operationContainer.removeAllViews();
		this.statusObject = statusObject;

        detailsButton.setVisibility(View.GONE);

		// -1 stands for "no HTTP status found"; it can only become 412-relevant through the
		// Sardine branch below.
		int httpCode = -1;
		boolean emptyBody = false;

		// For global errors only the exception decides the buttons: untrusted certificate gives
		// one button, coarse location gives two, license gives one, and any other exception gives
		// none, which hides the view. The early return keeps per-event buttons out.
		if (statusObject.getStatusType() == CountingProcessListener.STATUSTYPE.GLOBAL_EXCEPTION) {
            if (statusObject.getException() != null) {
                if (ExceptionToString.isUntrustedCertificateException(statusObject.getException())) {
                    addOperationButton(OPERATION.CERTIFICATE_REFRESH);
                } else if (statusObject.getException() instanceof CoarseLocationException) {
                    addOperationButton(OPERATION.GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION);
                    addOperationButton(OPERATION.REMOVE_WLAN_RESTRICTION);
                } else if (statusObject.getException() instanceof LicenseException) {
                    addOperationButton(OPERATION.BUY_PRO);
                }
            }
            setVisibility(operationContainer.getChildCount() > 0 ? View.VISIBLE
                    : View.GONE);
            return;
		}

		if (ExceptionToString.instanceOf(statusObject.getException(), SardineException.class)) {
			// The exception is either a SardineException itself or a SerializableException
			// standing in for one. In the second case the status code is parsed back out of its
			// stored origin message.
			httpCode = statusObject.getException() instanceof SardineException ? ((SardineException) statusObject.getException()).getStatusCode() :
					SardineException.parseStatusCode(((SerializableException) statusObject.getException()).getOriginMessage());
		} else if (ExceptionToString.instanceOf(statusObject.getException(), EmptyEventBodyException.class)) {
			emptyBody = true;
		}

		if (statusObject.getEventId() > 0) {

            // The event exists locally
            detailsButton.setVisibility(View.VISIBLE);
			// Exactly one local-delete button is always added here; a failed UPDATE gets the
			// variant for a pending update.
			if (this.statusObject.getOperation() == ProcessListener.OPERATION.UPDATE) {
				addOperationButton(OPERATION.DELETE_LOCALLY_UPDATE_PENDING);
			} else {
				addOperationButton(OPERATION.DELETE_LOCALLY);
			}

			// HTTP 412 (Precondition Failed) adds a forced remote retry that matches the failed
			// operation. For example, a failed UPDATE with 412 shows DELETE_LOCALLY_UPDATE_PENDING
			// and UPDATE_REMOTELY_FORCED. Other operations get no forced button.
			if (httpCode == 412) {
				if ((this.statusObject.getOperation() == ProcessListener.OPERATION.UPDATE)) {
					addOperationButton(OPERATION.UPDATE_REMOTELY_FORCED);
				} else if ((this.statusObject.getOperation() == ProcessListener.OPERATION.DELETE)) {
					addOperationButton(OPERATION.DELETE_REMOTELY_FORCE);
				}
			}
		} else if (!TextUtils.isEmpty(statusObject.getContent().getHref())) {
			// With no local event but a remote href, the buttons appear in this order: remote
			// delete, then the optional ignore for an empty body, then check.
			addOperationButton(OPERATION.DELETE_REMOTELY);

            if (emptyBody) {
                addOperationButton(OPERATION.IGNORE_EMPTY_EVENT_BODY);
            }
			addOperationButton(OPERATION.CHECK);

		}

		// When neither branch added a button, for example with no local event and an empty href,
		// the view hides itself.
		setVisibility(operationContainer.getChildCount() > 0 ? View.VISIBLE
				: View.GONE);
	}

	private void onDetailsClick(View v) {
        // The details button is visible only when the event id is positive, so this opens an
        // existing local event.
        CalendarUris.openEvent(getContext(), statusObject.getEventId());
    }
	
	private void onIgnoreConfirmed(DialogInterface dialog, int which) {
		// Reached only after onClick found a listener and the user confirmed; the dialog arguments
		// are not used.
		resolutionListener.onResolution(statusObject, OPERATION.IGNORE_EMPTY_EVENT_BODY);
	}
	
	private void onOperationConfirmed(final OPERATION operation, DialogInterface dialog, int which) {
		resolutionListener.onResolution(statusObject, operation);
	}

	/**
	 * @param resolutionListener
	 *            the resolutionListener to set
	 */
	public void setResolutionListener(ResolutionListener resolutionListener) {
		this.resolutionListener = resolutionListener;
	}

	public interface ResolutionListener {
		void onResolution(StatusObject statusObject,
				OPERATION operation);
	}
}
