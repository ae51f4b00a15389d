// Stand-in for the dialogue HTTP library: POST {base}/{service}/{method}, non-auth arguments as a JSON array.
package shadow.palantir.driver.com.palantir.dialogue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.palantir.logsafe.exceptions.SafeRuntimeException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public final class HttpServiceClients {
    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HttpServiceClients() {}

    public static <T> T create(Class<T> service, URI baseUri) {
        var base = baseUri.resolve("/" + service.getSimpleName().replaceAll("(Blocking|Async)$", "") + "/");
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (_p, method, args) -> {
            var request = HttpRequest.newBuilder(base.resolve(method.getName()));
            var body = new ArrayList<>();
            for (var arg : args) {
                if (arg instanceof AuthHeader auth) {
                    request.header("Authorization", "Bearer " + auth.bearerToken());
                } else {
                    body.add(arg);
                }
            }
            request.POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
            var returnType = method.getReturnType();
            if (returnType == CompletableFuture.class) {
                return CLIENT.sendAsync(request.build(), BodyHandlers.ofString()).thenApply(HttpServiceClients::check);
            }
            var response = check(CLIENT.send(request.build(), BodyHandlers.ofInputStream()));
            if (returnType == InputStream.class) {
                return response.body();
            } else if (returnType == Response.class) {
                return new Response(response.body(), response.statusCode());
            }
            try (var stream = response.body()) {
                return MAPPER.readValue(stream, MAPPER.constructType(method.getGenericReturnType()));
            }
        }));
    }

    private static <T> HttpResponse<T> check(HttpResponse<T> response) {
        // Any status outside 2xx throws a SafeRuntimeException at once, carrying the status and
        // the body text; dialogue instead retries some failures and raises RemoteException or
        // UnknownRemoteException.
        if (response.statusCode() / 100 == 2) {
            return response;
        }
        Object message = response.body();
        if (message instanceof InputStream body) {
            try (body) {
                message = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                message = e;
            }
        }
        throw new SafeRuntimeException("Request failed with status " + response.statusCode() + ": " + message);
    }
}
