/*
 * Describes one form POST. ApiClient builds the address with getUrl and the body with
 * encodeParams. On a network failure it adds the base URL to failedGateways, which callers read
 * back through getFailedGateways.
 */
package core.vpn.common.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One POST to baseUrl + path with form parameters.
 */
public class ApiRequest {
    private String baseUrl;
    private String path;
    /**
     * Insertion order is kept, so the body lists parameters in the order they were added. Adding a
     * name again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> failedGateways = new ArrayList<>();

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * Base URLs that failed with a network error while this request was sent.
     */
    public List<String> getFailedGateways() {
        return failedGateways;
    }

    /**
     * Synchronized, since ApiClient.send calls it from its background thread.
     */
    synchronized void addFailedGateway(String url) {
        failedGateways.add(url);
    }

    String getUrl() {
        String base = baseUrl == null ? "" : baseUrl;
        // One slash is dropped when both sides have one: base "h/" with path "/x" gives "h/x".
        // Other combinations are joined unchanged.
        if (base.endsWith("/") && path != null && path.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path == null ? "" : path);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The parameters as an application/x-www-form-urlencoded body; a null value is sent empty.
     */
    String encodeParams() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            // URLEncoder turns spaces into + and escapes reserved characters; name "a b" with
            // value "x&y" becomes a+b=x%26y.
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return body.toString();
    }
}
