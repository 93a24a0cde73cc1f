/*
 * Standalone console checks run through main, which tests whether a sample REST path contains any
 * entry of RestRoute.REST_ROUTE_DEFAULT. main2, which main does not call, parses a local saml.xml
 * file and prints its first saml2:NameID.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import de.landevex.jira.addon.IUM.config.RestRoute;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class xmltest {
	
	
	public static String encodeBase64b(String data) {
		// The string is encoded to bytes with the platform default charset, and the encoded bytes
		// are turned back into a string with that same charset.
		byte[] encoded = Base64.getEncoder().encode(data.getBytes());
		return new String(encoded);
	}
	
	
	
	private static String parseSAMLResponse() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		try {
			// reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new File("saml.xml"));
			// If the document has no saml2:NameID element, item(0) returns null and the resulting
			// NullPointerException is not caught here.
			return document.getElementsByTagName("saml2:NameID").item(0).getTextContent();
		}  catch (ParserConfigurationException e1) {
			System.out.println(e1.getMessage());
		} catch (SAXException | IOException e) {
			System.out.println(e.getMessage());
		}
		// On a configuration, parse or read error, the message is printed and the literal "Error"
		// is returned.
		return "Error";
	}
	
	public static void main2( String[] args ) {
		String res = parseSAMLResponse();
		System.out.println(res);
		String test = "/fuck/now";
		test = test.replace("/fuck", "kacke");
		System.out.println(test);
	}

	public static void main(String[] args ) {
		String path = "/jirasd/rest/api/2/user";
		// indexOf != -1 is a substring test, so any route string that occurs anywhere in the path
		// counts as a match.
		boolean contain = Arrays.stream(RestRoute.REST_ROUTE_DEFAULT)
		         .anyMatch(s -> path.indexOf(s) != -1);

		System.out.println(contain);
		System.out.println(path.contains("rest/api/2/user"));
	}
}
