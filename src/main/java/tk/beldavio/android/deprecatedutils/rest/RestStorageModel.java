/*
 * Sends JSON requests over HTTP with OkHttp and turns the replies into JsonFillable models.
 * sendRequest builds a GET, DELETE, POST or PUT request with a fixed User-Agent header and runs it
 * synchronously. It logs every failure, non-2xx replies included, and rethrows it as a
 * StorageException, and it reduces empty bodies to null. fetchModel and getModel issue a GET,
 * return null when there is nothing to parse, and otherwise fill a new model from the JSONObject
 * built by the overridable convertToJson and parseJson.
 */
package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

import app.json.JsonFillable;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.storage.StorageException;

import app.io.IoUtils;

public class RestStorageModel {

    public enum HTTP_OPERATION_TYPE {
        PUT, DELETE, GET, POST
    }

    private static final Logger logger = LoggerFactory
            .getLogger(RestStorageModel.class);
    /**
     * One client per instance, built with OkHttp defaults; protected so a subclass can use a
     * differently configured client.
     */
    protected OkHttpClient httpClient = new OkHttpClient.Builder()
            .build();

    private Request.Builder addUserAgent(Request.Builder requestBuilder) {
        return requestBuilder.addHeader("User-Agent",
                "iCal Import/Export 3.1/okhttp 3.4.1");
    }

    /**
     * A StorageException that wraps a cause is logged with the cause's message, so a wrapped
     * IOException shows its own text. Only one level is unwrapped, and a null throwable or message
     * is logged as null.
     */
    private void logError(String requestType, Uri uri, Throwable e) {

        if (e instanceof StorageException && e.getCause() != null) {
            e = e.getCause();
        }
        String errorMessage = null;
        if (e != null && e.getMessage() != null) {
            errorMessage = e.getMessage();
        }

        logger.error("{} error: {} -> {}",
                new Object[]{requestType, uri, errorMessage});
    }

    /**
     * clazz needs an accessible no-argument constructor because newInstance is used. A
     * StorageException from convertToJson passes through unchanged so it is not wrapped twice. Any
     * other failure, such as a JSONException, an instantiation error or an exception from
     * fillFromJSON, is wrapped in a new StorageException.
     */
    private <MODEL extends JsonFillable> MODEL parseModel(String json, Class<MODEL> clazz, Uri uri)
            throws StorageException {

        try {
            JSONObject obj = convertToJson(json, clazz, uri);

            MODEL model = clazz.newInstance();
            model.fillFromJSON(obj);
            return model;
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw new StorageException(e);
        }

    }

    /**
     * Sends a request of the given type and returns the response body, or
     * <code>null</code> if the body is empty.
     */
    public String sendRequest(HTTP_OPERATION_TYPE type, Uri uri, String data)
            throws StorageException {
        Response response = null;
        try {
            logger.debug("{} request: {}", type, uri);

            Request req = null;
            // GET and DELETE carry no body, while POST and PUT send data as a UTF-8 JSON body.
            if (type == HTTP_OPERATION_TYPE.GET) {
                req = addUserAgent(new Request.Builder().url(uri.toString())
                        .get())
                        .build();
            } else if (type == HTTP_OPERATION_TYPE.DELETE) {
                req = addUserAgent(new Request.Builder().url(uri.toString())
                        .delete())
                        .build();
            } else if (type == HTTP_OPERATION_TYPE.POST) {
                req = addUserAgent(new Request.Builder().url(uri.toString())
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                data)))
                        .build();
            } else if (type == HTTP_OPERATION_TYPE.PUT) {
                req = addUserAgent(new Request.Builder().url(uri.toString())
                        .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                data)))
                        .build();
            } else {
                return null;
            }

            response = httpClient.newCall(req)
                    .execute();

            int statusCode = response.code();
            logger.debug("{} request: {} code: {}",
                    new Object[]{type, uri, statusCode});

            // OkHttp treats codes 200 to 299 as successful. Any other code, for example 404,
            // becomes a StorageException that carries it, and the first catch below logs it and
            // rethrows it unchanged.
            if (!response.isSuccessful()) {
                StorageException exception = new StorageException(String.format(Locale.getDefault(),
                        "Error during %s request: %s statuscode: %d message: %s",
                        type, uri, response.code(), response.message()));

                exception.setStatusCode(statusCode);

                throw exception;
            }

            String result = response.body()
                    .string();

            logger.debug("{} result: {} data: {}",
                    new Object[]{type, uri, result});
            // An empty body, {} and [] all come back as null, so callers cannot tell these replies
            // apart.
            return nullIfEmpty(result);
        } catch (StorageException e) {
            logError(type.toString(), uri, e);
            throw e;
        } catch (Exception e) {
            logError(type.toString(), uri, e);
            throw new StorageException(e);
        } finally {
            // Runs on every path; response is still null when the call fails before execute
            // returns.
            IoUtils.closeQuietly(response);
        }
    }

    /**
     * sendRequest already logs its own failures whatever logErrors says, so the flag only governs
     * parse failures. Example: a GET answered with [] makes sendRequest return null, so this
     * returns null without creating a model.
     */
    public <MODEL extends JsonFillable> MODEL fetchModel(Uri uri,
                                                         Class<MODEL> clazz,
                                                         boolean logErrors)
            throws StorageException {
        String json = sendRequest(HTTP_OPERATION_TYPE.GET, uri, null);

        if (json == null) {
            return null;
        }

        try {
            return parseModel(json, clazz, uri);
        } catch (StorageException e) {
            if (logErrors) {
                logError("get", uri, e);
            }
            throw e;
        }
    }

    public String nullIfEmpty(String data) {
        if (data.equals("") || data.equals("{}") || data.equals("[]")) {
            return null;
        }
        return data;
    }

    protected JSONObject parseJson(String data)
            throws JSONException {
        return new JSONObject(data);
    }

    /**
     * The default ignores type and uri and just parses the text; both are passed so an overriding
     * subclass can use them.
     */
    protected JSONObject convertToJson(String jsonString,
                                       Class type,
                                       Uri uri)
            throws JSONException, StorageException {
        return parseJson(jsonString);
    }

    /**
     * Takes a raw Class, so the result is typed as JsonFillable, and parse errors are always
     * logged.
     */
    public JsonFillable getModel(Uri uri, Class type)
            throws StorageException {
        return fetchModel(uri, type, true);
    }

}
