/*
 * Lets the user enter a CalDAV server address, username and password, checks them, then probes the
 * server in the background for its calendars. Input flows from the scheme selector and URL field
 * through validateInput into testConnection. testConnection tries fetchCalendars, retrying over
 * https when an http address fails, and otherwise tries the address as a single web calendar
 * through createCredentialAdapter. A calendar list leads to CalDavCreateFragment, and a web
 * calendar leads to FavoriteImportFragment. When the arguments carry "caldavuri", the fragment
 * edits an existing account: it prefills the fields, hides the provider picker, connects on first
 * creation, and updates or offers to delete that account.
 */
package app.calendar.create;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;

import java.io.IOException;
import java.util.List;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import app.calendar.task.CalendarLoader;
import app.calendar.task.DialogTask;
import app.caldav.CalDavClient;
import app.fragments.BaseCalendarFragment;
import app.fragments.FavoriteImportFragment;
import util.KeyboardUtils;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import web.UrlUtils;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.ICloudTwoStepException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.ProtocolView;

public class CalDavConnectFragment extends BaseCalendarFragment implements View.OnClickListener
{
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.fragments.caldav.CalDavConnectFragment");
    private EditText              urlField;
    private EditText              usernameField;
    private TextView              homepageView;
    private TextView              providerNameView;
    private TextView              passwordField;
    /**
     * Built from resources in onCreate. findProvider walks it in list order, so when several
     * provider URLs prefix one address, the earliest entry wins.
     */
    private List<CalDAVProvider>  providers;
    private View                  saveButton;
    private View                  providerButton;
    private View                  deleteButton;
    private AccountHelper         accountHelper;
    /**
     * Set only when the arguments hold "caldavuri". It drives the automatic connect, the account
     * update on success and the delete button on failure.
     */
    private boolean               editMode = false;
    /**
     * Looked up from initialUri and initialUsername in edit mode only. showError tests it against
     * null to decide whether to offer the stored settings.
     */
    private Account               account;
    /**
     * Holds either the edited account's address or a provider URL passed through
     * createProviderArgs. restoreFields applies it through setUrl.
     */
    private String                initialUri;
    private String                initialUsername;
    private String                initialPassword;
    private ProtocolView          protocolView;
    private View                  credentialsSection;
    private View                  advancedSection;

    /**
     * Keeps a scheme out of the URL field, because getSelectedUrl prepends the scheme chosen in
     * protocolView.
     */
    private class ProtocolTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // A null result leaves the text as typed. Editable.replace fires afterTextChanged
            // again on this watcher, so the second pass sees the already stripped text.
            String protocolStripped = protocolView.stripProtocol(s.toString());

