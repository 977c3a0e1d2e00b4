// Stands in for the application server's com.ibm.websphere.rsadapter.DataStoreHelperMetaData;
// it holds only the setters WebsphereDataStoreHelper calls and the questions the application server asks.
package com.ibm.websphere.rsadapter;

public class DataStoreHelperMetaData
{
	protected boolean getCatalogSupport, extendedForUpdateSupport, getTypeMapSupport, kerberosSupport,
			multiplePartitionDBSupport, readOnlySupport, selectForUpdateSupport;

	public void setGetCatalogSupport(boolean b) { getCatalogSupport = b; }
	public void setExtendedForUpdateSupport(boolean b) { extendedForUpdateSupport = b; }
	public void setGetTypeMapSupport(boolean b) { getTypeMapSupport = b; }
	public void setKerberosSupport(boolean b) { kerberosSupport = b; }
	public void setMultiplePartitionDBSupport(boolean b) { multiplePartitionDBSupport = b; }
	public void setReadOnlySupport(boolean b) { readOnlySupport = b; }
	public void setSelectForUpdateSupport(boolean b) { selectForUpdateSupport = b; }

	public boolean supportsGetCatalog() { return getCatalogSupport; }
	public boolean supportsSelectForUpdate() { return selectForUpdateSupport; }
}
