package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class JSQLXML {
	
	private XMLStreamReader streamReader;
	private XMLStreamWriter streamWriter;
	private ByteArrayOutputStream buffer;
	private InputStream inputStream;
	private static XMLOutputFactory outputFactory;
	/**
	 * Both factories are static, created once when the class loads and shared by all instances.
	 */
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	
	static {
		outputFactory = XMLOutputFactory.newInstance();
	}
}