            if (protocolStripped != null)
            {
                s.replace(0, s.length(), protocolStripped);
            }
        }
    }

    /**
     * Returns whether the form may be submitted. It sets an error on each failing field, but
     * requests focus only for the first one, because later checks focus only while isValid is
     * still true. As side effects it trims the username and may rewrite the URL field.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean validateInput()
    {
        boolean isValid = true;

        String username = usernameField.getText().toString();
        String trimmedUsername = username.trim();

        if (!TextUtils.equals(username, trimmedUsername))
        {
            // setText puts the cursor at the start, so the next line moves it back to the end of
            // the trimmed name.
            usernameField.setText(trimmedUsername);
            usernameField.setSelection(usernameField.getText().length());
        }

        String url = getSelectedUrl();
        if (TextUtils.isEmpty(url) || url.endsWith("://") || !UrlUtils.isValidUrl(url))
        {
            isValid = false;
            urlField.setError(getString(ResourceIds.p));
            urlField.requestFocus();
        }

        // The provider is looked up even for a rejected address, because its validator is still
        // used for the username. Its transformer is taken only when the address passed.
        CalDAVProvider       provider           = findProvider(url);
        CalDAVProvider.UrlTransformer transformer = null;

        if (provider != null)
        {
            if (isValid)
            {
                transformer = provider.getTransformer();
            }
        }

        CalDAVProvider.InputValidator validator = null;

        if (provider != null)
        {
            validator = provider.getValidator();
        }

        // A provider's validator replaces the generic empty-username check. The message of any
        // exception it throws becomes the field error.
        if (validator != null)
        {
            try
            {
                validator.validateUsername(usernameField.getText());
            }
            catch (Exception e)
            {
                usernameField.setError(e.getMessage());

                if (isValid)
                {
                    usernameField.requestFocus();
                }

                isValid = false;
            }
        }
        else if (TextUtils.isEmpty(usernameField.getText()))
        {
            if (credentialsSection.getVisibility() == View.GONE)
            {
                usernameField.setError(getString(ResourceIds.q));

                if (isValid)
                {
                    usernameField.requestFocus();
                }

                isValid = false;
            }

        }

        // The password is required under the same condition, whether or not a validator ran.
        if (TextUtils.isEmpty(passwordField.getText()) && credentialsSection.getVisibility() == View.GONE)
        {
            passwordField.setError(getString(ResourceIds.o));

            if (isValid)
            {
                passwordField.requestFocus();
            }

            isValid = false;
        }

        // Runs last, after all checks pass. onClick reads getSelectedUrl only after this returns,
        // so the connection test uses the transformed text. That text has also gone through
        // ProtocolTextWatcher.
        if (isValid && transformer != null)
        {
            urlField.setText(transformer.transformURL(url, usernameField.getText(), passwordField.getText()));
        }

        return isValid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(StringIds.x, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Created before the arguments are read, because the edit-mode account lookup below needs
        // it.
        accountHelper = new AccountHelper(getActivity());
        saveButton = view.findViewById(ViewIds.H0);
        deleteButton = view.findViewById(ViewIds.F0);
        urlField = (EditText) view.findViewById(ViewIds.D0);
        // Attached before restoreFields, so a prefilled address is stripped of its scheme too.
        urlField.addTextChangedListener(new ProtocolTextWatcher());
        usernameField = (EditText) view.findViewById(ViewIds.I0);
        passwordField = (TextView) view.findViewById(ViewIds.G0);
        providerButton = view.findViewById(ViewIds.y0);
        protocolView = (ProtocolView) view.findViewById(ViewIds.A0);
        credentialsSection = view.findViewById(ViewIds.E0);
        providerNameView = (TextView) view.findViewById(ViewIds.B0);
        homepageView = (TextView) view.findViewById(ViewIds.C0);
        advancedSection = view.findViewById(ViewIds.z0);

        providerButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // The keys come from createCredentialsArgs and createProviderArgs. "caldavuri" takes
        // precedence, so a bundle with both keys opens in edit mode.
        if (getArguments() != null)
        {
            if (getArguments().containsKey("caldavuri"))
            {
                editMode = true;
                initialUri = getArguments().getString("caldavuri");
                initialPassword = getArguments().getString("password");
                initialUsername = getArguments().getString("username");
                account = accountHelper.getAccount(initialUri, initialUsername);
                providerButton.setVisibility(View.GONE);
            }
            else if (getArguments().containsKey("provider"))
            {
                initialUri = getArguments().getString("provider");
            }
        }

        // Runs on every view creation, so the initial values overwrite what the views would
        // otherwise restore.
        restoreFields();

        // savedInstanceState is non-null after recreation, so the automatic connect runs only once
        // per fragment, not after each rotation.
        if (editMode && savedInstanceState == null)
        {
            // Try to automatically connect.
            onClick(saveButton);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v)
    {
        ViewClickGuard.debounceClick(v);
        if (v == saveButton)
        {
            // The fields are read only after validation, because validateInput may trim the
            // username and rewrite the URL.
            if (validateInput())
            {
                String url = getSelectedUrl();
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                testConnection(url, username, password);
            }
        }
        else if (v == providerButton)
        {
            // Each picker row carries its CalDAVProvider as the view tag. Choosing one clears old
            // credential errors and loads that provider's URL template through setUrl.
            DialogFactory.showListPicker(getActivity(), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CalDAVProvider provider = (CalDAVProvider) v.getTag();
                    usernameField.setError(null);
                    passwordField.setError(null);
                    setUrl(provider.getUrl());
                }
            }, providers);
        }
        else if (v == deleteButton)
        {
            // The account is removed only after the user confirms, then this screen is popped.
            DialogFactory.showAccountRemoveDialog(getActivity(), account, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    accountHelper.deleteAccount(account);
                    popBackStack();
                }
            });
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void testConnection(String url, String username, String password)
    {
        // The result pair holds the calendar list in first or a web calendar adapter in second.
        // runInBackground fills at most one side, and onSuccess checks second first.
        new DialogTask<Void, Pair<List<CalendarInfo>, CredentialInputAdapter>>(this, getContentView())
        {
            // Set only when the https retry succeeds. onSuccess writes it back into the URL field.
            private String redirectedUrl = null;

            // Ignores the typed input and continues with the stored account's username, password
            // and calendar list. The address still comes from getSelectedUrl.
            private void retryWithSettings(DialogInterface dialog, int which)
            {
                SyncAccountSettings  accountSettings = accountHelper.getSettings(account);
                openCalendarSelection(
                            accountSettings.getUsername(),
                            accountHelper.getPassword(account),
                            accountHelper.getCalendarInfos(account));
            }

            @Override
            protected void showError(Activity activity, Exception e)
            {
                // For an existing account, the error dialog gets an extra option that calls
                // retryWithSettings. A new connection gets the default error display.
                if (account != null)
                {
                    DialogFactory.showErrorDialog(activity, e, null, getString(ResourceIds.R0), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            retryWithSettings(dialog, which);
                        }
                    });
                }
                else
                {
                    super.showError(activity, e);
                }
            }

            @Override
            protected Pair<List<CalendarInfo>, CredentialInputAdapter> runInBackground(Void aVoid)
                    throws IOException
            {
                try
                {
                    List<CalendarInfo> connections;

                    try
                    {
                        connections = fetchCalendars(url, username, password);
                    }
                    catch (Exception e)
                    {
                        if (url.startsWith("http://"))
                        {
                            log.info("Trying https intead of http");

                            try
                            {
                                String httpsUrl = "https://" + url.substring("http://".length());
                                connections = fetchCalendars(httpsUrl, username, password);
                                redirectedUrl = httpsUrl;
                            }
                            catch (Exception e1)
                            {
                                // The first exception is rethrown, not e1, so the reported error
                                // is for the address the user entered.
                                throw e;
                            }
                        }
                        else
                        {
                            throw e;
                        }
                    }

                    return new Pair<>(connections, null);
                }
                catch (Exception t)
                {
                    // Any listing failure, including a failed https retry, falls back to opening
                    // the original url as one web calendar. If that also fails, the listing error
                    // is rethrown.
                    CredentialInputAdapter inputAdapter = createCredentialAdapter(url, username, password);

                    if (inputAdapter != null)
                    {
                        return new Pair<>(null, inputAdapter);
                    }

                    throw t;
                }

            }

            @Override
            protected void onSuccess(final Pair<List<CalendarInfo>, CredentialInputAdapter> connections)
            {
                super.onSuccess(connections);

                // For a web calendar, both dialog options open FavoriteImportFragment. They differ
                // only in the licenseRejected flag.
                if (connections.second != null)
                {
                    DialogFactory.showInfoWithOptions(getContext2(),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                                DialogInterface dialog, int which)
                                    {
                                        onAcceptCredentials(connections, dialog, which);
                                    }
                                },
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                                DialogInterface dialog, int which)
                                    {
                                        onRejectCredentials(connections, dialog, which);
                                    }
                                });
                }
                else
                {
                    // Applied before updateAccount and openCalendarSelection, which both read the
                    // address back through getSelectedUrl.
                    if (redirectedUrl != null)
                    {
                        urlField.setText(redirectedUrl);
                    }

                    // In edit mode the account is rewritten even when the returned list is empty
                    // or null.
                    if (editMode)
                    {
                        updateAccount(connections.first);
                    }

                    // A null or empty list shows a toast and keeps the user on this screen.
                    if (connections.first != null && connections.first.size() > 0)
                    {
                        openCalendarSelection(username, password, connections.first);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), ResourceIds.r, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            protected void onError(Exception e)
            {
                String message = ExceptionToString.getErrorMessage(e, getContext2());

                // An error whose message text contains the l5 string is reported as an
                // InvalidResponseException wrapping it. All other errors pass through
                // translateException.
                if (message.contains(getContext2().getString(ResourceIds.l5)))
                {
                    super.onError(new InvalidResponseException(e));
                }
                else
                {
                    super.onError(translateException(e));
                }

                // Only in edit mode does a failed connection expose the delete button, letting the
                // user remove the unreachable account.
                if (editMode)
                {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

            private void onAcceptCredentials(Pair<List<CalendarInfo>, CredentialInputAdapter>
                                                         connections, DialogInterface dialog, int which)
            {
                showCredentialFragment(connections.second, false);
            }

            private void showCredentialFragment(CredentialInputAdapter inputAdapter, boolean licenseRejected)
            {
                // This screen is finished before FavoriteImportFragment starts with the base
                // calendar, the licenseRejected flag and the adapter.
                finishFragment(false);
                Bundle args = FavoriteImportFragment.createArguments(true, getBaseCalendar(), licenseRejected, inputAdapter);
                startFragment(FavoriteImportFragment.class, args, 0, true);
            }

            private void onRejectCredentials(Pair<List<CalendarInfo>, CredentialInputAdapter> connection, DialogInterface dialog, int which)
            {
                showCredentialFragment(connection.second, true);
            }
        }.execute();
    }

    private void restoreFields()
    {
        // setUrl already calls updateProviderViews, so the else branch makes sure the views are
        // updated when there is no initial address either.
        if (!TextUtils.isEmpty(initialUri))
        {
            setUrl(initialUri);
        }
        else
        {
            updateProviderViews();
        }

        // In the non-edit case these are null, and TextView.setText treats null as empty text.
        usernameField.setText(initialUsername);
        passwordField.setText(initialPassword);
    }

    /**
     * Builds a connection client holding the credentials, lists the calendars at url and converts
     * them to CalendarInfo. Failures propagate to runInBackground.
     */
    private List<CalendarInfo> fetchCalendars(String url, String username, String password)
                throws IOException
    {
        return CalendarInfo.fromCaldavWrapperList(CalDavClient.listCalendars(username, url,
                                                                             ConnectionFactory.createCalDavClient(getContext(), username, password)));
    }

    public Class getListClass()
    {
        return CalDavCreateFragment.class;
    }

    public String getSelectedUrl()
    {
        return protocolView.getSelectedItem().toString() + urlField.getText().toString();
    }

    /**
     * Provider URLs may contain a bracketed placeholder. For "a[user]b", start is 1 and stop is 6,
     * so the selection 1 to 7 covers "[user]" and typing replaces it. Without a placeholder, focus
     * moves to the first empty credential field, or the keyboard is hidden when both are filled.
     */
    private void setUrl(String url)
    {
        urlField.setText(url);
        String text = urlField.getText().toString();
        int    start = text.indexOf('[');
        int    stop  = text.indexOf(']');

        // start < stop also rejects a "]" that comes before the "[".
        if (start > -1 && start < stop)
        {
            urlField.setSelection(start, stop + 1);
            urlField.requestFocus();
            KeyboardUtils.showKeyboard(urlField);
        }
        else if (TextUtils.isEmpty(usernameField.getText()))
        {
            usernameField.requestFocus();
        }
        else if (TextUtils.isEmpty(passwordField.getText()))
        {
            passwordField.requestFocus();
        }
        else
        {
            KeyboardUtils.hideKeyboard(urlField);
        }

        updateProviderViews();
    }

    @SuppressWarnings("SameParameterValue")
    private CredentialInputAdapter createCredentialAdapter(String url, String username, String password)
    {
        CredentialInputAdapter credentialInputAdapter = null;

        try
        {
            credentialInputAdapter =
                        new CredentialInputAdapter(
                                    new Resource(Uri.parse(url)),
                                    username, password,
                                    CredentialInputAdapter.TYPE.WEB);

            CalendarLoader.loadCalendarWithListener(
                        getContext(),
                        credentialInputAdapter,
                        new ElementParsedListener()
                        {
                            @Override
                            public boolean onElementParsed(Calendar calendar, VEvent component)
                            {
                                return false;
                            }

                            @Override
                            public boolean shouldCancel()
                            {
                                return true;
                            }

                            @Override
                            public void handleException(Exception e)
                            {

                            }

                            @Override
                            public void onFinished(Exception e)
                            {

                            }
                        });

            return credentialInputAdapter;
        }
        catch (Exception e)
        {
            // Cancelling right away still leaves a usable adapter.
            if (e instanceof ProcessingCancelledException)
            {
                return credentialInputAdapter;
            }
        }

        // Reached when building or loading fails with any other exception. runInBackground then
        // rethrows the original listing error.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Filled here, before onViewCreated, because restoreFields there reaches findProvider,
        // which iterates this list.
        providers = CalDAVProvider.createProviderList(getResources());
    }

    /**
     * Switches between the generic form and a provider card. mode drops to 0 only for a found
     * provider with url type NONE. That case shows the provider's name and homepage and hides
     * credentials and advanced options. Every other case shows the generic form.
     */
    private void updateProviderViews()
    {
        CalDAVProvider provider = findProvider(getSelectedUrl());
        int            mode     = 1;

        if (provider != null)
        {
            switch (provider.getUrlType())
            {
                case FULL:
                    credentialsSection.setVisibility(View.VISIBLE);
                    break;

                case NONE:
                    mode = 0;
                    credentialsSection.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        if (mode != 0)
        {
            homepageView.setVisibility(View.GONE);
            providerNameView.setText(ResourceIds.s);
            credentialsSection.setVisibility(View.VISIBLE);
            advancedSection.setVisibility(View.VISIBLE);
        }
        else
        {
            // provider is non-null here, because mode becomes 0 only inside the provider != null
            // branch.
            providerNameView.setText(provider.getName());
            homepageView.setVisibility(View.VISIBLE);
            homepageView.setText(provider.getHomepage());
            credentialsSection.setVisibility(View.GONE);
            advancedSection.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first provider whose non-empty URL is a prefix of url. A provider URL of P
     * matches every address starting with P. An empty url, or a provider with an empty URL, never
     * matches.
     */
    private CalDAVProvider findProvider(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return null;
        }

        for (CalDAVProvider provider : providers)
        {
            if (!TextUtils.isEmpty(provider.getUrl()))
            {
                if (url.startsWith(provider.getUrl()))
                {
                    return provider;
                }
            }
        }

        return null;
    }

    /**
     * Read in onViewCreated under the "provider" key, which prefills the address without entering
     * edit mode.
     */
    public static Bundle createProviderArgs(CalDAVProvider cp)
    {
        Bundle bundle = new Bundle();
        bundle.putString("provider", cp.getUrl());
        return bundle;
    }

    private void openCalendarSelection(String username, String password,
                                       List<CalendarInfo> calendarInfos)
    {
        // Uses the current address even when called from retryWithSettings with stored
        // credentials.
        Bundle args = CalDavCreateFragment.newArguments(getSelectedUrl(), calendarInfos, username, password);
        getMainActivity().startFragmentNow(getListClass(), args, 0, true);
    }

    /**
     * Rewrites the account from the current field values, not the initial arguments, together with
     * the calendars just fetched.
     */
    private void updateAccount(List<CalendarInfo> calendarInfos)
    {
        log.info("Updateing account information");
        accountHelper.updateAccount(account,
                                    getSelectedUrl(),
                                    usernameField.getText().toString(),
                                    passwordField.getText().toString(),
                                    calendarInfos);
    }

    @Override
    protected String getSubtitle()
    {
        return getString(ResourceIds.q6);
    }

    @Override
    protected String getTitle()
    {
        return getString(ResourceIds.m6);
    }

    /**
     * Only a 401 status from the Sardine library, for a provider whose name equals the literal
     * checked, becomes an ICloudTwoStepException wrapping the original. Any other exception is
     * returned unchanged.
     */
    private Exception translateException(Exception e)
    {
        if (e instanceof SardineException)
        {
            if (((SardineException) e).getStatusCode() == 401)
            {
                CalDAVProvider provider = findProvider(getSelectedUrl());

                if (provider != null)
                {
                    if ("iCloud".equals(provider.getName()))
                    {
                        return new ICloudTwoStepException(e);
                    }
                }
            }
        }

        return e;
    }

    /**
     * The keys match those onViewCreated reads. Because "caldavuri" is present, a fragment started
     * with this bundle opens in edit mode and connects automatically.
     */
    public static Bundle createCredentialsArgs(final String domain, final String username, final String password)
    {
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);
        args.putString("caldavuri", domain);

        return args;
    }
}
