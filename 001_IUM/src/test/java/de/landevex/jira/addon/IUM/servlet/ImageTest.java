/*
 * Uploads a logo to the ium-image servlet as a multipart POST and reads it back with GET. The
 * upload must land in the uploads directory, be recorded as the logo setting, and be served with
 * its content type to a logged-in user. Anonymous requests, parent-directory names and unknown
 * names are each answered with their own status. A second test checks that uploads without a
 * session or by a non-administrator are redirected and leave neither a file nor a changed setting.
 * Both tests snapshot the admin settings and restore them, and delete the expected file in
 * finally.
 */
package de.landevex.jira.addon.IUM.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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

/** The waiting-page logo uploaded through ImageServlet and served by IUMImageServletFilter to logged-in users only. */
class ImageTest {

    /**
     * The same path takes the upload POST and answers the GET that carries fileName.
     */
    private static final String IMAGE = "/plugins/servlet/ium-image";

    @Test
    void uploadedLogoIsServedToLoggedInUsersOnly() throws Exception {
        IumHost.start();
        Map<String, String> settings = AdminPages.snapshot();
        // The served body is compared byte for byte with this array, so it must survive the upload
        // and download unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};
        // The file's expected location is worked out before uploading, so finally can delete it
        // even when an assertion fails part way.
        File stored = new File(IumHost.bean(ImageServletUtil.class).getUploadsDirectory(), "imagetest-logo.png");
        try {
            Browser admin = new Browser().login("admin");
            HttpResponse<String> uploaded = upload(admin.client, "imagetest-logo.png", png);
            assertEquals(200, uploaded.statusCode(), uploaded.body());
            // The servlet answers with the stored file name, and the same name must be saved as
            // the logo setting.
            assertEquals("imagetest-logo.png", uploaded.body());
            assertEquals("imagetest-logo.png", DAO.getUrlLogo());

            // A separate session, not the uploading administrator's, shows that any logged-in user
            // may read the logo.
            HttpResponse<byte[]> served = new Browser().login("alice").client.send(HttpRequest.newBuilder(
                    URI.create(IumHost.url(IMAGE + "?fileName=imagetest-logo.png"))).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, served.statusCode());
            // orElse("") makes a missing header fail the equality instead of throwing.
            assertEquals("image/png", served.headers().firstValue("Content-Type").orElse(""));
            assertArrayEquals(png, served.body());

            // A fresh client carries no session cookie, so this is an anonymous request, answered
            // with 403.
            HttpResponse<byte[]> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(IumHost.url(IMAGE + "?fileName=imagetest-logo.png"))).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(403, anonymous.statusCode());
            // An encoded "../../" in fileName is refused with 403, the same answer as an anonymous
            // request, instead of reaching a file outside the uploads directory.
            assertEquals(403, admin.get(IMAGE + "?fileName=..%2F..%2Fdbconfig.xml").statusCode());
            // A name that is allowed but absent gives 404, which keeps "not found" apart from
            // "refused".
            assertEquals(404, admin.get(IMAGE + "?fileName=missing.png").statusCode());
        } finally {
            stored.delete();
            AdminPages.restore(settings);
        }
    }

    @Test
    void uploadNeedsAnAdministrator() throws Exception {
        IumHost.start();
        File stored = new File(IumHost.bean(ImageServletUtil.class).getUploadsDirectory(), "imagetest-user.png");
        Map<String, String> settings = AdminPages.snapshot();
        // The current logo setting is saved so the refused uploads can be shown to leave it
        // unchanged.
        String logo = DAO.getUrlLogo();
        try {
            // Both an anonymous upload and one by alice are answered with a 302 redirect rather
            // than being stored.
            assertEquals(302, upload(HttpClient.newHttpClient(), "imagetest-user.png", new byte[] {1}).statusCode());
            assertEquals(302, upload(new Browser().login("alice").client, "imagetest-user.png", new byte[] {1}).statusCode());
            assertFalse(stored.exists());
            assertEquals(logo, DAO.getUrlLogo());
        } finally {
            stored.delete();
            AdminPages.restore(settings);
        }
    }

    /** Posts the file as the design page's upload form does. */
    private static HttpResponse<String> upload(HttpClient client, String fileName, byte[] content) throws Exception {
        // The boundary in the Content-Type header must match the delimiters written into the body,
        // or the servlet cannot find the part.
        String boundary = "ImageTestBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One form part named "file" whose filename is the name the servlet stores and returns.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        // The closing delimiter ends with "--", which marks the last part of the form.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(IumHost.url(IMAGE)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
