/*
 * Implements SQLXML over in-memory UTF-8 bytes. Every read path (reader, string, source) goes
 * through getBinaryStream, which prefers bytes written by the application over the server value.
 * Every write path (writer, string, result) starts a fresh buffer and drops anything written
 * before. The StAX factories are static and shared by all instances.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * An XML value held as UTF-8 text: inputStream holds a value read from the server, buffer one
 * written by the application. StAX and stream sources and results are offered.
 */
public class JSQLXML implements SQLXML {
	
	private XMLStreamReader streamReader;
	private XMLStreamWriter streamWriter;
	private ByteArrayOutputStream buffer;
	private InputStream inputStream;
	private static XMLOutputFactory outputFactory;
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	
	static {
		outputFactory = XMLOutputFactory.newInstance();
	}

	/**
	 * A value read from the server, or an empty one (null) to be written
	 */
	public JSQLXML(String value) {
		// A null value leaves both streams unset, so the getters return null until something is
		// written.
		if (value != null)
			inputStream = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
	}

	public void free() {
		// Drops every reference, which leaves the object in the same state as one constructed with
		// null.
		streamReader = null;
		streamWriter = null;
		buffer = null;
		inputStream = null;
	}

	public InputStream getBinaryStream() {
		// The buffer is copied into a new stream on each call, so written data can be read again.
		// The server stream is returned as it is, so after one full read a second getString gives
		// an empty string.
		return buffer != null ? new ByteArrayInputStream(buffer.toByteArray()) : inputStream;
	}

	public OutputStream setBinaryStream() {
		return buffer = new ByteArrayOutputStream();
	}

	public Reader getCharacterStream() {
		InputStream in = getBinaryStream();
		return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	public Writer setCharacterStream() {
		// Text reaches the buffer only when this writer is flushed or closed, so close it before
		// reading the value back.
		return new OutputStreamWriter(setBinaryStream(), StandardCharsets.UTF_8);
	}

	public String getString() throws SQLException {
		InputStream in = getBinaryStream();
		try {
			// A missing value comes back as null, not as an empty string.
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SQLException(e.toString());
		}
	}

	/**
	 * Replaces any earlier written content; value must not be null, because getBytes is called on
	 * it.
	 */
	public void setString(String value) {
		(buffer = new ByteArrayOutputStream()).writeBytes(value.getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
		try {
			// A null class is treated as a request for StAXSource. The reader is kept in
			// streamReader until free is called.
			if (sourceClass == null || sourceClass == StAXSource.class) {
				streamReader = inputFactory.createXMLStreamReader(getBinaryStream());
				return (T) new StAXSource(streamReader);
			}
		} catch (XMLStreamException e) {
			throw new SQLException(e.toString());
		}
		// Any other Source type, such as DOM or SAX, ends in SQLFeatureNotSupportedException.
		if (sourceClass == StreamSource.class)
			return (T) new StreamSource(getBinaryStream());
		throw new SQLFeatureNotSupportedException(sourceClass.getName());
	}

	@SuppressWarnings("unchecked")
	public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
		try {
			// As in getSource, null selects StAX. The writer targets a fresh buffer encoded as
			// UTF-8, which drops earlier written content.
			if (resultClass == null || resultClass == StAXResult.class) {
				streamWriter = outputFactory.createXMLStreamWriter(setBinaryStream(), "UTF-8");
				return (T) new StAXResult(streamWriter);
			}
		} catch (XMLStreamException e) {
			throw new SQLException(e.toString());
		}
		if (resultClass == StreamResult.class)
			return (T) new StreamResult(setBinaryStream());
		throw new SQLFeatureNotSupportedException(resultClass.getName());
	}
}
