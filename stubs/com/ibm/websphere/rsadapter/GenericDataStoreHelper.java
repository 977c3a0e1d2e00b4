// Stands in for the application server's com.ibm.websphere.rsadapter.GenericDataStoreHelper;
// it holds only what WebsphereDataStoreHelper calls.
package com.ibm.websphere.rsadapter;

import java.util.Properties;

public class GenericDataStoreHelper
{
	protected Properties configProps;

	public GenericDataStoreHelper(Properties configProps)
	{
		this.configProps = configProps;
	}

	/**
	 * What the application server assumes of a JDBC driver it knows nothing about: SELECT ... FOR
	 * UPDATE works, and the catalog is not saved and restored when a connection is reused.
	 */
	public DataStoreHelperMetaData getMetaData()
	{
		DataStoreHelperMetaData md = new DataStoreHelperMetaData();
		md.setSelectForUpdateSupport(true);
		return md;
	}
}
