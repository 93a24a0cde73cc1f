/*
 * Pulls a user name out of a Base64-encoded SAML response. The text is first decoded to XML and
 * then parsed with DOCTYPE declarations refused. The first element whose tag name equals
 * DAO.getSamlMapping() supplies the value. getSAMLUserFromSAMLResponse chains these steps and is
 * the entry point for raw request data.
 */
package de.landevex.jira.addon.IUM.saml;

import de.landevex.jira.addon.IUM.config.DAO;

import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAMLHelper {

    private static final Logger log = LoggerFactory.getLogger(SAMLHelper.class);
    /**
     * Uses the basic Base64 decoder, which rejects line breaks, so CR and LF are stripped first;
     * any other character outside the Base64 alphabet still makes decode throw
     * IllegalArgumentException. Bytes become text with the platform default charset.
     */
    public static String decodeBase64b(String b64Data)  {
        if(b64Data == null) {
            return "<Error></Error>"; //Default value for SAML
        }
        //fix required for some illegal BASE64 strings
        b64Data = b64Data.replaceAll("[\r\n]","");
        byte[] dmessage = Base64.getDecoder().decode(b64Data.getBytes());
        return new String(dmessage);

    } //decodeBase64


    /**
     * Returns null when parsing fails or no element matches. The factory is not namespace aware,
     * so the name compared is the element's qualified name as written, prefix included.
     */
    public static String getUserFromSAMLResponse(String response) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try {
            // reject DOCTYPE declarations to prevent external entity resolution
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(response)));
            NodeList resUser = document.getElementsByTagName(DAO.getSamlMapping());
            if ((resUser.getLength() > 0) && (resUser.item(0) != null)) {
                return resUser.item(0).getTextContent();
            }

        } catch (ParserConfigurationException e) {
            log.error("LandevexError:"+e.getMessage(),e);
        } catch (SAXException |IOException e) {
            log.error("LandevexError:"+e.getMessage(),e);
        }

        return null;
    }

    /**
     * A null parameter returns null before any decoding; a Base64 decoding failure is not caught
     * here and reaches the caller.
     */
    public static String getSAMLUserFromSAMLResponse(String samlPar)  {
        if(samlPar == null) {
            return null;
        }
        //decode SAML response form request
        String samlXML = decodeBase64b(samlPar);
        if (log.isDebugEnabled()) {
            log.debug("SAML XML: {}", samlXML);
        }
        return getUserFromSAMLResponse(samlXML);
    }

}
