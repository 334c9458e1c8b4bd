/*
 * Sends one HTTP POST with a string body, optionally with a Basic Authorization header, and
 * reports the result on standard output. A 200 status prints success; any other status prints the
 * code and, if present, the response body. Exceptions are printed rather than thrown, and the
 * client is always shut down.
 */
import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostClient {
    static public void post(String postURI, String username, String password, String loginString) {
        String charset = "UTF-8";
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost post = new HttpPost(postURI);

        // The header is set only when both username and password are non-null and non-empty;
        // otherwise the request is sent without it.
        if (username != null && username.length() > 0 && password != null
                && password.length() > 0) {
            String authStr = username + ':' + password;
            // For example "user:pw" encodes to "dXNlcjpwdw==". getBytes() uses the platform
            // default charset, not the UTF-8 used for the body.
            String encodedAuthStr = new String(Base64.encodeBase64(authStr.getBytes()));
            post.setHeader("Authorization", "Basic " + encodedAuthStr);
        }

        try {
            StringEntity reqEntity = new StringEntity(loginString, charset);
            post.setEntity(reqEntity);
            // Turns off Expect: 100-continue, so the body is sent at once instead of waiting for
            // an interim server reply.
            httpclient.getParams().setBooleanParameter("http.protocol.expect-continue",
                    false);

            HttpResponse response = httpclient.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200)
                System.out.println("POST request succeeded!");
            else {
                System.out
                        .println("POST request failed with error code: " + responseCode);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                HttpEntity respEntity = response.getEntity();
                if (respEntity != null) {
                    respEntity.writeTo(bos);
                    // toString() decodes the body with the platform default charset.
                    System.out.println("Error response: " + bos.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // This is in finally, so it runs after success, an error status or an exception.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
