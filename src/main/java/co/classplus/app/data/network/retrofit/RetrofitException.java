/*
 * Wraps a failed call as one unchecked exception tagged with a Kind. The constructor is
 * package-private, so code elsewhere builds one through the static factories, and each factory
 * fills only what its case has. httpError keeps the URL, response and Retrofit instance;
 * serverError keeps the HttpException's response and the given message; networkError and
 * unexpectedError keep just the cause. getErrorMessage then prefers the message in the response's
 * error body.
 */
package co.classplus.app.data.network.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/** A failed API call: a network failure, an HTTP error answer, a server error, or anything else. */
public class RetrofitException extends RuntimeException {

    public enum Kind { NETWORK, HTTP, SERVER, UNEXPECTED }

    private final String url;
    private final Response<?> response;
    private final Kind kind;
    private final Retrofit retrofit;

    RetrofitException(String message, String url, Response<?> response, Kind kind, Throwable exception, Retrofit retrofit) {
        super(message, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
        this.retrofit = retrofit;
    }

    public static RetrofitException httpError(String url, Response<?> response, Retrofit retrofit) {
        // A null response gives a null message. Otherwise code and reason are joined, so 404 with
        // "Not Found" reads "404 Not Found".
        String message = response == null ? null : response.code() + " " + response.message();
        return new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);
    }

    public static RetrofitException serverError(HttpException exception, String message) {
        return new RetrofitException(message, null, exception.response(), Kind.SERVER, exception, null);
    }

    public static RetrofitException networkError(IOException exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.NETWORK, exception, null);
    }

    public static RetrofitException unexpectedError(Throwable exception) {
        return new RetrofitException(exception == null ? null : exception.getMessage(), null, null, Kind.UNEXPECTED, exception, null);
    }

    public String getUrl() {
        return url;
    }

    public Response<?> getResponse() {
        return response;
    }

    public Kind getKind() {
        return kind;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /** The "message" of the server's error body, else this exception's own message. */
    public String getErrorMessage() {
        // As the factories build them, only HTTP and server errors carry a response, so network
        // and unexpected errors go straight to getMessage().
        if (response != null && response.errorBody() != null) {
            try {
                JsonElement body = JsonParser.parseString(response.errorBody().string());
                if (body.isJsonObject()) {
                    JsonObject object = body.getAsJsonObject();
                    // A missing or JSON-null message falls through. A message that is a JSON
                    // object makes getAsString throw, and the catch turns that into the fallback.
                    if (object.has("message") && !object.get("message").isJsonNull()) {
                        return object.get("message").getAsString();
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // an unreadable body falls back to the exception's message
            }
        }
        return getMessage();
    }
}
