package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.io.ChunkByteArrayOutputStream;

import java.io.ByteArrayInputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * One resource ties a pooled Transformer to its own reader and output buffer. Both are reused on
 * every call, so an instance must serve one caller at a time.
 */
public class TformResource extends Resource {
	protected static final String TFORMCREATEFAILED = "TformResource() failed to create Transformer.";
	protected static final String XSLDATAANDFILENAMENULL = "TformResource XSL data and XSL filename both null";


	/** The XML reader */
	protected XMLReader itsReader;

	/** The transformer */
	protected Transformer itsTransformer;

	/** The output stream */
	protected ChunkByteArrayOutputStream itsOutputStream;

	/**
	 * Construct the resource for a pooled transformer.
	 *
	 * @param pool The pool the resource belongs to
	 * @param transformer The (pooled) transformer
	 */
	public TformResource(ResourcePool<TformResource> pool, Transformer transformer) {
		super(pool);
		itsTransformer = transformer;
	}

	/**
	 * Initialize the resource.
	 *
	 * @throws APIException if the XML reader cannot be created or its features cannot be set.
	 */
	public void init() throws APIException {
		// SAX XML reader
		try {
			// init must run before any applyXSLT, because until then the reader and output stream
			// are null. Naming the Xerces parser class keeps the Xerces-specific features below
			// recognized.
			itsReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// With DTD grammar and external DTD loading off, a DOCTYPE that points to an outside
			// DTD is not fetched while parsing.
			itsReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
					false);
			itsReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			// Do not resolve external entities
			itsReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			itsReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXNotRecognizedException e) {
			// SAXNotRecognizedException and SAXNotSupportedException extend SAXException, so these
			// catches must stay ahead of the general one.
			throw new APIException(e, ApplicationMessages.SAX_NOT_RECONIZED_EX);
		}
		catch (SAXNotSupportedException e) {
			throw new APIException(e, ApplicationMessages.SAX_NOT_SUPPORTED_EX);
		}
		catch (SAXException e) {
			throw new APIException(e, ApplicationMessages.SAX_EX);
		}

		// Output stream
		itsOutputStream = new ChunkByteArrayOutputStream(2048);

		// Set up error listener
		itsTransformer.setErrorListener(new MyErrorListener());
	}

	/**
	 * Convert the XML bytes via this resource's transformer.
	 *
	 * @param input The XML bytes to be converted
	 * @return <code>byte[]</code> the converted XML
	 * @throws APIException if transformation fails
	 */
	public byte[] applyXSLT(byte[] input) throws APIException {
		// Parsing through itsReader makes the DTD and entity settings from init apply to byte
		// input.
		return applyXSLT(new SAXSource(itsReader, new InputSource(new ByteArrayInputStream(input))));
	}

	/**
	 * Convert the XML DOM node via this resource's transformer.
	 *
	 * @param input The XML node to be converted
	 * @return <code>byte[]</code> the converted XML
	 * @throws APIException if transformation fails
	 */
	public byte[] applyXSLT(Node input) throws APIException {
		return applyXSLT(new DOMSource(input));
	}

	/**
	 * Convert the XML source via this resource's transformer.
	 *
	 * @param input The XML source to be converted
	 * @return <code>byte[]</code> the converted XML
	 * @throws APIException if transformation fails
	 */
	public byte[] applyXSLT(Source input) throws APIException {
		// The buffer is shared across calls, so it is rewound first; otherwise earlier output
		// would precede this result.
		itsOutputStream.reset();

		StreamResult result = new StreamResult(itsOutputStream);
		try {
			itsTransformer.transform(input, result);
		}
		catch (TransformerException e) {
			// Errors, fatal errors and warnings all reach here as TransformerException, because
			// MyErrorListener rethrows each of them.
			throw new APIException(e, ApplicationMessages.TRANSFORMER_EX);
		}

		return itsOutputStream.toByteArray();
	}

	/** Simple error listener to rethrow errors */
	public class MyErrorListener implements ErrorListener {
		/**
		 * Rethrowing from every callback, warning included, makes any reported problem fail the
		 * whole transform.
		 */
		@Override
		public void error(TransformerException exception) throws TransformerException {
			throw exception;
		}
		@Override
		public void fatalError(TransformerException exception) throws TransformerException {
			throw exception;
		}
		@Override
		public void warning(TransformerException exception) throws TransformerException {
			throw exception;
		}
	}
}
