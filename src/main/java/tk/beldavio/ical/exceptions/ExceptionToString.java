/*
 * Turns a Throwable into an HTML-tagged, user-facing message built from string resources, and
 * classifies exceptions for callers deciding how to react. getErrorMessage, instanceOf and
 * openIntent first unwrap one NestedRuntimeException layer, then test types in a fixed order where
 * the first matching branch returns, so reordering branches changes which text a subclass gets.
 * containsCause walks the cause chain; isUntrustedCertificateException and isConnectionException
 * use it to tell trust failures apart from connection failures. openIntent, through checkFsError,
 * decides whether an app-settings Intent should accompany a permission error.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;
import de.ralrenor.sardine.oauth.authenticators.NoPermissionToGoogleCalendar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import intents.AppSettingsIntents;

import app.calendar.importer.ParserException;

import app.resources.ResourceIds;

import app.calendar.task.BootUpTask;

import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;
import tk.beldavio.ical.model.PreferencesGen;

/**
 * Converts exceptions to human readable strings
 */
public abstract class ExceptionToString {
    /**
     * Three successive if-chains run here. The first handles FTP, filesystem and IO-message cases.
     * An IOException whose message matches no known fragment falls through to the second chain,
     * and a SardineException with an unlisted status falls through to the third. Anything still
     * unmatched ends at error_unknown plus the exception's own message.
     */
    public static String getErrorMessage(Throwable e, Context context) {
        // Only one layer is unwrapped; a NestedRuntimeException nested inside another is
        // classified as itself and reaches the unknown-error fallback.
        if (e instanceof NestedRuntimeException) {
            e = e.getCause();
        }

        if (e instanceof FtpException) {
            return context.getString(ResourceIds.error_ftp)
                    + getMessage(e);
        } else if (e instanceof NoFsReadPermission) {
            // Missing storage access, then missing write permission, take priority over the read
            // error. Only when both are present does the API level choose between the
            // access-denied text (KitKat and above) and the read-only text.
            if (!BootUpTask.isStorageAccessGranted()) {
                return context.getString(ResourceIds.error_no_storage_access);
            } else if(!BootUpTask.hasWriteExternalStorage(context)){
                return context.getString(ResourceIds.error_no_write_external_storage_permission);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return context.getString(ResourceIds.error_fs_access_denied);
            }

            return context.getString(ResourceIds.error_fs_read_only);
        } else if (e instanceof NoFsWritePermission) {
            if (!BootUpTask.isStorageAccessGranted()) {
                return context.getString(ResourceIds.error_no_storage_access);
            } else if(!BootUpTask.hasWriteExternalStorage(context)){
                return context.getString(ResourceIds.error_no_write_external_storage_permission);
            }

            return context.getString(ResourceIds.error_no_file_write_permission);
        } else if (e instanceof IOException) {
            String message = e.getMessage();
            if (message != null) {
                // Decryption failures arrive as IOExceptions and are recognised by message
                // fragments or by a BadPaddingException cause; the cause is only inspected when
                // the message is non-null.
                if (message.contains("pad block corrupted")
                        || message.contains("while finalizing cipher")
                        || e.getCause() instanceof BadPaddingException) {
                    return context.getString(ResourceIds.error_decryption_failed);
                } else if (message.contains("EACCES")) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        return context.getString(ResourceIds.error_no_write_external_storage_permission);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return context.getString(ResourceIds.error_fs_access_denied);
                    }
                    return context.getString(ResourceIds.error_fs_read_only);
                } else if (message.contains("EROFS")) {
                    return context.getString(ResourceIds.error_fs_read_only);
                }
            }
        }
        // Also reached by IOExceptions from the first chain whose message matched nothing. A
        // SerializableException's message is returned as-is, with no resource prefix.
        if (e instanceof SerializableException) {
            return e.getMessage();
        } else if (e instanceof ConnectException) {
            String message = e.getMessage();
            // ECONNREFUSED in the message separates a refused connection from other connect
            // failures, which share the generic could-not-connect text with timeouts.
            if (!TextUtils.isEmpty(message) && message.contains("ECONNREFUSED")) {
                return context.getString(ResourceIds.error_connection_refused);
            }

            return context.getString(ResourceIds.error_could_not_connect);
        } else if (e instanceof CouldNotConnectException) {
            return context.getString(ResourceIds.error_could_not_connect);
        } else if (e instanceof SocketTimeoutException) {
            return context.getString(ResourceIds.error_could_not_connect);
        } else if (e instanceof InvalidResponseException) {
            return context.getString(ResourceIds.error_invalid_response);
        } else if (e instanceof InvalidUsernamePasswordException) {
            return context.getString(ResourceIds.error_invalid_username_password);
        } else if (isUntrustedCertificateException(e)) {
            return context.getString(ResourceIds.error_untrusted_certificate);
        } else if (e instanceof SSLHandshakeException) {
            // If deprecated ciphers are already enabled in preferences, a separate handshake text
            // is shown.
            if (PreferencesGen.getInstance(context).isSupportDeprecatedCiphers()) {
                return context.getString(ResourceIds.error_ssl_handshake_deprecated_ciphers);
            }

            return context.getString(ResourceIds.error_ssl_handshake);
        } else if (e instanceof SecurityException) {
            String message = e.getMessage();
            // The provider name in the message selects a targeted permission text; an empty
            // message or an unknown provider gives the generic security error.
            if(!TextUtils.isEmpty(message)){
                if(message.contains("MediaDocumentsProvider")) {
                    return context.getString(ResourceIds.error_media_documents_permission);
                } else if(message.contains("ExternalStorageProvider")){
                    return context.getString(ResourceIds.error_external_storage_permission);
                } else if(message.contains("CalendarProvider")){
                    return context.getString(ResourceIds.error_no_calendar_permission);
                }
            }
            return context.getString(ResourceIds.error_security);
        } else if (e instanceof LicenseException) {
            return e.getMessage();
        } else if (e instanceof SardineException) {
            SardineException sardineException = (SardineException) e;

            String message = null;

            // HTTP status code of the failed request
            switch (sardineException.getStatusCode()) {
                case 401:
                    message = context.getString(ResourceIds.error_invalid_username_password);
                    break;
                case 403:
                    message = context.getString(ResourceIds.error_forbidden);
                    break;
                case 404:
                    message = context.getString(ResourceIds.error_not_found);
                    break;
                case 412:
                    message = context.getString(ResourceIds.error_precondition_failed);
                    break;
            }

            // Only 401, 403, 404 and 412 produce a message, followed by the raw exception message
            // in small type. For example, a 403 gives the forbidden text, then
            // <br><small>message</small>. Any other status falls through to the third chain.
            if (message != null) {
                message += "<br><small>" + e.getMessage() + "</small>";

                return message;
            }
        }
        if (e instanceof UnknownHostException) {
            return context.getString(ResourceIds.error_unknown_host) +
                    getMessage(e);
        } else if (e instanceof FileNotFoundException) {
            return context.getString(ResourceIds.error_not_found);
        } else if (e instanceof NoPermissionToGoogleCalendar) {
            return context.getString(ResourceIds.error_no_google_calendar_permission);
        } else if (e instanceof InterruptedIOException) {
            return context.getString(ResourceIds.error_interrupted);
        } else if (e instanceof SSLProtocolException) {
            return context.getString(ResourceIds.error_ssl_protocol);
        } else if (e instanceof ParserException) {
            ParserException parserException = (ParserException) e;

            // A line number of -100 is treated as cancellation and returns only the cancelled
            // text; a line number of 0 leaves out the bold line header.
            if (parserException.getLineNo() == -100) {
                return context.getString(ResourceIds.error_processing_cancelled);
            } else {
                StringBuilder stringBuilder = new StringBuilder();

                if (parserException.getLineNo() != 0) {
                    stringBuilder.append("<br><b>")
                            .append(context.getString(ResourceIds.error_parser_line, parserException.getLineNo())).append("</b>");
                }

                if(!TextUtils.isEmpty(parserException.getMsg())) {
                    stringBuilder.append("<br>")
                            .append(parserException.getMsg());

                    String lastLines = parserException.getLastLines();

                    if(!TextUtils.isEmpty(lastLines)){
                        stringBuilder.append(context.getString(ResourceIds.error_last_lines)).append(lastLines);
                    }
                } else if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
                    stringBuilder.append("<br>").append(e.getLocalizedMessage());
                } else if (!TextUtils.isEmpty(e.getMessage())) {
                    stringBuilder.append("<br>").append(e.getMessage());
                }
                // When nothing was appended, the result still carries an empty <br><i></i> after
                // the parser text.
                return context.getString(ResourceIds.error_parser) + getMessage(stringBuilder.toString());
            }
        } else if (e instanceof ResourceException) {
            // ResourceException extends IOException, so when it is built with a cause its
            // getMessage() is the cause's toString(). The first chain has already checked that
            // string for cipher and errno fragments.
            return ((ResourceException) e).getMessage(context);
        }

        return context.getString(ResourceIds.error_unknown)
                + getMessage(e);
    }

    private static String getMessage(String message) {
        return "<br><i>" + message + "</i>";
    }

    /**
     * True if e, or any throwable in its cause chain, is the given type or a subclass of it; a
     * null e gives false.
     */
    public static boolean containsCause(Throwable e, Class<? extends Throwable> cause) {
        return containsCause(e, cause, 0);
    }

    private static boolean containsCause(Throwable e, Class<? extends Throwable> cause, int iteration) {
        if (e == null) {
            return false;
        }

        if (cause.isAssignableFrom(e.getClass())) {
            return true;
        }

        // Bounds the walk: throwables at depths 0 through 11 are checked, 12 in all, so cyclic or
        // very long chains stop with false.
        if (iteration > 10) {
            return false;
        }

        return containsCause(e.getCause(), cause, iteration + 1);
    }

    /**
     * Checks a single throwable, not its causes, after unwrapping one NestedRuntimeException. A
     * SerializableException also matches when the class name it reports equals the requested
     * type's name; this matches exact names only, not subclasses.
     */
    public static boolean instanceOf(Throwable e, Class<? extends Throwable> cause) {
        if (e == null) {
            return false;
        }
        if (e instanceof NestedRuntimeException) {
            e = e.getCause();
        }
        if (cause.isAssignableFrom(e.getClass())) {
            return true;
        }

        if (e instanceof SerializableException) {
            String causeName = ((SerializableException) e).getClassName();

            return TextUtils.equals(cause.getName(), causeName);
        }

        return false;
    }

    /**
     * Prefers the localized message, then the plain one. When both are empty it returns an empty
     * string, so no empty italic block is added.
     */
    private static String getMessage(Throwable e) {
        if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
            return "<br><i>" + e.getLocalizedMessage() + "</i>";
        }

        if (!TextUtils.isEmpty(e.getMessage())) {
            return "<br><i>" + e.getMessage() + "</i>";
        }

        return "";
    }

    public static boolean isConnectionException(Exception e) {
        return ExceptionToString.isConnectionException(e, false);
    }

    /**
     * Both the java.security.cert and the javax.security.cert CertificateException count, as does
     * any SSLPeerUnverifiedException. A handshake failure counts only when
     * NoTrustFoundCertificateException appears within the depth-capped cause chain.
     */
    public static boolean isUntrustedCertificateException(Throwable cause) {
        if (cause instanceof CertificateException) {
            return true;
        }

        if (cause instanceof javax.security.cert.CertificateException) {
            return true;
        }

        if (cause instanceof SSLHandshakeException) {
            if (containsCause(cause, NoTrustFoundCertificateException.class)) {
                return true;
            }
        }

        if (cause instanceof SSLPeerUnverifiedException) {
            return true;
        }

        return false;
    }

    /**
     * Apart from the trust check, only e's own type is examined. Order matters: a trust failure
     * anywhere in the chain returns false first. SSLPeerUnverifiedException, itself an
     * SSLException, is excluded before the broader SSLException test. SocketTimeoutException is
     * also an InterruptedIOException, so either test catches it.
     */
    public static boolean isConnectionException(Exception e, boolean force) {
        if (e == null) {
            return false;
        }

        if (ExceptionToString.containsCause(e, NoTrustFoundCertificateException.class)) {
            return false;
        }

        if (e instanceof ConnectException) {
            return true;
        }

        if (e instanceof SSLPeerUnverifiedException) {
            return false;
        }

        if (e instanceof SSLException) {
            return true;
        }

        if (e instanceof CouldNotConnectException) {
            return true;
        }

        if (e instanceof SocketTimeoutException) {
            return true;
        }

        if (e instanceof UnknownHostException) {
            return true;
        }

        if (e instanceof InterruptedIOException) {
            return true;
        }

        return false;
    }

    /**
     * Returns an app-settings Intent for a missing calendar permission, or for a filesystem error
     * while storage access is absent on API levels below R. Every other case returns null,
     * including a filesystem error on R or later.
     */
    public static Intent openIntent(Context context, Throwable e) {
        if (e instanceof NestedRuntimeException) {
            e = e.getCause();
        }

        if (e instanceof NoCalendarPermission) {
            return AppSettingsIntents.forPackage(context.getPackageName());
        } else if (checkFsError(context, e)) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return AppSettingsIntents.forPackage(context.getPackageName());
            }
        }

        return null;
    }

    /**
     * Can only return true while BootUpTask.hasStorageAccess is false. It recognises the two
     * filesystem permission types, IOExceptions whose message mentions EACCES, and
     * SerializableExceptions by their reported class name or by EACCES in their stack trace
     * string.
     */
    private static boolean checkFsError(Context context, Throwable e) {
        boolean hasAccess = BootUpTask.hasStorageAccess(context);

        if (!hasAccess) {
            if (e instanceof NoFsReadPermission) {
                return true;
            } else if (e instanceof NoFsWritePermission) {
                return true;
            } else if (e instanceof IOException) {
                String message = e.getMessage();
                if (message != null && message.contains("EACCES")) {
                    return true;
                }
            } else if (e instanceof SerializableException) {
                SerializableException serializableException = (SerializableException) e;

                if (NoFsReadPermission.class.getName().equals(serializableException.getClassName())) {
                    return true;
                } else if (NoFsWritePermission.class.getName().equals(serializableException.getClassName())) {
                    return true;
                } else {
                    String stacktrace = serializableException.getStackTraceString();

                    if (!TextUtils.isEmpty(stacktrace) && stacktrace.contains("EACCES")) {
                        return true;
                    }
                }
            }
        }

        return false;

    }
}
