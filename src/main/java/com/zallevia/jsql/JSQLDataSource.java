/*
 * Configures JSQL connections through named string properties held by BaseDatasource. Each setter
 * stores its argument under a fixed property name, and the matching getter reads that name back.
 * Connections come from BaseDatasource, using the data source name and connection class name that
 * the constructors pass in. Numeric settings are converted to text before they are stored, and the
 * port getter parses that text back.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JSQLDataSource extends BaseDatasource implements DataSource {
	/**
	 * Both constructors pass this to BaseDatasource as the connection class, whatever data source
	 * name is used.
	 */
	private static final String connectionClassName = "com.zallevia.jsql.JSQLConnection";

	public JSQLDataSource(){
		super("com.zallevia.jsql.JSQLDataSource", connectionClassName);
	}
	
	/**
	 * Lets a caller supply its own data source name while keeping the same connection class.
	 */
	protected JSQLDataSource(String dataSourceName){
		super(dataSourceName, connectionClassName);
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		return super.getConnection(username, password);
	}

	public Connection getConnection() throws SQLException {
		return super.getConnection();
	}
	
	public void setDisableStatementPooling(String disable){
		super.setProperty("disableStatementPooling", disable);
	}
	public String getDisableStatementPooling(){
		return super.getPropertyValue("disableStatementPooling");
	}
	public void setTrustedAuthentication(String enableTrustedAuth){
		super.setProperty("trustedAuthentication", enableTrustedAuth);
	}
	public String getTrustedAuthentication(){
		return super.getPropertyValue("trustedAuthentication");
	}
	/**
	 * Unlike the other properties here, selectMethod has no matching getter in this class.
	 */
	public void setSelectMethod(String select) {
		super.setProperty("selectMethod", select);
	}
	public void setSqlVersion(String version) {
		super.setProperty("sqlVersion", version);
	}
	public String getSqlVersion() {
		return super.getPropertyValue("sqlVersion");
	}
	public void setCodepage(String codepage) { super.setProperty("codepage", codepage); }
	public String getCodepage(){ return super.getPropertyValue("codepage"); }
	/**
	 * The int is stored as its decimal text, so 30 becomes "30"; getLockTimeout returns that
	 * string, not an int.
	 */
	public void setLockTimeout(int timeout) {
		super.setProperty("lockTimeout", ""+timeout);
	}
	public String getLockTimeout(){ return super.getPropertyValue("lockTimeout"); }
	public void setAsciiStringParameters(String enable) {
		super.setProperty("asciiStringParameters", enable);
	}
	public String getAsciiStringParameters(){ return super.getPropertyValue("asciiStringParameters"); }
	public void setBooleanLiterals(String enable) {
		super.setProperty("booleanLiterals", enable);
	}
	public String getBooleanLiterals(){ return super.getPropertyValue("booleanLiterals"); }
	
	public void setApplicationName(String appName) {
		super.setProperty("applicationName", appName);
	}
	public String getApplicationName(){ return super.getPropertyValue("applicationName"); }
	
	public void setLastUpdateCount(String enable) {
		super.setProperty("lastUpdateCount", enable);
	}
	public String getLastUpdateCount(){ return super.getPropertyValue("lastUpdateCount"); }
	
	public void setInstanceName(String instanceName) {
		super.setProperty("instanceName", instanceName);
	}
	public String getInstanceName(){ return super.getPropertyValue("instanceName"); }
	
	public void setXopenStates(String enable) {
		super.setProperty("xopenStates", enable);
	}
	public String getXopenStates(){ return super.getPropertyValue("xopenStates"); }
	
	public void setEnableFailover(String enable) {
		super.setProperty("enableFailover", enable);
	}
	public String getEnableFailover(){ return super.getPropertyValue("enableFailover"); }
	
	/**
	 * Appending "" leaves a non-null String as it is, but a null argument is stored as the
	 * four-letter string "null" rather than as no value.
	 */
	public void setConnectionRetryCount(String count) {
		super.setProperty("connectionRetryCount", count+"" );
	}
	public String getConnectionRetryCount(){ return super.getPropertyValue("connectionRetryCount"); }
	
	public void setConnectionRetryWait(String retryWait) {
		super.setProperty("connectionRetryWait", retryWait+"" );
	}
	public String getConnectionRetryWait(){ return super.getPropertyValue("connectionRetryWait"); }
	
	/**
	 * The port is stored as decimal text, so the getter must parse it back.
	 */
	public void setTrustedAuthenticationPort(int port) {
		super.setProperty("trustedAuthenticationPort", port+"" );
	}
	/**
	 * Returns 0 when the property was never set; otherwise it trims and parses the stored text, so
	 * " 1534 " yields 1534, and non-numeric text throws NumberFormatException.
	 */
	public int getTrustedAuthenticationPort(){ 
		String port = super.getPropertyValue("trustedAuthenticationPort");
		if(port == null){
			return 0;	
		}
		return Integer.parseInt(port.trim());
	}

	public void setDomain(String domain) {
		super.setProperty("domain", domain);
	}
	public String getDomain(){
		return super.getPropertyValue("domain");		
	}
	
	public void setSsl(String value){
		super.setProperty("ssl", value);
	}
	
	public String getSsl(){
		return super.getPropertyValue("ssl");
	}
	
	public void setSslTrusted(String value){
		super.setProperty("sslTrusted", value);
	}
	
	public String getSslTrusted(){
		return super.getPropertyValue("sslTrusted");
	}
	
}
