/*
 * Serves a stored image by name from the uploads directory under the home directory, and creates
 * that directory on demand. processGet checks the fileName parameter and confirms that the
 * resolved file stays inside the uploads directory. It then streams the file with one-hour caching
 * headers. getUploadsDirectory is also used by ImageServlet when saving uploads, so reads and
 * writes use the same folder.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ImageServletUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ImageServletUtil.class);


    @ComponentImport
    private final JiraHome jiraHome;

    public ImageServletUtil(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    public void processGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {

        File uploadPath = getUploadsDirectory();

        // get the file name from the request parameter

        String fileName = request.getParameter("fileName");

        // A missing or empty fileName gives 400 before any path is built.
        if (fileName == null || fileName.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "File name parameter is missing");
            return;
        }
        File imageFile = new File(uploadPath, fileName);

        // Validate the file path to avoid path traversal attacks
        try{
            String canonicalPath = imageFile.getCanonicalPath();
            String canonicalUploadPath = uploadPath.getCanonicalPath();

            // Comparing against the directory plus a separator rejects the directory itself and
            // any sibling sharing its prefix, e.g. ../uploads2/a.png resolves to
            // .../uploads2/a.png, which does not start with .../uploads/.
            if (!canonicalPath.startsWith(canonicalUploadPath + File.separator)) {
                LOG.warn("Path traversal attempt detected: " + canonicalPath);
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Access denied: Path traversal not allowed.");
                return;
            }
        }catch (IOException e) {
            // getCanonicalPath can throw IOException, and the request then ends with 500.
            LOG.warn("Invalid file canonicalPath detected: " + fileName);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.getMessage());
            return;
        }

        LOG.info("Processing image file: " + imageFile.getAbsolutePath());

        if (!imageFile.exists()) {
            LOG.info("Processing imageFile missing  " + imageFile.getAbsolutePath());

            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                "Image file not found");
            return;
        }

        // Every file is sent as image/png whatever its real type. Caching lasts 3600 seconds, and
        // Expires is now plus 3600 × 1000 = 3,600,000 ms, which is the same hour.
        response.setContentType("image/png");
        response.setHeader("Cache-Control", "public, max-age=" + 3600);
        response.setDateHeader("Expires", System.currentTimeMillis() + 3600 * 1000L);
        response.setContentLength((int) imageFile.length());

        FileInputStream fileInputStream = new FileInputStream(imageFile);
        OutputStream outputStream = response.getOutputStream();
        byte[] buf = new byte[1024];
        int count = 0;
        // read returns -1 at end of file, which ends the loop; each pass copies up to 1024 bytes.
        while ((count = fileInputStream.read(buf)) >= 0) {
            outputStream.write(buf, 0, count);
        }

        outputStream.close();
        fileInputStream.close();
    }


    /**
     * Created with mkdirs when missing, so the first GET or upload on a fresh home builds the
     * folder.
     */
    public  File getUploadsDirectory()
    {
        // get a reference to the JIRA home directory
        File homeDirectory = jiraHome.getHome();
        // get a reference to the uploads directory inside the JIRA home
        // directory (NOTE: you should not create folders outside
        // of this directory)
        File uploadDirectory = new File(homeDirectory, "uploads");
        // create the directory if it doesn't exist
        if (!uploadDirectory.exists())
        {
            uploadDirectory.mkdirs();
        }
        return uploadDirectory;
    }
}
