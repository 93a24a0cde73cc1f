package de.landevex.jira.addon.IUM.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.landevex.jira.addon.IUM.AdminPages;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.IumHost.Browser;
import de.landevex.jira.addon.IUM.config.DAO;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** J04: the waiting-page logo uploaded through ImageServlet and served by IUMImageServletFilter to logged-in users only. */
class ImageTest {

    private static final String IMAGE = "/plugins/servlet/ium-image";

    @Test
    void uploadedLogoIsServedToLoggedInUsersOnly() throws Exception {
        IumHost.start();
        Map<String, String> settings = AdminPages.snapshot();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};
        File stored = new File(IumHost.bean(ImageServletUtil.class).getUploadsDirectory(), "imagetest-logo.png");
        try {
            Browser admin = new Browser().login("admin");
            String boundary = "ImageTestBoundary";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"imagetest-logo.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> uploaded = admin.client.send(HttpRequest.newBuilder(URI.create(IumHost.url(IMAGE)))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, uploaded.statusCode(), uploaded.body());
            assertEquals("imagetest-logo.png", uploaded.body());
            assertEquals("imagetest-logo.png", DAO.getUrlLogo());

            HttpResponse<byte[]> served = new Browser().login("alice").client.send(HttpRequest.newBuilder(
                    URI.create(IumHost.url(IMAGE + "?fileName=imagetest-logo.png"))).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, served.statusCode());
            assertEquals("image/png", served.headers().firstValue("Content-Type").orElse(""));
            assertArrayEquals(png, served.body());

            HttpResponse<byte[]> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(IumHost.url(IMAGE + "?fileName=imagetest-logo.png"))).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(403, anonymous.statusCode());
            assertEquals(403, admin.get(IMAGE + "?fileName=..%2F..%2Fdbconfig.xml").statusCode());
            assertEquals(404, admin.get(IMAGE + "?fileName=missing.png").statusCode());
        } finally {
            stored.delete();
            AdminPages.restore(settings);
        }
    }
}
