/*
 * Servlet for the logo image: GET requests go to ImageServletUtil, which serves files from the
 * uploads directory, and POST requests upload a new image there. Uploading needs an administrator;
 * anyone else is redirected to the login page with the current URL as the return target. A
 * multipart upload is buffered in tmp_ium under the local home and written under its bare file
 * name into the uploads directory. The name is then recorded through DAO.updateUrlLogo and echoed
 * back as plain text. Every other outcome of a POST ends in a 404 error.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.jira.addon.IUM.config.DAO;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnlicensedSiteAccess
public class ImageServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(ImageServlet.class);

    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes per uploaded file.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024 * 3; // 3 MB file size limit

    @ComponentImport
    private final JiraHome jiraHome;

    private final ImageServletUtil imageServletUtil;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final LoginUriProvider loginUriProvider;

    public ImageServlet(JiraHome jiraHome, ImageServletUtil imageServletUtil, UserManager userManager, LoginUriProvider loginUriProvider) {
        this.jiraHome = jiraHome;
        this.imageServletUtil = imageServletUtil;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    /**
     * Served without an admin check; ImageServletUtil does the checks on the requested file name.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        LOG.debug("ImageServlet=" + request.getRequestURI());
        imageServletUtil.processGet(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // getRemoteUserKey is null for anonymous requests, so that test comes before the isAdmin
        // call.
        UserKey userKey = userManager.getRemoteUserKey();
        if (userKey == null || !userManager.isAdmin(userKey)) {
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
            return;
        }

        // A request that is not multipart skips the upload and falls through to the 404 below.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            try {
                String fileName = doUploadPicture(request,response);
                // doUploadPicture catches its own failures and returns null, so a null name also
                // ends in the 404 below.
                if (fileName != null) {
                    response.setContentType("text/plain");
                    PrintWriter out = response.getWriter();
                    out.write(fileName);
                    out.close();
                    return;
                }
            } catch (Exception e) {
                response.setContentType("text/html");
                response.sendError(HttpServletResponse.SC_NOT_FOUND,e.getMessage()); //Not found
            }
        }

        response.setContentType("text/html");
        response.sendError(HttpServletResponse.SC_NOT_FOUND,"Image file not uploaded"); //Not found
    }


    /**
     * Returns the stored file name, or null on any failure, and sets a message request attribute
     * that tells which happened. If the request carries several file parts, each one is written
     * and recorded, and the name of the last one is returned.
     */
    private String doUploadPicture(HttpServletRequest request, HttpServletResponse response) {

        File uploadPath = imageServletUtil.getUploadsDirectory();
        String fileName = null;

        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            File repository = getTemporaryAttachmentDirectory();
            factory.setRepository(repository);
            ServletFileUpload upload = new ServletFileUpload(factory);
            // A file larger than the limit makes parseRequest throw before any item is written.
            upload.setFileSizeMax(MAX_FILE_SIZE);

            List<FileItem> items = upload.parseRequest(request);
            for (FileItem item : items) {
                // Plain form fields are skipped; only file parts are stored.
                if (!item.isFormField()) {

                    if(item.getSize() > MAX_FILE_SIZE) {
                        throw new RuntimeException("File size exceeds the limit");
                    }

                    // Keeps only the last path element of the client-supplied name, e.g.
                    // dir/logo.png becomes logo.png, so the file lands directly in the uploads
                    // directory.
                    fileName = new File(item.getName()).getName();
                    String filePath = uploadPath + File.separator + fileName;

                    File storeFile = new File(filePath);

                    item.write(storeFile);
                    request.setAttribute("message", "File upload success!");
                    //update DAO
                    DAO.updateUrlLogo(fileName);
                }
            }
        } catch (Exception ex) {
            request.setAttribute("message", "File upload failed due to " + ex);
            fileName = null;
        }
        return fileName;
    }

    /**
     * Returns a temporary directory in the JIRA local home directory, used as the
     * repository for file uploads.
     *  @return the temporary directory on the JIRA file system. This will create the directory
     * if it does not exist on first request.
     */
    public File getTemporaryAttachmentDirectory() {
        // get a reference to the JIRA local home directory
        File homeDirectory = jiraHome.getLocalHome();
        // get a reference to the temp directory inside the JIRA home
        File tempDirectory = new File(homeDirectory, "tmp_ium");
        // create the directory if it doesn't exist
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
        return tempDirectory;
    }
}
