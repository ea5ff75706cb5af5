/*
 * Stand-in for the invoice cloud (outside code, stubs/): no network call. The invoice cloud
 * answers a request for one of its iframe pages with the page's address; this answers it from
 * the request alone.
 */
package kd.bos.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class InvoiceCloudServer {
    public static final String BASE_URL = "https://invoice-cloud.stub/";

    /** The address of the page for the request, e.g. https://invoice-cloud.stub/deleteattachment?billId=1001. */
    public static String iframeUrl(String page, Map<String, Object> request) {
        return BASE_URL + page + "?" + request.entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> e.getKey() + "=" + URLEncoder.encode(text(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** A list as its values joined by commas. */
    private static String text(Object value) {
        return value instanceof Collection ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","))
                : String.valueOf(value);
    }
}
